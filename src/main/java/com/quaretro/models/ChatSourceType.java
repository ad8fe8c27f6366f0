/*
 * String constants naming where a chat message came from, plus a getSourceType method that returns
 * a long.
 */
package com.quaretro.models;

public interface ChatSourceType {

    public static final String REPLY = "reply";
    public static final String LOG = "log";
    public static final String SHARED = "shared";
    public static final String ALARM = "alarm";

    long getSourceType();

}
