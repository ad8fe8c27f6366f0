/*
 * String constants naming document kinds: report, prescription and scan.
 */
package com.quaretro.models;

public interface DocumentType {

    public static final String Report = "report";
    public static final String Prescription = "prescription";
    public static final String Scan = "scan";

}
