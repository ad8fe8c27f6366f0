/*
 * Plain data holder for an add-patient request, with dates kept as strings and ids as longs.
 */
package com.quaretro.models;

public class AddPatientRequest {
    public String name;
    public String device_uid;
    public String device_os;
    public long condition_id;
    public String last_period_date;
    public int cycle_length;
    public String locale;
    public long user_id;
    public String device_fcm_token;
}
