/*
 * Queries the system ActivityManager about running tasks, either to name the device's foreground
 * activity or to tell whether the fixed package is running.
 */
package com.norlelor.asset.retailapp.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class AppUtils {

    private static final String PACKAGE_NAME = "ru.quanelin.prismaru";

    public static String getTopActivityNameInDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = null;
        if (am != null) {
            // Asks for one task, the most recent, and takes its top activity, so the returned list
            // must not be empty.
            cn = am.getRunningTasks(1).get(0).topActivity;
        }
        // Without the service or a component the result is an empty string; the short name drops
        // the package prefix when the class lives in that package.
        return cn != null ? cn.getShortClassName() : "";
    }

    public static boolean isAppRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks up to 100 tasks and returns true only for a task whose top and base activities
        // both belong to PACKAGE_NAME.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);

        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals(PACKAGE_NAME) && info.baseActivity.getPackageName().equals(PACKAGE_NAME)) {
                return true;
            }
        }

        return false;
    }
}
