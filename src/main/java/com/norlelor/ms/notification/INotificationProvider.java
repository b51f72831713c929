/*
 * Declares a store of received notifications keyed by id, with methods to add and look up entries,
 * remove one or all, list or enumerate ids and notifications, and release the store.
 */
package com.norlelor.ms.notification;

import java.util.List;

public interface INotificationProvider {

 
    void removeNotification(String id);

    void removeAllNotifications();
    
    List<String> getAllNotificationsId();

    Notification getNotification(String id);

    boolean storeNotification(Notification notification);

    void destroy();
    
    TNSEnumeration<Notification> getNotificationsEnumeration() ;
    
    TNSEnumeration<String> getNotificationsIdEnumeration();
}
