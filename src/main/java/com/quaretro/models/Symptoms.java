/*
 * Groups a category name with its list of Symptom entries, and toString prints both, showing a
 * null list as null.
 */
package com.quaretro.models;

import java.util.ArrayList;

import org.parceler.Parcel;

@Parcel
public class Symptoms {
    public String category;
    public ArrayList<Symptom> symptoms;

    @Override
    public String toString() {
        return "Symptoms{" +
                "category='" + category + '\'' +
                ", symptoms=" + symptoms +
                '}';
    }
}
