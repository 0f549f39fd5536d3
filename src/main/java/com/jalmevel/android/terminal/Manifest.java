/*
 * Holds this application's cloud-to-device messaging permission name.
 */
package com.jalmevel.android.terminal;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jalmevel.android.terminal.strapoint.permission.C2D_MESSAGE";
  }
}
