/*
 * Empty abstract class; it declares no fields or methods.
 */
package accessibility;

public abstract class AccessibilityActionHolder {
}
