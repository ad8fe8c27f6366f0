/*
 * One blood-pressure reading: systolic and diastolic values with a long timestamp.
 */
package com.quaretro.models;

public class BloodPressure {
    public long systolic;
    public long diastolic;
    public long timestamp;
}
