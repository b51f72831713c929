/*
 * Decides, per received notification, whether to suppress its status bar entry.
 */
package com.norlelor.ms.notification;

public interface IStatusBarNotificationFilter {

    boolean suppressNotification(Notification tnsNotification);
}
