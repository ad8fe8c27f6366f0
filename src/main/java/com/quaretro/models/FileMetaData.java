package com.quaretro.models;

/**
 * Realtime Database record of an uploaded file: its download URL, upload time and file name.
 */
public class FileMetaData {
    public String url;
    public long timestamp;
    public String name;

    public FileMetaData() {
    }

    public FileMetaData(String url, long timestamp) {
        this.url = url;
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }
}
