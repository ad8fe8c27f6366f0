/*
 * Minimal reply shape: a success flag plus a reason string.
 */
package com.quaretro.models;

public class BaseResponse {
    public boolean success;
    public String reason;
}
