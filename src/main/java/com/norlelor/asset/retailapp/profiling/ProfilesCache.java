package com.norlelor.asset.retailapp.profiling;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Keeps the last profiles response of the server in a private app file, so the profiles can be
 * shown offline. Each save replaces the previous response.
 */
public class ProfilesCache {
    private static final String LOG_TAG = "ProfilesCache";

    private static final String PROFILES_FILE_NAME = "profiles.json";
    private static final String FILE_ENCODING = "UTF-8";
    private static final int READ_BUFFER_SIZE = 1024;

    private Context mContext;

    public ProfilesCache(Context context) {
        mContext = context;
    }

    /**
     * Writes the whole profiles response; a failure is only logged.
     */
    public void saveProfilesToCache(String profilesJson) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(
                    mContext.openFileOutput(PROFILES_FILE_NAME, Context.MODE_PRIVATE), FILE_ENCODING);
            writer.write(profilesJson);
            writer.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveProfilesToCache IOException e=" + e.toString());
        }
    }

    /**
     * Returns the saved profiles response, or null when none was saved or it cannot be read.
     */
    public String loadProfilesFromCache() {
        String profilesJson = null;
        try {
            InputStreamReader reader = new InputStreamReader(
                    mContext.openFileInput(PROFILES_FILE_NAME), FILE_ENCODING);
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[READ_BUFFER_SIZE];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
            reader.close();
            profilesJson = builder.toString();
        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "loadProfilesFromCache no saved profiles");
        } catch (IOException e) {
            Log.e(LOG_TAG, "loadProfilesFromCache IOException e=" + e.toString());
        }
        return profilesJson;
    }
}
