/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package ru.quanelin.prismaru;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "ru.quanelin.prismaru.permission.C2D_MESSAGE";
	}
}
