/*
 * Common edit metadata: who last edited a record, and when, with date_modified held as a long.
 */
package com.quaretro.models;

public class BaseModel {
    public long edited_by_id;
    public String edited_by_name;
    public long date_modified;
}
