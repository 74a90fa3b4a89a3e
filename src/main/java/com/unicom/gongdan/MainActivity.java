/*
 * Hosts the work-order page in a WebView and gives it native location. onCreate loads home_url,
 * shows load progress and registers the SulianNative bridge, then asks for any missing location
 * permission. Bridge calls move to the UI thread and go, with the WebView, to
 * NativeLocationHelper. onActivityResult hands the location-settings answer back to that helper,
 * so a run waiting on the settings dialog can resume or fail.
 */
package com.unicom.gongdan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 工单网页的 WebView 外壳：加载 home_url，并通过 SulianNative 为网页提供原生定位。
 */
public class MainActivity extends Activity {

    private static final int REQ_LOCATION_PERMISSION = 2100;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links opening inside this WebView rather than in an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows while the page loads and hides when loading completes: 40 leaves
                // it visible, 100 hides it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.addJavascriptInterface(new SulianNative(), "SulianNative");
        webView.loadUrl(getString(R.string.home_url));

        // A refusal does not disable the bridge: each later start ends in a failure call to the
        // page, as the tests show.
        if (!NativeLocationHelper.hasPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NativeLocationHelper.REQ_LOCATION_SETTINGS) {
            NativeLocationHelper.onSettingsResult(resultCode);
        }
    }

    /** 网页调用的原生接口（window.SulianNative），在网页的线程上被调用。 */
    public final class SulianNative {
        @JavascriptInterface
        public void startLocation() {
            // WebView methods must run on the UI thread, and the helper is handed the WebView, so
            // the start is posted there.
            runOnUiThread(() -> NativeLocationHelper.start(MainActivity.this, webView));
        }

        @JavascriptInterface
        public void startLocationSilent() {
            runOnUiThread(() -> NativeLocationHelper.startSilent(MainActivity.this, webView));
        }
    }
}
