/*
 * Resolves login credentials from configuration values, substituting built-in production
 * credentials when a value is the dash marker.
 */
package com.norlelor.asset.retailapp;

/**
 * Responsible to provide the proper settings for the servers that connecting to
 */
public class ServerConfig {

	private static final String USERNAME_QA = "qa-user@retail.example";
	private static final String USERNAME_PR = "prod-user@retail.example";
	private static final String PASSWORD_QA = "<PASSWORD_QA>";
	private static final String PASSWORD_PR = "<PASSWORD_PR>";

	/**
	 * Marks an unset config entry; a null argument throws NullPointerException from equals.
	 */
	private static final String NOT_USED = "-";

	/**
	 * For example, "-" yields the production username, while any other value is returned
	 * unchanged.
	 */
	public static String getUsername(String usernameFromConfig) {
		return usernameFromConfig.equals(NOT_USED) ? USERNAME_PR : usernameFromConfig;
	}

	public static String getPassword(String passwordFromConfig) {
		return passwordFromConfig.equals(NOT_USED) ? PASSWORD_PR : passwordFromConfig;
	}

}
