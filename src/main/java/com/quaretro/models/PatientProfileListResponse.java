/*
 * Response that adds three MedicalHistory lists, for medical, current-pregnancy and family
 * history, to BaseResponse.
 */
package com.quaretro.models;

import java.util.ArrayList;

public class PatientProfileListResponse extends BaseResponse {

    public ArrayList<MedicalHistory> medical_history;
    public ArrayList<MedicalHistory> current_pregnancy_history;
    public ArrayList<MedicalHistory> family_history;
}
