/*
 * One blood-sugar reading taken before and after a meal, with a long timestamp.
 */
package com.quaretro.models;

public class BloodSugar {
    public long before_meal;
    public long after_meal;
    public long timestamp;
}
