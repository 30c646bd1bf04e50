/*
 * Shows the app, decoder and cmbSDK versions with the copyright line, and buttons that open the
 * app's store page, its web pages (inside WebViewActivity, with the button text as title), its
 * social pages and an e-mail to the team. The toolbar's up arrow closes the screen.
 */
package com.lormebex.barcodescanners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lormebex.BarcodeScanner;
import com.solvilio.cmbsdk.DataManSystem;

import java.util.Calendar;

/**
 * Holds no state of its own: onCreate fills the labels and wires every button, and the three
 * helpers below do the launching.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * The first two open inside WebViewActivity, and the three social pages go to whichever app
     * handles ACTION_VIEW for them.
     */
    private static final String LEARN_MORE_URL = "https://www.lormebex.com/barcode-scanners";
    private static final String PRIVACY_POLICY_URL = "https://www.lormebex.com/privacy-policy";
    private static final String LINKEDIN_URL = "https://www.linkedin.com/company/lormebex";
    private static final String YOUTUBE_URL = "https://www.youtube.com/@lormebex";
    private static final String TWITTER_URL = "https://twitter.com/lormebex";
    private static final String CONTACT_EMAIL = "support@lormebex.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The null check keeps a missing action bar from throwing, and setTitle(null) drops the
        // default title text from the toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
        }

        // Starts empty so the version label still formats if the package lookup throws.
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tvAppVersion)).setText(getString(R.string.app_version, appVersion));
        ((TextView) findViewById(R.id.tvLibVersion)).setText(getString(R.string.lib_version, BarcodeScanner.MWBgetLibVersionText()));
        ((TextView) findViewById(R.id.tvCmbSdkVersion)).setText(getString(R.string.cmbsdk_version, DataManSystem.getVersion()));
        ((TextView) findViewById(R.id.tvCopyright)).setText(getString(R.string.about_copyright, Calendar.getInstance().get(Calendar.YEAR)));

        // Launch failures are handled inside openStorePage and openLink, so a button whose target
        // app is missing shows a toast instead of crashing.
        findViewById(R.id.btnRate).setOnClickListener(v -> openStorePage());
        findViewById(R.id.btnLearnMore).setOnClickListener(v -> openInWebView(LEARN_MORE_URL, getString(R.string.about_btn_learn_more)));
        findViewById(R.id.btnPrivacyPolicy).setOnClickListener(v -> openInWebView(PRIVACY_POLICY_URL, getString(R.string.about_btn_privacy)));
        findViewById(R.id.btnLinkedIn).setOnClickListener(v -> openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(LINKEDIN_URL))));
        findViewById(R.id.btnYouTube).setOnClickListener(v -> openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_URL))));
        findViewById(R.id.btnCTW).setOnClickListener(v -> openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL))));
        // Only e-mail apps answer ACTION_SENDTO with a mailto uri, and the subject line is the app
        // name.
        findViewById(R.id.btnCEM).setOnClickListener(v -> openLink(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + CONTACT_EMAIL))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))));
    }

    /**
     * The market scheme is tried first, then the web store page, as the scanner screen's rate
     * dialog does.
     */
    private void openStorePage() {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        // NO_HISTORY removes the store screen from the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the market scheme. Going through openLink means a device
            // with no browser either gets the toast instead of a second exception.
            openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void openInWebView(String url, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The url and title travel as string extras under the keys url and title. The target is
        // this app's own activity, so the launch is not wrapped in a catch.
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * When no installed app can handle the intent, ActivityNotFoundException becomes a long toast
     * and the screen stays open.
     */
    private void openLink(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.warning_activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish runs first, so the up arrow always closes this screen, and the superclass result
        // is returned unchanged.
        finish();
        return super.onSupportNavigateUp();
    }
}
