/*
 * Chat group record with a chat id and hospital details; the Parcel annotation pairs it with
 * ChatGroup$$Parcelable.
 */
package com.quaretro.models;

import org.parceler.Parcel;

@Parcel()
public class ChatGroup {
    public String chat_id;
    public long hospital_id;
    public String hospital_name;
}
