/*
 * Request asking for one doctor by its numeric doctor_id.
 */
package com.quaretro.models;

public class GetDoctorRequest {
    public long doctor_id;
}
