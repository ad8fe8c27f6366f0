/*
 * Reply listing doctors, with a success flag and a reason string.
 */
package com.quaretro.models;

import java.util.ArrayList;

public class GetCurrentDoctorResponse {
    public boolean success;
    public String reason;
    public ArrayList<Doctor> doctors;
}
