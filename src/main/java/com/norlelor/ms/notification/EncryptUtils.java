package com.norlelor.ms.notification;

/**
 * Stand-in for the maker's string decoder, which is not part of this code. It decodes nothing:
 * the hidden strings passed to {@link #syph(String)} (the hub's REST paths in URLRESTBuilder and
 * the derived service URLs in NotificationManager) are the maker's, and are deliberately not
 * decoded here. syph gives an empty string for every input, so none of a hidden string reaches a
 * URL: the REST urls consist of their appended ids only, and a service URL derived from the
 * environment is empty. The hub is reached through a "service-url" given in the notification
 * preferences, which NotificationManager keeps instead of deriving one.
 */
public class EncryptUtils {

	/**
	 * Returns an empty string for any input; see the class comment.
	 */
	public static String syph(String hidden) {
		return "";
	}
}
