/*
 * Declares one int constant, _all, equal to zero.
 */
package com.fenvedex.app;

public class BR {
  public static final int _all = 0;
}
