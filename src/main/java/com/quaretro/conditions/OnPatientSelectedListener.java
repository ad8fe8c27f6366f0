package com.quaretro.conditions;

import com.quaretro.models.Patient;

/**
 * Implemented by hosts of a patient list. The tapped Patient is passed straight through.
 */
public interface OnPatientSelectedListener {
    // Input : Patient selected
    // Return : Void
    // Description: handle listener when a patient is selected
    void onListFragmentInteraction(Patient item);
}
