/*
 * Implements INotificationProvider by forwarding each call unchanged to the
 * DefaultNotificationDatabase given at construction, keeping no state of its own.
 * NotificationManager.getDefaultNotificationProvider builds one over a new database for a given
 * context.
 */
package com.norlelor.ms.notification;

import java.util.List;

/** Notification provider backed by the internal notification database */
public class NotificationProvider implements INotificationProvider{
	private final DefaultNotificationDatabase database;

	/**
	 * The constructor is package-private, so outside code gets instances through
	 * NotificationManager.getDefaultNotificationProvider.
	 */
	NotificationProvider(DefaultNotificationDatabase database) {
		this.database = database;
	}
	
	@Override
	public Notification getNotification(String id) {
		return database.getNotification(id);
	}
	
    @Override
	public boolean storeNotification(Notification notification) {
		return database.addNotification(notification);
	}
	
    @Override
	public TNSEnumeration<String> getNotificationsIdEnumeration(){
		return database.getIdEnumeration();
	}
	
    @Override
	public TNSEnumeration<Notification> getNotificationsEnumeration(){
		return database.getNotificationEnumeration();
	}
	@Override
	public List<String> getAllNotificationsId() {
		return database.getAllNotificationsId();
	}

	@Override
	public void removeNotification(String id) {
		database.removeNotification(id);
	}
	
	@Override
	public void removeAllNotifications() {
		database.removeAll();
	}
	
	/**
	 * Closing the provider just delegates to the database's destroy.
	 */
	@Override
	public void destroy(){
		database.destroy();
	}
}
