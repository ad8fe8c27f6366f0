/*
 * One named medical-history item with a boolean value and a modification time. Each instance
 * copies the current user's name and ID from QuareTro when it is created. Only name and id come
 * from the constructor, so value stays false and date_modified stays 0 until their setters are
 * called.
 */
package com.quaretro.models;

import com.quaretro.QuareTro;

public class MedicalHistory {
    public String name;
    private boolean value;
    public long id;

    /**
     * Field initializers run before the constructor body, so building one needs
     * QuareTro.getInstance() to be usable.
     */
    public String edited_by_name = QuareTro.getInstance().getUserName();
    public long edited_by_id = QuareTro.getInstance().getUserId();

    public MedicalHistory(String name, long id) {
        this.name = name;
        this.id = id;
    }

    private long date_modified;

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public long getDate_modified() {
        return date_modified;
    }

    public void setDate_modified(long date_modified) {
        this.date_modified = date_modified;
    }
}
