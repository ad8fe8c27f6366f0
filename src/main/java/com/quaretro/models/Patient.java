/*
 * Patient profile fields, including a nested Condition and a selected flag. Patient$$Parcelable
 * creates a Patient with the no-argument constructor and copies every public field listed here.
 */
package com.quaretro.models;

import org.parceler.Parcel;

@Parcel()
public class Patient {
    public long user_id;
    public String name;
    public String blood_group;
    public boolean selected;
    public String profile_pic_url;
    public String gender;
    public String last_period_date;
    public String date_of_birth;
    public String height;
    public long due_date;

    public Condition medical_condition;
    public int condition_id;
    public String condition_state;

    public String token;

}
