package com.norlelor.communication.module;

/**
 * Callback for the asynchronous calls in Communication; it runs on the thread that handles
 * AsyncTask results.
 */
public interface CommListener {
	/**
	 * Method that is called after asynch communication has completed
	 * @param r Communication result
	 */
	public void onCompleted(Response r);
}
