/*
 * A chat list entry that shows a notice. Both constructors record the current time in
 * milliseconds, and getListItemType reports ChatListItem.Notification. The no-argument form leaves
 * notif_text and id null.
 */
package com.quaretro.models;

import java.util.Date;

public class NotificationMessage extends ChatMessage implements ChatListItem  {
    public String notif_text;
    public long timestamp;
    public String id;

    public NotificationMessage(String notif_text) {
        this.notif_text = notif_text;
        Date date = new Date();
        timestamp = date.getTime();
    }

    public NotificationMessage() {
        Date date = new Date();
        timestamp = date.getTime();
    }

    @Override
    public long getListItemType() {
        return ChatListItem.Notification;
    }
}
