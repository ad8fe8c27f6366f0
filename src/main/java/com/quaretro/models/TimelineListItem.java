/*
 * Base for timeline rows: subclasses report a row type through getType, and each row carries a
 * timestamp.
 */
package com.quaretro.models;

public abstract class TimelineListItem{
    public final static int TYPE_GENERAL = 1;
    public final static int TYPE_HEADER = 0;

    public abstract int getType();
    public long timestamp;
}
