/*
 * Takes selection changes from an intent and posts them as statistics on the IntentService worker
 * thread. The four string lists are read from extras by key and passed straight to
 * Operations.postStatistics. Each id list therefore needs a parent list at least as long.
 */
package com.norlelor.asset.retailapp.profiling;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

public class ProfilesService extends IntentService {
    private static final String TAG = "ProfilesService";

    public static final String CID = "cid";
    public static final String ADD = "ADD";
    public static final String ADD_PARENT = "ADD_PARENT";
    public static final String REMOVE = "REMOVE";
    public static final String REMOVE_PARENT = "REMOVE_PARENT";

    public ProfilesService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra comes back as null. The ADD and REMOVE lists must be present because
        // JsonReport reads their sizes.
        ArrayList<String> add = intent.getStringArrayListExtra(ADD);
        ArrayList<String> addParent = intent.getStringArrayListExtra(ADD_PARENT);

        ArrayList<String> remove = intent.getStringArrayListExtra(REMOVE);
        ArrayList<String> removeParent = intent.getStringArrayListExtra(REMOVE_PARENT);

        Operations.getInstance().postStatistics(this, add, addParent, remove,
                removeParent);
    }
}
