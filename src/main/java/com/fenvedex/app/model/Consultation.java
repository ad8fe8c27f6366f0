/*
 * Plain data record for one consultation, with public fields that the parcel wrapper reads and
 * writes directly and a status held as one of four int codes.
 */
package com.fenvedex.app.model;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class Consultation {

    public static final int NOT_ASSIGNED = 0;
    public static final int ASSIGNED = 1;
    public static final int ONGOING =2;
    public static final int COMPLETE = 3;

    public String id;
    public long user_id;
    public String user_name;
    public long doctor_id;
    public String doctor_name;
    public String query;
    public long slot;
    public long timestamp;
    public long duration;
    public int status;

    /**
     * Needed by the parcel reader, which creates an empty instance and fills its fields
     * afterwards.
     */
    public Consultation () {}

    public Consultation (String id, long user_id, String user_name, long doctor_id, String doctor_name, String query, long slot, long duration, int status) {
        this.id = id;
        this.user_id = user_id;
        this.user_name = user_name;
        this.doctor_id = doctor_id;
        this.doctor_name = doctor_name;
        this.query = query;
        this.slot = slot;
        // timestamp is not a parameter; it takes the current time in milliseconds since the epoch.
        this.timestamp = new Date().getTime();
        this.duration = duration;
        this.status = status;
    }
}
