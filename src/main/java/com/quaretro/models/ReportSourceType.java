/*
 * String constants naming a report's source; interface fields are implicitly public static final.
 */
package com.quaretro.models;

public interface ReportSourceType {
    String Profile = "profile";
    String ANC = "anc";
    String HealthDrive = "health_drive";
    String Chat = "chat";
}
