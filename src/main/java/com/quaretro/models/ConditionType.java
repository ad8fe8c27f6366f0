/*
 * Names a condition by id and name; a new instance defaults to id 1 named Pregnancy until its
 * fields are set.
 */
package com.quaretro.models;

import org.parceler.Parcel;

@Parcel
public class ConditionType {
    public int condition_id = 1;
    public String name = "Pregnancy";

    @Override
    public String toString() {
        return "ConditionType{" +
                "id=" + condition_id +
                ", name='" + name + '\'' +
                '}';
    }
}
