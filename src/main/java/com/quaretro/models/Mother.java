/*
 * Holds a mother's profile, pregnancy, hospital and chat data, filled from JSON through Jackson
 * and carried through Parcels by Mother$$Parcelable. Unknown JSON keys are ignored instead of
 * failing. Equality and hashing depend on user_id alone, so two objects with the same user_id
 * count as equal in sets and maps whatever their other fields hold.
 */
package com.quaretro.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import org.parceler.Parcel;

@Parcel()
@JsonIgnoreProperties(ignoreUnknown = true)
public class Mother {

    public int current_week, day;
    public String patient_chat_id;
    public long due_date, connection_updated_at, connection_state, hospital_id;
    public String email, last_period_date, name, profile_pic_url;
    public long user_id;
    /**
     * Boxed so it can be null as well as true or false; the parcel form keeps that third state.
     */
    public Boolean risk_state;

    public int doctor_accept_status;
    public String hospital_patient_id;
    public Boolean booking_state;
    public int status;
    public long doctor_id;
    public boolean has_careteam_chat;
    public ArrayList<ChatGroup> chat_groups;
    public String alias;



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Mother mother = (Mother) o;

        return user_id == mother.user_id;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits. For user_id 0x100000005, the high half 1 XOR the low
        // half 5 gives 4.
        return (int) (user_id ^ (user_id >>> 32));
    }

    @Override
    public String toString() {
        // Lists only some of the fields; alias, chat_groups and the connection and hospital values
        // are left out of the text.
        return "Mother{" +
                "current_week=" + current_week +
                ", day=" + day +
                ", due_date='" + due_date + '\'' +
                ", email='" + email + '\'' +
                ", last_period_date='" + last_period_date + '\'' +
                ", name='" + name + '\'' +
                ", profile_pic_url='" + profile_pic_url + '\'' +
                ", user_id=" + user_id +
                ", risk_state=" + risk_state +
                ", doctor_accept_status=" + doctor_accept_status +
                ", hospital_patient_id='" + hospital_patient_id + '\'' +
                ", booking_status=" + booking_state +
                ", status=" + status +
                ", doctor_id=" + doctor_id +
                ", has_careteam_chat=" + has_careteam_chat +
                '}';
    }
}
