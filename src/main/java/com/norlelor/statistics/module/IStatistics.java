package com.norlelor.statistics.module;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * 
 * This interface defines the whole abstract Statistics module for Android.
 *
 */
public interface IStatistics {

	/**
	 * It sets which authentication method the UI client wants to use.
	 * Possible modes: NONE, BASIC_ACCESS. NONE is used by default.
	 * @param mode
	 */
	public void setAuthenticationMode(String mode);
	
	/**
	 * It sets the CID for the UI client.
	 * @param cid
	 */
	public void setCID(int cid);
	
	/**
	 * It sets the default session interval time
	 * @param sessionTime
	 */
	public void setDefaultSessionTime(int sessionTime);
		
	/**
	 * It sets the password which will be used during the statistics Web Service invocation
	 * (only in case of BASIC ACCESS is used).
	 * @param password
	 */
	public void setPassword(String password);
	
	/**
	 * It sets the server address
	 * @param address
	 */
	public void setServerAddress(String address);
	
	/**
	 * It sets the UDID of the device
	 * @param udid
	 */
	public void setUDID(String udid);
	
	/**
	 * It sets the User-Agent information which will be used during the statistics Web Service invocation.
	 * @param info
	 */
	public void setUserAgentInformation(String info);
	
	/**
	 * It sets the user name for the UI client (only in case of BASIC ACCESS is used);
	 * @param username
	 */
	public void setUsername(String username);
	
	/**
	 * It tracks the session.
	 * @throws IOException 
	 */
	public void startSessionTracking() throws ClientProtocolException, IOException;
	
	
}
