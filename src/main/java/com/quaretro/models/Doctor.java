/*
 * Doctor profile with an optional Hospital. Gson fills doctor_id from the JSON key id through
 * SerializedName.
 */
package com.quaretro.models;

import com.google.gson.annotations.SerializedName;

public class Doctor {
    @SerializedName("id")
    public long doctor_id;
    public String refer_code;
    private String specialization;
    public String profile_pic_url;
    public String name;
    public String patient_chat_id;
    public String contact_no;
    public int doctor_accept_status;
    public Boolean success;
    public int role_id;

    public Hospital hospital;
}
