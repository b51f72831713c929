package com.norlelor.asset.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;

/**
 * Activity started by a banner click (CallSystemApplication.openInternalWebView) to show the
 * banner's page in a WebView. The PARAM_URL extra holds either an http(s) address, which is
 * loaded, or the HTML segment from the feed, which is shown as the page content.
 */
public class InternalWebView extends Activity {

    public static final String PARAM_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_internal_webview);

        WebView webView = (WebView) findViewById(R.id.webview);
        String url = getIntent().getStringExtra(PARAM_URL);
        // isHttpUrl and isHttpsUrl give false for null, so a missing extra shows an empty page.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        }
    }
}
