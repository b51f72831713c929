/*
 * Holds one string constant naming a custom C2D_MESSAGE permission.
 */
package com.norlelor.asset.retailapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ru.quanelin.prismaru.permission.C2D_MESSAGE";
  }
}
