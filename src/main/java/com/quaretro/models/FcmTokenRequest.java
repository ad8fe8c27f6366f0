/*
 * Pairs a device id and its device_fcm_token with a user id; the only constructor sets all three
 * fields.
 */
package com.quaretro.models;

public class FcmTokenRequest {
    public String device_uid;
    public String device_fcm_token;
    public long user_id;

    public FcmTokenRequest(String device_uid, String device_fcm_token, long user_id) {
        this.device_uid = device_uid;
        this.device_fcm_token = device_fcm_token;
        this.user_id = user_id;
    }
}
