/*
 * Carries a chat notification's sender, group, text and image URL. The constructor stamps
 * messageTime with the device clock, in milliseconds since the epoch, at the moment of creation.
 */
package com.quaretro.models;

import java.util.Date;

public class Notification {

    public String sender_user_id;
    public String sender_user_name;
    public String group_id;
    public String message;
    public String image_url;
    public long messageTime;

    public Notification(String sender_user_id, String sender_user_name, String group_id, String message, String image_url) {
        this.sender_user_id = sender_user_id;
        this.group_id = group_id;
        this.message = message;
        this.image_url = image_url;
        this.sender_user_name = sender_user_name;

        Date date = new Date();
        messageTime = date.getTime();
    }
}
