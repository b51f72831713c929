/*
 * Holds the shared home-screen logic. It seeds a position from the last GPS fix, or from a network
 * fix if there is none. It starts a background sync of store locations, and while resumed it
 * listens for network location updates, rerunning a distance calculation on each new fix. The
 * latitude and longitude fields use 360 to mean no fix and are read by the store locator and store
 * list launchers. A configured string chooses whether feedback goes by email, by web page, or
 * through a chooser dialog. The sync receiver removes itself after the first completion broadcast
 * and passes the result to the onLocationsLoaded hook.
 */
package com.norlelor.asset.retailapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.norlelor.asset.retailapp.barcode.BarcodeLaunchAct;
import com.norlelor.asset.retailapp.catalog.ProductCatalogAct;
import com.norlelor.asset.retailapp.locator.MapViewAct;
import com.norlelor.asset.retailapp.profiling.ProfilingAct;
import com.norlelor.asset.retailapp.providers.locations.Locations;
import com.norlelor.asset.retailapp.providers.products.Catalog;
import com.norlelor.asset.retailapp.shopping.ShoppingListAct;
import com.norlelor.asset.retailapp.stores.StoreListAct;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.Launcher;

import java.util.List;

/**
 * Main activity.
 * 
 */
public class BaseMainAct extends BaseActivity implements LocationListener {
    private static final String TAG = "BaseMainAct";
    /**
     * Shared id that links launchFeedback's showDialog call to the case built in onCreateDialog.
     */
    protected static final int DIALOG_SELECTOR = 1;

    private ProgressDialog mGetDataProgress = null;

    /**
     * Compared against the cfg_feedback_method resource in launchFeedback.
     */
    private static final String FEEDBACK_USER = "user";
    private static final String FEEDBACK_EMAIL = "email";
    private static final String FEEDBACK_WEB = "web";

    protected LocationManager mLocationManager = null;
    /**
     * 5 * 1000 * 2 = 10000 ms, the minimum time between location updates passed to
     * requestLocationUpdates.
     */
    private static final int GPS_SENSITIVE_TIME = 5 * 1000 * 2;
    /**
     * 50 * 2 = 100 metres, the minimum movement between location updates.
     */
    private static final int GPS_SENSITIVE_DISTANCE = 50 * 2;
    /**
     * 360 is outside the valid range of both latitude (±90) and longitude (±180), so it marks that
     * no fix has arrived yet.
     */
    protected double mLongitude = 360;
    protected double mLatitude = 360;
    protected String mFeedbackCfg = FEEDBACK_USER;

    private static final String GOOGLE_MAP_API_PACKAGE_NAME = "com.google.android.apps.maps";
    public static final String DEFAULT_YES = "Yes";
    private static final String DEFAULT_NO = "No";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, and subclasses call
        // setContentView only after this super call returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mStatistics.setForegroundFlag(false);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mFeedbackCfg = getResources().getString(R.string.cfg_feedback_method);

        // Prefers the GPS fix and falls back to the network one; if both are null, both
        // coordinates stay at 360.
        Location location = mLocationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = mLocationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }

        // Runs on every creation, so each new instance starts a fresh sync and registers the
        // receiver again.
        startLocationService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.menu_barcode:
            intent = new Intent(this, BarcodeLaunchAct.class);
            startActivity(intent);
            result = true;
            break;

        case R.id.menu_info:
            intent = new Intent(this, InfoViewAct.class);
            startActivity(intent);
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    public void launchWebPage(View view) {
        String webAddr = getString(R.string.cfg_main_logo_url);
        // An empty configured address means tapping the logo does nothing.
        if (!TextUtils.isEmpty(webAddr)) {
            Launcher.showWebPage(this, webAddr);
        }
    }

    public void launchStoreLocator(View view) {
        // The in-app map screen opens only when the maps package can handle a maps URL; otherwise
        // the branch below is taken.
        if (findTargetAppPackage()) {
            double latitude = mLatitude;
            double longitude = mLongitude;
            // Example: with no fix yet, latitude is 360, so both values come from the
            // default-coordinate string resources; Double.valueOf throws NumberFormatException if
            // a resource is not numeric.
            if (latitude == 360 || longitude == 360) {
                latitude = Double.valueOf(getString(R.string.cfg_map_default_latitude));
                longitude = Double.valueOf(getString(R.string.cfg_map_default_longitude));
            }
            Intent intent = new Intent(this, MapViewAct.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("location_type", "user");
            startActivity(intent);
        } else {
            // Without the maps app, opens its store page instead; nothing opens if no store app
            // is installed.
            Uri uri = Uri.parse("market://details?id=" + GOOGLE_MAP_API_PACKAGE_NAME);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "Android Market is not installed; cannot install Google Maps");
            }
        }
    }

    private AlertDialog showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setTitle(getString(R.string.install_google_map));
        downloadDialog.setMessage(getString(R.string.requires_google_map));
        downloadDialog.setPositiveButton(DEFAULT_YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://details?id=" + GOOGLE_MAP_API_PACKAGE_NAME);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Android Market is not installed; cannot install Barcode Scanner");
                }
            }
        });
        downloadDialog.setNegativeButton(DEFAULT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return downloadDialog.show();
    }

    public void launchStoreList(View view) {
        Intent intent = new Intent(this, StoreListAct.class);
        // The coordinates are passed as they are, so StoreListAct receives 360 for both when no
        // fix is known.
        intent.putExtra("latitude", mLatitude);
        intent.putExtra("longitude", mLongitude);
        startActivity(intent);
    }

    public void launchShoppingList(View view) {
        Intent intent = new Intent(this, ShoppingListAct.class);
        startActivity(intent);
    }

    public void launchSpecialOffers(View view) {
        Intent intent = new Intent(this, SpecialOffersAct.class);
        startActivity(intent);
    }

    public void launchProfile(View view) {
        Intent intent = new Intent(this, ProfilingAct.class);
        startActivity(intent);
    }

    public void launchFeedback(View view) {
        // Example: "user", or any value ending in it, opens the chooser dialog; email needs an
        // exact match; a value ending in "web" opens the web form; any other value does nothing.
        if (mFeedbackCfg.endsWith(FEEDBACK_USER)) {
            showDialog(DIALOG_SELECTOR);
        } else if (mFeedbackCfg.equals(FEEDBACK_EMAIL)) {
            startFeedbackEmail();
        } else if (mFeedbackCfg.endsWith(FEEDBACK_WEB)) {
            startFeedbackWeb();
        }
    }

    public void launchBarcodeScanner(View view) {
        Intent intent = new Intent(this, BarcodeLaunchAct.class);
        startActivity(intent);
    }

    public void launchSettingView(View view) {
        Intent intent = new Intent(this, SettingAct.class);
        startActivity(intent);
    }

    public void launchProductCatalog(View view) {
        String noConnection = getString(R.string.no_connection);
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = conMgr.getActiveNetworkInfo();
        if (ni != null) {
            State state = ni.getState();
            // CONNECTING counts as online; any other state, or no active network at all, only
            // shows a toast, and the catalog opens in every case.
            if (state != State.CONNECTING && state != State.CONNECTED) {
                Toast.makeText(this, noConnection, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, noConnection, Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(this, ProductCatalogAct.class);
        startActivity(intent);
    }

    protected void startLocationService() {
        // The service target is built from this app's package name, and setPackage keeps the
        // intent inside this app; cid and validity period must parse as integers or
        // Integer.valueOf throws.
        Intent intent = new Intent(Intent.ACTION_SYNC,
                Locations.SyncService.getSyncUri(this.getPackageName()));
        intent.putExtra("app_name", getString(R.string.app_name));
        intent.putExtra("cid", Integer.valueOf(getString(R.string.cfg_cid)));
        intent.putExtra("address", BaseActivity.BASE_URL);
        intent.putExtra("username", ServerConfig.getUsername(getString(R.string.cfg_username)));
        intent.putExtra("password", ServerConfig.getPassword(getString(R.string.cfg_password)));
        intent.putExtra("validity_period",
                Integer.valueOf(getString(R.string.cfg_data_validity_period)));
        intent.putExtra("sync_now", true);
        intent.setPackage(getPackageName());
        startService(intent);
        // Listens for the completion action sent by the sync service.
        IntentFilter filter = new IntentFilter(Locations.SyncService.SYNC_DONE);
        registerReceiver(mSyncDoneReceiver, filter);
    }

    protected void startDistanceService() {
        // Uses the coordinates held at the moment of the call, so onLocationChanged updates them
        // before calling this.
        Intent intent = new Intent(Locations.DistanceService.ACTION_CALCULATE,
                Locations.DistanceService.getSyncUri(this.getPackageName()));
        intent.putExtra("latitude", mLatitude);
        intent.putExtra("longitude", mLongitude);
        intent.setPackage(getPackageName());
        startService(intent);
    }

    private BroadcastReceiver mSyncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as failure; on failure the toast shows the local_data string
            // before the hook runs.
            boolean result = intent.getBooleanExtra("result", false);
            if (!result) {
                Toast.makeText(getApplicationContext(), getString(R.string.local_data),
                        Toast.LENGTH_LONG).show();
            }
            onLocationsLoaded(result);

            // Unregistering after the first broadcast means later completion broadcasts are
            // ignored until startLocationService registers again.
            unregisterBroadcastReceiver();
        }
    };

    /**
     * Hook for subclasses, called on each completion broadcast with the sync result; it does
     * nothing by default.
     */
    protected void onLocationsLoaded(boolean result) {

    }

    protected void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            mLocationManager = null;
        }
        // The receiver may already have removed itself in onReceive; the helper tolerates that
        // case.
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the network provider is requested here, and only when it is enabled; GPS serves
        // just the initial fix in onCreate.
        if (mLocationManager != null
                && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    GPS_SENSITIVE_TIME, GPS_SENSITIVE_DISTANCE, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLocationManager != null) {
            // Stops updates while paused; onResume requests them again.
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each non-null fix overwrites both coordinates and starts a new distance calculation with
        // them.
        if (location != null) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            startDistanceService();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than DIALOG_SELECTOR yields null.
        Dialog result = null;
        AlertDialog.Builder builder;

        switch (id) {
        case DIALOG_SELECTOR:
            builder = new AlertDialog.Builder(this).setTitle(getString(R.string.feedback_select));
            // Item 0 (email) starts selected; picking either item dismisses the dialog at once,
            // then 0 starts the email and 1 opens the web form.
            builder.setSingleChoiceItems(new String[] { getString(R.string.email),
                    getString(R.string.webview) }, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(DIALOG_SELECTOR);
                    if (which == 0) {
                        startFeedbackEmail();
                    } else if (which == 1) {
                        startFeedbackWeb();
                    }
                }
            });
            result = builder.create();
            break;

        default:
            break;
        }
        return result;
    }

    protected void startFeedbackEmail() {
        String address = getString(R.string.cfg_feedback_email);
        String subject = getString(R.string.cfg_feedback_email_sub);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("plain/text");
        // Shows a chooser titled with the email_client string instead of sending straight to a
        // default app.
        startActivity(Intent.createChooser(intent, getString(R.string.email_client)));
    }

    protected void startFeedbackWeb() {
        Intent intent = new Intent(this, FeedbackAct.class);
        startActivity(intent);
    }

    /**
     * Lists activities that can view a maps URL under MATCH_DEFAULT_ONLY and returns true only if
     * one of them belongs to the maps package; a null or empty list gives false.
     */
    private boolean findTargetAppPackage() {
        PackageManager pm = getPackageManager();
        Uri uri = Uri.parse("http://maps.google.com/maps");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> availableApps = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps != null) {
            for (ResolveInfo availableApp : availableApps) {
                String packageName = availableApp.activityInfo.packageName;
                if (GOOGLE_MAP_API_PACKAGE_NAME.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onBackPressed() {

        // Deletes from the catalog category and product URIs with no selection, then clears the
        // shared cache, before the activity leaves.
        getContentResolver().delete(
                Catalog.Categories.getContentUri(this.getPackageName(), null, false), null, null);
        getContentResolver().delete(
                Catalog.Products.getProductsContentUri(this.getPackageName(), null, false), null,
                null);

        mCache.clear();

        super.onBackPressed();
    }

    private void unregisterBroadcastReceiver() {

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which happens when onDestroy follows the receiver's own unregister. That
            // case stays silent; any other message is logged at debug level.
            unregisterReceiver(mSyncDoneReceiver);
        } catch (IllegalArgumentException e) {
            if (!e.getMessage().contains("Receiver not registered")) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

}
