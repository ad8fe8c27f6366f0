/*
 * Reply to a profile edit, returning the updated user state as an AddPatientResponse along with a
 * share token.
 */
package com.quaretro.models;

public class EditProfileResponse {
    public boolean success;
    public AddPatientResponse user_state;
    public String share_token;
}
