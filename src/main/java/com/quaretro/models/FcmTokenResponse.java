/*
 * Reply carrying back a device id and its device_fcm_token string.
 */
package com.quaretro.models;

public class FcmTokenResponse {
    public String device_uid;
    public String device_fcm_token;
}
