/*
 * Fields for editing a profile, all held as strings, dates included, along with dad_name and
 * dad_email.
 */
package com.quaretro.models;

public class EditProfileRequest {
    public String name;
    public String email;
    public String phone;
    public String due_date;
    public String profile_pic_url;
    public String gender;
    public String last_period_date;
    public String dad_name;
    public String dad_email;
}
