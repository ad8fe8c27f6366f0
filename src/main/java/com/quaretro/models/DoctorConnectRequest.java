/*
 * Request to connect a patient to a doctor by refer code, with an alias and a hospital patient id.
 */
package com.quaretro.models;

public class DoctorConnectRequest {
    public String refer_code;
    public String mother_alias;
    public String hospital_patient_id;
}
