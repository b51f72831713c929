/*
 * Holds no state, and its constructor does nothing.
 */
package com.norlelor.statistics.data;

public class Session {
	public Session() {
	}
}
