package com.quaretro.models;

import org.parceler.Parcel;

/**
 * One symptom of a Symptoms category, and whether it is logged as present. Parcelled through
 * Symptom$$Parcelable.
 */
@Parcel
public class Symptom {
    public String symptom;
    public boolean present;

    public String getSymptom() {
        return symptom;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }
}
