/*
 * Holds the reply to adding a patient: profile, doctor, hospital and family details as public
 * fields that are read directly, with no accessors. The numeric and boolean fields are primitives,
 * so an absent value reads as 0 or false. user_exists is a boxed Boolean and can be null.
 */
package com.quaretro.models;

import java.util.ArrayList;

public class AddPatientResponse {
    public String username;
    public String name;
    public String email;
    public int doctor_accept_status;
    public String created_at;
    public String due_date;
    public String last_period_date;
    public long doctor_id;
    public String doctor_name;
    public String doctor_refer_code;
    public long family_creator_id;
    public String share_token;
    public String token;
    public String profile_pic_url;
    public String signup_source;
    public String contact_no;
    public String gender;
    public String plan;
    public String user_logged_in;
    public String invalid_user;
    public String secondary_contact_name;
    public String secondary_contact_no;
    public String secondary_contact_email;
    public String hospital_short_refer_code;
    public String hospital_id;
    public String hospital_name;
    public String hospital_patient_id;
    public int week;
    public long user_id;
    public Boolean user_exists;
    public long family_id;
    public String family_name;
    public String patient_chat_id;
    public String baby_nickname;
    public boolean weekly_unlock_notif;
    public int condition_id;
    public int day;
    public String locale;
    /**
     * Family members as Patient objects; nothing here initialises the list, so it is null unless
     * it is filled in.
     */
    public ArrayList<Patient> family;
    public String jwt_token;
}
