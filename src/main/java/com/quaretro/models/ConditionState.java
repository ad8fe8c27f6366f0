/*
 * String constants naming condition states, kept as lowercase strings from ttc through pregnant to
 * born.
 */
package com.quaretro.models;

public interface ConditionState {

    public static final String TTC = "ttc";
    public static final String Conceived = "conceived";
    public static final String Pregnant = "pregnant";
    public static final String Miscarried = "miscarried";
    public static final String Delivered = "delivered";
    public static final String Born = "born";

}
