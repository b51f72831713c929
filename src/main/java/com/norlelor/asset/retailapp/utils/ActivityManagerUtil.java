/*
 * Keeps a process-wide static list of activities in the order they were registered, so other code
 * can find the most recent one or finish every live instance of a given class. Callers add an
 * activity and later remove it themselves. Finishing by class name does not take entries off the
 * list.
 */
package com.norlelor.asset.retailapp.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class ActivityManagerUtil {

    private static final String TAG = "ActivityManagerUtil";
    private static ArrayList<Activity> activityList = new ArrayList<Activity>();

    public static void addCurrentActivity(Activity activity) {
        if (activityList == null || activity == null) {
            return;
        }
        // A duplicate is only logged and is still appended, so the same activity can appear twice
        // and then needs two removals.
        if (activityList.contains(activity)) {
            Log.d(TAG, "---ActivityManagerUtil.addCurrentActivity activity className=" +
                    activity.getClass().getName() + " already added.");
        }
        activityList.add(activity);
    }

    public static void removeCurrentActivity(Activity activity) {
        if (activity != null) {
            activityList.remove(activity);
        }
    }

    public static void clearList() {
        if (activityList != null) {
            activityList.clear();
        }
    }

    public static void finishActivityByClassName(String className) {
        Log.d(TAG, "---ActivityManagerUtil.finishActivityByClassName className="+className);
        if (TextUtils.isEmpty(className)) {
            return;
        }
        if (activityList == null || activityList.size() <= 0) {
            return;
        }
        // Compares fully qualified class names and finishes every match, not only the first.
        for (Activity activity : activityList) {
            if (activity != null) {
                if (activity.getClass().getName().equals(className))
                    activity.finish();
            }
        }
    }

    public static Activity getTopActivity() {
        if (activityList == null || activityList.size() <= 0) {
            return null;
        }
        // The most recently added entry counts as the top; an empty list gives null.
        return activityList.get(activityList.size() - 1);

    }

}
