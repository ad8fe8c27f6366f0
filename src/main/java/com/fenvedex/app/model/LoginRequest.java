/*
 * Holds the three fields Gson sends as the login call's JSON body.
 */
package com.fenvedex.app.model;

public class LoginRequest {
    public String username;
    public String signup_source;
    public String signup_id_token;
}
