/*
 * Empty type that the logout call's response body is converted into.
 */
package com.fenvedex.app.model;

public class LogoutResponse {
}
