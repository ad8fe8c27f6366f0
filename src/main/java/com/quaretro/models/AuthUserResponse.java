/*
 * Holds the reply to user authentication, with much the same profile, doctor and hospital fields
 * as AddPatientResponse but without family_id, family_name, family_creator_id or condition_id.
 */
package com.quaretro.models;

import java.util.ArrayList;

public class AuthUserResponse {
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
    public String token;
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
    public int week;
    public long user_id;
    /**
     * Boxed, so it can be null when unset, unlike the primitive week, day and user_id, which
     * default to 0.
     */
    public Boolean user_exists;
    public String patient_chat_id;
    public String baby_nickname;
    public boolean weekly_unlock_notif;
    public int day;
    public String locale;
    public ArrayList<Patient> family;
    public String jwt_token;
    public String hospital_patient_id;
    public String share_token;
    public String hospital_name;
}
