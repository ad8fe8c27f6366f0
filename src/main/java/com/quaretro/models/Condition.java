/*
 * Tracks a user's condition: its ConditionType, period dates as strings, cycle length and
 * condition id. The Parcel annotation pairs it with Condition$$Parcelable.
 */
package com.quaretro.models;

import org.parceler.Parcel;

@Parcel
public class Condition {

    public ConditionType conditionType;
    public String last_period_date;
    public String updated_period_date;
    public int cycle_length;
    public int condition_id;

    @Override
    public String toString() {
        return "Condition{" +
                "conditionType=" + conditionType +
                ", last_period_date='" + last_period_date + '\'' +
                ", updated_period_date='" + updated_period_date + '\'' +
                ", cycle_length=" + cycle_length +
                ", condition_id=" + condition_id +
                '}';
    }
}
