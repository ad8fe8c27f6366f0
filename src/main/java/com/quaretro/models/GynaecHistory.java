/*
 * History fields for cycle regularity, interval and period length, plus the same edit metadata as
 * BaseModel without extending it.
 */
package com.quaretro.models;

public class GynaecHistory {
    public boolean cycle_regular;
    public int interval;
    public int period_length;
    public int trying_to_conceive;
    public long date_modified;
    public long edited_by_id;
    public String edited_by_name;
}
