/*
 * A chat list entry for a shared file, recording the sender's name and ID and the file's URL and
 * name. The four-argument constructor stamps messageTime with the current time, and
 * getListItemType reports ChatListItem.Other. The empty constructor leaves every field at its
 * default, and id is never set here.
 */
package com.quaretro.models;

import java.util.Date;

public class OtherFile extends ChatMessage implements ChatListItem {
    public long messageTime;
    public String messageUser;
    public String id;
    public String fileUrl;
    public long messageUserId;
    public String fileName;

    public OtherFile(String messageUser, String fileUrl, long messageUserId, String fileName) {
        this.messageUser = messageUser;
        this.fileUrl = fileUrl;
        this.messageUserId = messageUserId;

        Date date = new Date();
        this.messageTime = date.getTime();
        this.fileName = fileName;
    }

    @Override
    public long getListItemType() {
        return ChatListItem.Other;
    }

    public OtherFile() {
    }
}
