package com.quaretro.models;

import java.util.Comparator;

/**
 * Orders timeline items by ascending timestamp.
 */
public class TimelineByTimestamp implements Comparator<TimelineListItem> {

    @Override
    public int compare(TimelineListItem left, TimelineListItem right) {
        long a =0 , b=0;
        // Headers and events both carry a timestamp. If either item is null, the pair compares as
        // equal.
        try {
            a = left.timestamp;
            b= right.timestamp;
        }catch (Exception e){e.printStackTrace(); return 0;}
        // Compares directly instead of subtracting, because a long difference cast to int can
        // overflow and flip the sign.
        if(a<b)
            return -1;
        else if(a==b)
            return 0;
        else
            return 1;
    }
}
