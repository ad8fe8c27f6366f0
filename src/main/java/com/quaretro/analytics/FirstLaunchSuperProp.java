/*
 * Field bag that setSuperProperties turns into Mixpanel super properties through Gson, one key per
 * field name, so renaming a field renames the property.
 */
package com.quaretro.analytics;

public class FirstLaunchSuperProp {

    public String days_since_signup;
    /**
     * As an int it defaults to 0 and is sent even when never set, unlike the null String fields.
     */
    public int days_since_install;
    public String install_date;
    public String platform;
    public String registration_date;
    public String user_lpd;
    public String current_pregnancy_week;
    public String patient_MRN;
    public String user_full_name;
    public String user_phone_number;
    public String hospital_name;
    public String patient_full_name;
    public String connected_doctor_name;
    public String connected_doctor_code;
    public String connected_hospital_name;
    public String connected_hospital_id;
    public String doctor_connection_status;
    public String branch_name;
    public String source_app_id;

}
