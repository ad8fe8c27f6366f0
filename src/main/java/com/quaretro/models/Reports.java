package com.quaretro.models;

import org.parceler.Parcel;

/**
 * A health record or care-plan report (Firestore patients/{id}/reports and the events' reports).
 * Two reports are the same when their keys match; reports without a key compare by file URL, image
 * URL and timestamp, so a snapshot seen again doesn't add them twice.
 */
@Parcel
public class Reports {
    public String key;
    public String fileName;
    public String fileUrl;
    public String imageUrl;
    public long timestamp;
    public String source;
    public String document_type;
    public long messageUserId;

    private String identity() {
        return key != null ? key : fileUrl + "|" + imageUrl + "|" + timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return identity().equals(((Reports) o).identity());
    }

    @Override
    public int hashCode() {
        return identity().hashCode();
    }
}
