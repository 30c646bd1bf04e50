/*
 * Shows a splash screen that prepares app preferences and then, after 1.5 seconds, opens
 * DisplayModeActivity and closes itself. On creation it makes sure the shared preferences handle
 * in Constants exists, updates the rate-prompt counters, and runs two one-time migrations of
 * stored settings. The delayed launch is cancelled in onStop and posted again in onRestart, so the
 * next screen only opens while the splash is visible.
 */
package com.lormebex.barcodescanners;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created during activity construction on the main thread, so posted runnables run on the main
     * looper.
     */
    private final Handler handler = new Handler();

    /**
     * The same instance is posted and removed, which lets removeCallbacks in onStop match the
     * pending launch.
     */
    private final Runnable openNext = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, DisplayModeActivity.class));
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static handle is shared app-wide and only created if no earlier code set it.
        if (Constants.settings == null) {
            Constants.settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // Stamps the first launch so the day count below starts from it.
        if (!Constants.settings.contains("lastRatePopup")) {
            Constants.settings.edit().putLong("lastRatePopup", System.currentTimeMillis()).apply();
        }

        // A stored -1 turns counting off; a missing key defaults to 1, which keeps it on.
        if (Constants.settings.getInt("showRatePopup", 1) != -1) {
            long epoch = Constants.settings.getLong("lastRatePopup", System.currentTimeMillis());
            // Conversion truncates: 47 hours gives 1 day, while 259,200,000 ms gives 3.
            long daysSinceEpoch = TimeUnit.DAYS.convert(System.currentTimeMillis() - epoch, TimeUnit.MILLISECONDS);
            Log.d("RATE APP", "DAYS PASSED: " + daysSinceEpoch);


            // lastRatePopup is not reset here, so every launch from day two onward adds one to the
            // count.
            if (daysSinceEpoch >= 2L) {
                Constants.settings.edit().putInt("rateExecutionsCount", Constants.settings.getInt("rateExecutionsCount", 0) + 1).apply();
                Log.d("RATE APP", "EXEC COUNT: " + Constants.settings.getInt("rateExecutionsCount", 0));
            }
        }

        //  Fix for backward compatibility. Related to changes of the setting's encoding values
        if (!Constants.settings.getBoolean("encodingBackwardCompatibilityFixed", false)) {
            int enc = Constants.settings.getInt("readStringEncoding", 0);

            // Zero stays zero and positive values move up by one, so a stored 2 becomes 3.
            if (enc > 0) {
                enc += 1;
            }

            Constants.settings.edit()
                    .putInt("readStringEncoding", enc)
                    .apply();
        }
        // Written after the shift and outside the check, so the shift runs at most once.
        Constants.settings.edit().putBoolean("encodingBackwardCompatibilityFixed", true).apply();

        //  Fix for backward compatibility. Migrates the old per-tip skip flags to the new tip IDs
        if (!Constants.settings.getBoolean("tipsBackwardCompatibilityFixed", false)) {
            // Each old skip flag maps to a new ID; for example, skipTipWithID333 becomes "2".
            Set<String> ids = new HashSet<>();
            if (Constants.settings.getBoolean("skipTipWithID111", false)) ids.add("3");
            if (Constants.settings.getBoolean("skipTipWithID222", false)) ids.add("4");
            if (Constants.settings.getBoolean("skipTipWithID333", false)) ids.add("2");
            if (Constants.settings.getBoolean("skipTipWithID444", false)) ids.add("6");
            if (Constants.settings.getBoolean("skipTipWithID555", false)) ids.add("5");
            if (Constants.settings.getBoolean("skipTipWithID666", false)) ids.add("1");

            Constants.settings.edit()
                    .putStringSet("skippedTipsIDs", ids)
                    .remove("skipTipWithID111")
                    .remove("skipTipWithID222")
                    .remove("skipTipWithID333")
                    .remove("skipTipWithID444")
                    .remove("skipTipWithID555")
                    .remove("skipTipWithID666")
                    .apply();

            if (Constants.settings.contains("showTipNumber")) {
                // The stored number minus one selects the ID: 0 to 4 give "2" to "6", and any
                // other value keeps "1". For example, a stored 3 gives 2, which maps to "4".
                int showTipNumber = Constants.settings.getInt("showTipNumber", 0) - 1;

                String tipID = "1";
                switch (showTipNumber) {
                    case 0:
                        tipID = "2";
                        break;
                    case 1:
                        tipID = "3";
                        break;
                    case 2:
                        tipID = "4";
                        break;
                    case 3:
                        tipID = "5";
                        break;
                    case 4:
                        tipID = "6";
                        break;
                }

                Constants.settings.edit()
                        .putString("lastShownTipID", tipID)
                        .remove("showTipNumber")
                        .apply();
            }
        }
        Constants.settings.edit().putBoolean("tipsBackwardCompatibilityFixed", true).apply();

        handler.postDelayed(openNext, 1500L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(openNext);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen waits the full 1.5 seconds again before opening the next
        // screen.
        handler.postDelayed(openNext, 1500L);
    }

}
