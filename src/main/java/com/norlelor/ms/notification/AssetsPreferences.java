/*
 * Copies preference values from every ".properties" file at the root of the application's assets
 * into the inherited shared preferences, and checks whether the basic settings it needs are
 * present. loadPreferences lists the asset root, parses each matching file into one reused
 * Properties object and writes every entry as a string through a single editor that is committed
 * once at the end. isBasicDataValid then reads the stored values back through the inherited
 * getters.
 */
package com.norlelor.ms.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.norlelor.ms.notification.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AssetsPreferences extends Preferences {

    /**
     * Extension of the assets property files to be inspected for preferences
     */
    private static final String PROPERTY_FILE_EXTENSION = ".properties";
    private final AssetManager assetManager;


    /**
     * Creates new instance of {@link com.norlelor.ms.notification.Preferences} based on the property files located in the
     * root of the application's asset directory. Every file with the ".properties" extension is read.
     *
     * @param context the valid context of currently running application.
     */
    AssetsPreferences(final Context context) {
        super(context);
        assetManager = context.getAssets();

    }

    @Override
    protected boolean isBasicDataValid() {
        // Valid only when app id, user id, app token and sender id are all non-empty, and the
        // environment is "production" or "sandbox" or a non-empty service URL is given; for
        // example, environment "custom" with an empty service URL fails.
        return (getAppId() != null) && (getAppId().length() > 0) && (getUserId() != null) && (getUserId().length() > 0)
                && (getAppToken() != null) && (getAppToken().length() > 0) && (getSenderId() != null)
                && (getSenderId().length() > 0) && ("production".equals(getEnvironment()) || "sandbox".equals(getEnvironment()) || ((getServiceURL() != null) && (getServiceURL().length() > 0)));
    }

    @Override
    protected void loadPreferences() {
        final Properties props = new Properties();

        // One editor collects the entries of all files, so when two files define the same key, the
        // file processed later overwrites the earlier value.
        final SharedPreferences.Editor mEditor = prefs.edit();
        try {
            final String[] filesNames = assetManager.list("");
            for (final String currentFile : filesNames) {

                if (!currentFile.endsWith(PROPERTY_FILE_EXTENSION)) {
                    continue;
                }
                InputStream instream = null;
                try {
                    instream = assetManager.open(currentFile);
                    // The Properties object is shared across files, so clearing it keeps the
                    // previous file's entries from being copied again with this file.
                    props.clear();
                    props.load(instream);
                    final Set<Map.Entry<Object, Object>> entries = props.entrySet();
                    for (final Map.Entry<Object, Object> entry : entries) {
                        final String key = (String) entry.getKey();
                        // A null value would be stored as an empty string rather than skipped.
                        mEditor.putString(key, entry.getValue() != null ? (String) entry.getValue() : "");
                    }
                } catch (final IOException ioe) {
                    // A file that cannot be opened or parsed is logged and skipped, and the loop
                    // continues with the remaining files.
                    Logger.w(ioe.getMessage(), ioe);
                } finally {
                    if (instream != null) {
                        try {
                            instream.close();
                        } catch (final IOException ioe1) {
                            Logger.w(ioe1.getMessage(), ioe1);
                        }
                    }
                }
            }
        } catch (final IOException ioe) {
            Logger.e(ioe.getMessage(), ioe);
        } finally {
            // Committing in the finally block keeps entries gathered before a failure in listing
            // the assets.
            mEditor.commit();
        }

    }

}
