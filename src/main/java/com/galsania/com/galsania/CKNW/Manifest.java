/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant that Java code can reference.
 */
package com.galsania.com.galsania.CKNW;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.galsania.com.galsania.CKNW.permission.C2D_MESSAGE";
  }
}
