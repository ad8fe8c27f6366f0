/*
 * Reply to a doctor connect request; success and error are boxed Booleans, so either can be null.
 */
package com.quaretro.models;

public class DoctorConnectResponse {
    public Boolean success;
    public String reason;
    public Hospital hospital;
    public String name;
    public String contact_no;
    public long doctor_id;
    public Boolean error;
}
