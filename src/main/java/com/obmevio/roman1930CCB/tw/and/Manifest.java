/*
 * Keeps the custom C2D_MESSAGE permission name as a string constant.
 */
package com.obmevio.roman1930CCB.tw.and;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.obmevio.roman1930CCB.tw.and.permission.C2D_MESSAGE";
  }
}
