/*
 * Plain data holder for a user authentication request, with device, profile and locale fields held
 * as strings.
 */
package com.quaretro.models;

public class AuthUserRequest {
    public String device_fcm_token;
    public String device_uid;
    public String device_os;
    public String name;
    public String last_period_date;
    public String family_name;
    public String locale;
    public String username;
}
