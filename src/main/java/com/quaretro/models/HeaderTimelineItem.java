package com.quaretro.models;

/**
 * Month header of the care-plan list. Headers are equal when their months are, so the list holds
 * one per month.
 */
public class HeaderTimelineItem extends TimelineListItem {
    private int month;

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    @Override
    public int getType() {
        return TYPE_HEADER;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeaderTimelineItem && ((HeaderTimelineItem) o).month == month;
    }

    @Override
    public int hashCode() {
        return month;
    }
}
