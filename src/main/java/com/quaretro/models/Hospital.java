/*
 * Hospital record; Hospital$$Parcelable copies all four public fields through a Parcel.
 */
package com.quaretro.models;

import org.parceler.Parcel;

@Parcel()
public class Hospital {

    public String name;
    public long hospital_id;
    public String refer_code;
    public String short_code;
}
