/*
 * Consultation between a user and a doctor, with status codes 0 to 3 running from NOT_ASSIGNED to
 * COMPLETE; the Parcel annotation pairs it with Consultation$$Parcelable.
 */
package com.quaretro.models;

import java.util.Date;

import org.parceler.Parcel;

@Parcel

public class Consultation {

    public String id;
    public long user_id;
    public String user_name;
    public long doctor_id;
    public String doctor_name;
    public String query;
    public long slot;
    public long timestamp;
    public long duration;

    public static final int NOT_ASSIGNED = 0;
    public static final int ASSIGNED = 1;
    public static final int ONGOING = 2;
    public static final int COMPLETE = 3;

    public int status;



    /**
     * Leaves every field at its default, timestamp 0 included; Consultation$$Parcelable builds
     * instances this way and then fills them from the parcel.
     */
    public Consultation(){

    }


    /**
     * Sets timestamp to the device clock in milliseconds at creation, separate from slot; the
     * caller supplies slot, duration and status.
     */
    public Consultation(String id, long user_id, String user_name, long doctor_id, String doctor_name, String query, long slot, long duration, int status) {
        this.id = id;
        this.user_id = user_id;
        this.user_name = user_name;
        this.doctor_id = doctor_id;
        this.doctor_name = doctor_name;
        this.query = query;
        this.slot = slot;
        this.timestamp = new Date().getTime();
        this.duration = duration;
        this.status = status;
    }
}
