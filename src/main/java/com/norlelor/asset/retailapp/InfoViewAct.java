/*
 * Sets up an untitled activity that loads the bundled info page into its WebView and stays
 * registered with ActivityManagerUtil from onCreate until onDestroy.
 */
package com.norlelor.asset.retailapp;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

/**
 * Shows the application's info page, an HTML file shipped in the assets, in a WebView.
 * 
 */
public class InfoViewAct extends BaseActivity {
    /** Info page inside the application's assets. */
    private static final String INFO_PAGE_URL = "file:///android_asset/info.html";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, since Android throws if a window feature is
        // requested after the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_view);
        ActivityManagerUtil.addCurrentActivity(this);
        // RGBA_8888 gives the window a full-colour surface with alpha.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        mActionBar.setTitleImage(R.drawable.image_logo);

        WebView wv = (WebView) findViewById(R.id.infoWebview);
        wv.loadUrl(INFO_PAGE_URL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManagerUtil.removeCurrentActivity(this);
    }
}
