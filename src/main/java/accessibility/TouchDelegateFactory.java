/*
 * Static helper that builds an AccessibilityNodeInfo.TouchDelegateInfo by handing the caller's
 * raw, untyped Map straight to its constructor.
 */
package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public abstract class TouchDelegateFactory {
  public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(
      Map targetMap) {
    return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
  }
}
