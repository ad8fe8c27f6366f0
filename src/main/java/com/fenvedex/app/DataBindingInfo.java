/*
 * Public class with no members, marked to suppress all warnings.
 */
package com.fenvedex.app;

@SuppressWarnings("all")
public class DataBindingInfo {
}
