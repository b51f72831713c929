package com.norlelor.asset.advertising.models;

/**
 * A thread that can be asked to stop. The request only sets a flag; the work in run() must check
 * hasCanceled() and end by itself.
 */
public class CancelableThread extends Thread {

	/** Volatile, since the request comes from another thread than the one that checks it. */
	private volatile boolean mCanceled = false;

	/**
	 * Ask the thread to stop at its next check of hasCanceled().
	 */
	public void requestCancel() {
		mCanceled = true;
	}

	/**
	 * @return true once requestCancel() has been called
	 */
	public boolean hasCanceled() {
		return mCanceled;
	}
}
