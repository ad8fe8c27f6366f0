package com.quaretro.models;

/**
 * The kit's hand-shake: the host app's id (its package name) and platform.
 */
public class SDKInitRequest {
    public String app_id;
    public String platform;
}
