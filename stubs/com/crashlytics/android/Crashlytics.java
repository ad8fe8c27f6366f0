/*
 * Stand-in for Crashlytics (com.crashlytics.android), which isn't served here: crash reporting
 * can't be had in this build, so the kit handed to Fabric reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
