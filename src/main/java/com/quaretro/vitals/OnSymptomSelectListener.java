package com.quaretro.vitals;

import java.util.HashMap;

/**
 * Interface for detecting user selected symptoms.
 */
public interface OnSymptomSelectListener {
    /**
     * Receives each symptom's selected state and the date the selection applies to.
     */
    void onSymptomSelected(HashMap<String, Boolean> symptoms, long date);
}
