/*
 * Static helper that wraps a Locale array in a new Android LocaleList.
 */
package locale;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListFactory {
  public static LocaleList newLocaleList(Locale[] locales) {
    return new LocaleList(locales);
  }
}
