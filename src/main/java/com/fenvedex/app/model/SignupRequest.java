/*
 * Holds the five fields Gson sends as the signup call's JSON body.
 */
package com.fenvedex.app.model;

public class SignupRequest {
    public String username;
    public String full_name;
    public String signup_source;
    public String signup_id_token;
    public String last_period_date;
}
