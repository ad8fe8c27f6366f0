/*
 * Chat message record that is a ChatListItem; getListItemType returns the listItemType field
 * unchanged. The three-argument constructor builds a text message and stamps messageTime with the
 * device clock in milliseconds. The four-argument constructor builds an image message and takes
 * messageTime from the caller. The no-argument constructor leaves every field at its default.
 * created_at carries Firestore's ServerTimestamp annotation, so Firestore fills it with the server
 * time when it is null on write.
 */
package com.quaretro.models;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class ChatMessage implements ChatListItem {
    public String id;
    public String messageText;
    public String messageUser;
    public long messageTime;
    public String imageUrl;
    public long messageUserId;
    /**
     * No constructor sets this, so it stays 0 unless it is assigned; 0 matches none of the
     * ChatListItem codes 1 to 4.
     */
    public long listItemType;

    public String chatId;

    public String fileName;
    public String fileUrl;
    public String notif_text;

    @ServerTimestamp
    public Date created_at;

    public ChatMessage(String messageText, String messageUser, long messageUserId) {
        this.messageText = messageText;
        this.messageUser = messageUser;
        this.messageUserId = messageUserId;

        // Initialize to current time
        messageTime = new Date().getTime();
    }

    /**
     * Leaves every field at its default; Firestore's mapping into objects needs a public
     * no-argument constructor.
     */
    public ChatMessage(){
    }

    public ChatMessage(String messageUser, long messageTime, String imageUrl, long messageUserId) {
        this.messageUser = messageUser;
        this.messageTime = messageTime;
        this.imageUrl = imageUrl;
        this.messageUserId = messageUserId;
    }

    @Override
    public long getListItemType() {
        return listItemType;
    }


    @Override
    public String toString() {
        // Lists the fields in a fixed order for logging; chatId and created_at are left out.
        return "ChatMessage{" +
                "id='" + id + '\'' +
                ", messageText='" + messageText + '\'' +
                ", messageUser='" + messageUser + '\'' +
                ", messageTime=" + messageTime +
                ", imageUrl='" + imageUrl + '\'' +
                ", messageUserId=" + messageUserId +
                ", listItemType=" + listItemType +
                ", fileName='" + fileName + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", notif_text='" + notif_text + '\'' +
                ", timestamp=" + timestamp +
                ", environment='" + environment + '\'' +
                ", key='" + key + '\'' +
                ", source='" + source + '\'' +
                ", sourceKey='" + sourceKey + '\'' +
                ", sourceMessageTime=" + sourceMessageTime +
                ", sourceMessageUserId=" + sourceMessageUserId +
                ", sourceMessageText='" + sourceMessageText + '\'' +
                ", sourceMessageUser='" + sourceMessageUser + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", alarmText='" + alarmText + '\'' +
                ", alarmId='" + alarmId + '\'' +
                '}';
    }

    /**
     * Source and alarm details; toString prints them, but no constructor sets them.
     */
    public long timestamp;
    public String environment;
    public String key;
    public String source;
    public String sourceKey;
    public long sourceMessageTime;
    public long sourceMessageUserId;
    public String sourceMessageText;
    public String sourceMessageUser;
    public String sourceType;
    public String alarmText;
    public String alarmId;


}
