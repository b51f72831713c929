/*
 * Runs a scan-then-show loop. On its first resume it starts a barcode scan through the ZXing
 * IntentIntegrator and opens ProductAct with the scanned contents. When ProductAct comes back with
 * RESULT_OK, it scans again. Any other result that is not canceled, such as ProductAct's
 * RESULT_NOT_FOUND, brings up a not-found alert that offers another scan, while a canceled result
 * closes the screen. When no scanner app is available, the integrator's install dialog appears and
 * mInstalling makes the next onResume retry the scan. The activity sets no content view, so what
 * the user sees is the dialogs and the activities it launches.
 */
package com.norlelor.asset.retailapp.barcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.catalog.ProductAct;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Activity that scans products and if possible, shows products. Otherwise shows an alert
 * with unknown product message
 *
 */
public class BarcodeLaunchAct extends BaseActivity
{
    /**
     * Request code for starting ProductAct, checked in onActivityResult to tell a finished product
     * screen apart from a scan result.
     */
    protected static final int SHOW_PRODUCT = 49375;
    /**
     * Set when the scanner was missing and its install dialog was shown; onResume clears it and
     * retries the scan once the user comes back.
     */
    protected boolean mInstalling = false;
    private static final String TAG = "BarcodeLaunchAct";
    /**
     * True only until the first onResume, so the scan starts automatically once per creation.
     */
    protected boolean mStarting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before any content is set, since window features cannot be requested after
        // that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityManagerUtil.addCurrentActivity(this);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        mStarting = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "resultCode " + resultCode);
        if (resultCode == RESULT_OK) {
            // A product screen ended normally, so the loop continues with the next scan.
            if (requestCode == SHOW_PRODUCT) {
                scanProducts();
            } else {
                // Any other request code is treated as a scan; its contents become ProductAct's
                // CODE extra, which that screen matches against the ean column when no ID is
                // given.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,
                                                                               resultCode,
                                                                               data);
                if (scanResult != null) {
                    Log.d(TAG, scanResult.toString());
                    Intent intent = new Intent(this, ProductAct.class);
                    intent.putExtra(ProductAct.CODE, scanResult.getContents());
                    startActivityForResult(intent, SHOW_PRODUCT);
                } else {
                    showAlert();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A canceled scan closes this screen as well.
            finish();
        } else {
            // For example, ProductAct finishes with RESULT_NOT_FOUND (RESULT_FIRST_USER) when its
            // lookup fails, which lands here and shows the alert.
            showAlert();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume " + mStarting + " " + mInstalling);
        // The first resume starts scanning; later resumes scan again only after returning from the
        // install prompt.
        if (mStarting) {
            scanProducts();
            mStarting = false;
        } else if (mInstalling) {
            // Cleared before scanning so the retry does not dismiss the dialog it would show if
            // the scanner is still missing.
            mInstalling = false;
            scanProducts();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityManagerUtil.removeCurrentActivity(this);
    }

    protected void scanProducts()
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setTitle(getString(R.string.install_barcode_scanner));
        integrator.setMessage(getString(R.string.requires_barcode_scanner));
        // initiateScan returns a dialog only when no scanner app can handle the scan; a null
        // return means the scan activity was started.
        final AlertDialog alertDialog = integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
        if (alertDialog != null) {
            Log.d(TAG, "not installed");

            // If an install prompt was already pending, the new one is closed at once.
            if (mInstalling) {
                alertDialog.dismiss();
            }
            mInstalling = true;
            // Replacing the negative button's click listener makes declining the install also
            // finish this activity, which has no view of its own to return to.
            Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negative.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    alertDialog.dismiss();
                    BarcodeLaunchAct.this.finish();
                }
            });
            // Back on the dialog likewise closes both the dialog and the activity; only the
            // key-down event is consumed.
            alertDialog.setOnKeyListener(new Dialog.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    boolean handled = false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDialog.dismiss();
                            BarcodeLaunchAct.this.finish();
                            handled = true;
                        }
                    }
                    return handled;
                }
            });
        }
    }

    protected void showAlert()
    {
        // Not cancelable, so the user must choose: yes starts another scan, no finishes the
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setTitle(getString(R.string.product_not_found));
        alert.setMessage(getString(R.string.scan_other_products));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                scanProducts();
                            }
                        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        });
        alert.show();
    }
}
