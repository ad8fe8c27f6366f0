/*
 * Public fields holding an SDK initialisation reply, with no behaviour.
 */
package com.quaretro.models;

public class SDKInitResponse {

    public boolean success;
    public String app_id;
    public int hospital_group_id;
    public String sdk_token;
    public String reason;
}
