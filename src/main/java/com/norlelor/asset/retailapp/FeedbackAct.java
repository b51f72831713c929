/*
 * Shows the feedback web page. It loads FEEDBACK_URL with the device ID as the udid query
 * parameter and an HTTP Basic Authorization header built from the configured username and
 * password. A label shows the load percentage until progress reaches 100. A load error hides the
 * WebView and shows a no-connection toast.
 */
package com.norlelor.asset.retailapp;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple activity to display html page in WebView.
 * 
 */
public class FeedbackAct extends BaseActivity {
    private TextView mLoading;
    private String mLoadStr;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView on the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);
        ActivityManagerUtil.addCurrentActivity(this);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        mActionBar.setTitleImage(R.drawable.image_logo);

        mLoadStr = getString(R.string.loading);
        mLoading = (TextView) findViewById(R.id.feed_load);
        mLoading.setVisibility(View.VISIBLE);
        final WebView wv = (WebView) findViewById(R.id.feed_web);
        wv.getSettings().setJavaScriptEnabled(true);
        // Passing true also clears the disk cache, so the page is fetched again on each visit.
        wv.clearCache(true);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setTextSize(TextSize.SMALLER);

        String usernamePassword = ServerConfig.getUsername(getString(R.string.cfg_username))
                + ":" + ServerConfig.getPassword(getString(R.string.cfg_password));
        // NO_WRAP keeps the encoded value on one line, since a line break would split the header.
        String base64EncodeString = Base64.encodeToString(usernamePassword.getBytes(),
                Base64.NO_WRAP);
        final String authorizationHeader = "Basic " + base64EncodeString;
        Map<String, String> map = new HashMap<String, String>();
        // The header is passed only with this initial loadUrl call.
        map.put("Authorization", authorizationHeader);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String udid = telephonyManager.getDeviceId();
        final String url = FEEDBACK_URL + "?udid=" + udid;

        wv.loadUrl(url, map);

        wv.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                view.setVisibility(View.GONE);
                Toast.makeText(FeedbackAct.this, getString(R.string.no_connection),
                        Toast.LENGTH_SHORT).show();
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Example: at 45 the label reads the loading string followed by " 45%"; at 100 it
                // is hidden.
                if (newProgress < 100) {
                    String progress = mLoadStr + " " + newProgress + "%";
                    mLoading.setText(progress);
                } else {
                    mLoading.setVisibility(View.GONE);
                }
                // Focus moves to the WebView on each progress change.
                view.requestFocus();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManagerUtil.removeCurrentActivity(this);
    }
}
