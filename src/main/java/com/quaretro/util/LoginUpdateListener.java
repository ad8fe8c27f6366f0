/*
 * Callback interface reporting login and patient-creation outcomes, with a message on each
 * failure.
 */
package com.quaretro.util;

public interface LoginUpdateListener {

    public void onLoginSuccess();

    public void onLoginFailure(String failureMessage);

    public void onPatientCreationSuccess();

    public void onPatientCreationFailure(String failureMessage);
}
