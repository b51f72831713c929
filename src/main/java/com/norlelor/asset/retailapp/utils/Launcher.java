package com.norlelor.asset.retailapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.SpecialOffersAct;
import com.norlelor.asset.retailapp.stores.StoreAct;

/** A {@link Launcher} holds static methods that start other screens and applications. */
public class Launcher {

    /**
     * Opens a web page in the browser.
     * 
     * @param context
     * @param url page address with its scheme
     */
    public static void showWebPage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Shows a place on a map application, labelled with the given name.
     * 
     * @param context
     * @param name label of the place
     * @param longitude
     * @param latitude
     */
    public static void navigateTo(Context context, String name, double longitude, double latitude) {
        // A geo URI takes latitude first; the query repeats the point so the label is shown.
        String point = latitude + "," + longitude;
        Uri uri = Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(name) + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Lets the user pick an e-mail application to write to the address.
     * 
     * @param context
     * @param address recipient
     * @param subject
     * @param text body
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("plain/text");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email_with)));
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     * 
     * @param context
     * @param number
     */
    public static void callToNumber(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    /**
     * Opens a social network page, in its application or in the browser as the url decides.
     * 
     * @param context
     * @param url application or browser address of the page
     */
    public static void showFacebookPage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Checks if some installed activity handles the intent.
     * 
     * @param context
     * @param intent
     * @return true if at least one activity can be started for the intent
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Shows the details of a store.
     * 
     * @param context
     * @param storeId id of the store row
     */
    public static void showStore(Context context, String storeId) {
        Intent intent = new Intent(context, StoreAct.class);
        intent.putExtra(StoreAct.STORE_ID, storeId);
        context.startActivity(intent);
    }

    /**
     * Shows an image in an image viewer application.
     * 
     * @param context
     * @param url image address
     */
    public static void showImage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "image/*");
        context.startActivity(intent);
    }

    /**
     * Starts the special offers screen; callable from a receiver, as it starts a new task.
     * 
     * @param context
     */
    public static void showSpecialOfferPage(Context context) {
        Intent intent = new Intent(context, SpecialOffersAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the main (cover) screen; callable from a receiver, as it starts a new task.
     * 
     * @param context
     */
    public static void showMainPage(Context context) {
        Intent intent = new Intent(context, CoverMainAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
