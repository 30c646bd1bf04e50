/*
 * Shows a single web page inside the app, taken from the "url" intent extra, with an optional
 * "title" extra for the toolbar. onCreate reads the extras, sets the toolbar as the action bar,
 * finds the views, configures the WebView through setupWebView and only then loads the address,
 * since setupWebView needs the views already found. The url field is shared by the menu handler
 * and the state callbacks, which refresh it from the WebView's current address. A menu action
 * hands that address to an external viewer, and the up arrow closes the screen.
 */
package com.lormebex.barcodescanners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    String url;

    private void setupWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new load starts after an earlier one reached 100 and
                // hid it.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Constants.settings is shared static state; it is filled lazily here in case this screen
        // is the first to need it.
        if (Constants.settings == null) {
            Constants.settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        if (getIntent().hasExtra("title")) {
            try {
                String title = getIntent().getStringExtra("title");
                // Any exception while reading or applying the title is swallowed, so the page
                // still loads.
                toolbar.setTitle(title);
            } catch (Exception e) {
            }
        }

        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        setupWebView();
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.openBrowser) {
            // Uses the page currently shown, which can differ from the starting address once the
            // user has navigated.
            url = webView.getUrl();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // No app can handle ACTION_VIEW for this address, so a warning is shown instead of
                // letting the exception escape.
                Toast.makeText(this, R.string.warning_browser_not_installed, Toast.LENGTH_LONG).show();
            }
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        url = savedInstanceState.getString("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("url", webView.getUrl());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
