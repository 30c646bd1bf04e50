/*
 * Abstract class exposing a static init method whose body is empty, so calling it does nothing.
 */
package resources;

public abstract class Helpers {
  public static void init() {}
}
