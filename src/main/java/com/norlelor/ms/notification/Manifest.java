package com.norlelor.ms.notification;

/**
 * Permission names used by the library.
 * 
 */
public final class Manifest {

	/**
	 * Permission name strings grouped the same way as the platform's own Manifest.permission
	 * class.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.norlelor.ms.notification.permission.C2D_MESSAGE";
	}
}
