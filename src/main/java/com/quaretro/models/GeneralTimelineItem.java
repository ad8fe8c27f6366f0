package com.quaretro.models;

import com.google.firebase.firestore.Exclude;

import java.util.ArrayList;

import org.parceler.Parcel;

/**
 * A care-plan event (Firestore patients/{id}/timeline/{hospital_defined|user_defined}/events).
 * event_type is 0 for an activity, 1 an appointment, 2 a test. The reports live in the event's
 * reports sub-collection and show_date is set by the list, so neither is stored with the event.
 * Parcelled through GeneralTimelineItem$$Parcelable.
 */
@Parcel
public class GeneralTimelineItem extends TimelineListItem {
    public String key;
    public String id;
    public String title;
    public String about;
    public String doc_name;
    public String doc_spec;
    public String location;
    public String time;
    public int event_type;
    public boolean user_defined;
    public boolean is_public;
    @Exclude
    public boolean show_date = true;
    @Exclude
    public ArrayList<Reports> reports;

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getEvent_type() {
        return event_type;
    }

    @Exclude
    @Override
    public int getType() {
        return TYPE_GENERAL;
    }
}
