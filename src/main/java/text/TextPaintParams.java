/*
 * Static helper that starts a PrecomputedText.Params builder from the given TextPaint and returns
 * the builder unbuilt.
 */
package text;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextPaintParams {
  public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint textPaint) {
    return new PrecomputedText.Params.Builder(textPaint);
  }
}
