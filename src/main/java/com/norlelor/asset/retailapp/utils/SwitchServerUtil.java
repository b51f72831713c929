/*
 * Holds a compile-time boolean flag whose value is fixed to true.
 */
package com.norlelor.asset.retailapp.utils;

public class SwitchServerUtil {

		private static final boolean 	CURRENT_VALUE	 = true; 
		public static final boolean 	ISPRODUCTION     = CURRENT_VALUE;
}
