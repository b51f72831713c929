package com.norlelor.communication.module;

public interface ICommunication {
	
	/**
	 * These values control which credentials Communication installs.
	 */
	public enum AuthenticationMode {
		NONE, BASIC
	}

	/**
	 * Set authentication mode to be used for communication
	 * 
	 * @param mode
	 */
	public void setAuthenticationMode(AuthenticationMode mode);

	
	/**
	 * Set Client ID CID used for communication
	 * 
	 * @param cid
	 */
	public void setCID(int cid);
	
	/**
	 * Set Unique Device ID that is used for communication
	 * 
	 * @param udid
	 */
	public void setUDID(String udid);

	/**
	 * Set User Agent information used for communication
	 * [ BASIC-PLATFORM [“/“ Version] [Device Type] ] *(COMMENT BASIC-PLATFORM [“/“ Version] ) [Client ID]
	 * @param info
	 */
	public void setUserAgentInformation(String info);

	/**
	 * Set authentication credentials that are used for communication
	 *
	 * @param username
	 * @param password
	 */
	public void setCredentials(String username, String password);
	
	/**
	 * Call REST resource using GET and wait for callback from CommListener
	 * 
	 * @param resource
	 * @param listener
	 */
	public void get(String resource, CommListener listener);

	/**
	 * The tag is copied onto the Response passed to the listener so callers can match replies to
	 * requests.
	 */
	public void get(String resource, CommListener listener, Object tag);

	/**
	 * Call REST resource using GET
	 * 
	 * @param resource 
	 * @return
	 */
	public Response get(String resource);
	
	/**
	 * Post data to REST resource and wait for callback from CommListener
	 * 
	 * @param resource
	 * @param content
	 * @param contentType
	 * @param listener
	 */
	public void post(String resource, String content, String contentType, CommListener listener);
	
	/**
	 * Same as the four-argument form, with a tag returned in the Response.
	 */
	public void post(String resource, String content, String contentType, CommListener listener, Object tag);

	/** 
	 * Post data to REST resource and wait for callback from CommListener
	 * 
	 * @param resource
	 * @param content
	 * @param contentType
	 * @param listener
	 */
	public void post(String resource, byte[] content, String contentType, CommListener listener);
	
	/**
	 * Same as the four-argument form, with a tag returned in the Response.
	 */
	public void post(String resource, byte[] content, String contentType, CommListener listener, Object tag);

	/**
	 * Post data to REST resource
	 * 
	 * @param resource
	 * @param content
	 * @param contentType
	 */
	public Response post(String resource, String content, String contentType);
	
	
	
	/**
	 * Post data to REST resource
	 * 
	 * @param resource
	 * @param content
	 * @param contentType
	 */
	public Response post(String resource, byte[] content, String contentType);	

}
