/*
 * Moves a NotificationState through an Android Parcel. Each writeToParcel or createFromParcel call
 * creates a fresh IdentityCollection and passes it to write or read. Those two methods emit and
 * consume the same sequence: an identity key, then each field in a fixed order. The
 * received_status map is encoded as a count followed by its entries, and created_at is stored as a
 * serialized Date.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.parceler.IdentityCollection;
import org.parceler.MapsUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class NotificationState$$Parcelable
  implements Parcelable, ParcelWrapper<NotificationState>
{
  public static final Parcelable.Creator<NotificationState$$Parcelable> CREATOR = new Parcelable.Creator<NotificationState$$Parcelable>()
  {
    public NotificationState$$Parcelable createFromParcel(Parcel parcel)
    {
      return new NotificationState$$Parcelable(NotificationState$$Parcelable.read(parcel, new IdentityCollection()));
    }
    
    public NotificationState$$Parcelable[] newArray(int size)
    {
      return new NotificationState$$Parcelable[size];
    }
  };
  private NotificationState notificationState$$0;
  
  public NotificationState$$Parcelable(NotificationState notificationState)
  {
    this.notificationState$$0 = notificationState;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public NotificationState getParcel()
  {
    return this.notificationState$$0;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    write(this.notificationState$$0, parcel, flags, new IdentityCollection());
  }
  
  public static void write(NotificationState state, Parcel parcel, int flags, IdentityCollection collection)
  {
    int key = collection.getKey(state);
    // Only the key is written for an instance already seen in this pass, and read returns that
    // earlier object for it.
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      parcel.writeInt(collection.put(state));
      parcel.writeString(state.action_url);
      // A null map is written as -1 and an empty map as a count of 0, so read gives back null or
      // an empty HashMap to match.
      if (state.received_status == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(state.received_status.size());
        // Entries go out in the map's iteration order, each as a key, a marker and an optional
        // long. Example: {a=5, b=null} becomes 2, a, 1, 5, b, -1.
        for (Map.Entry<String, Long> entry : state.received_status.entrySet())
        {
          parcel.writeString(entry.getKey());
          // null values are written as -1, present ones as 1 followed by the value
          if (entry.getValue() == null)
          {
            parcel.writeInt(-1);
            continue;
          }
          parcel.writeInt(1);
          parcel.writeLong(entry.getValue().longValue());
        }
      }
      parcel.writeString(state.image_url);
      // The Date goes through Java serialization rather than as a long, so read must cast
      // readSerializable back to Date.
      parcel.writeSerializable(state.created_at);
      parcel.writeString(state.postId);
      parcel.writeString(state.body);
      parcel.writeString(state.title);
      parcel.writeLong(state.hospital_id);
      parcel.writeString(state.sender_user_name);
      parcel.writeString(state.chat_id);
      parcel.writeLong(state.doctor_id);
      parcel.writeLong(state.message_time);
      parcel.writeLong(state.user_id);
      parcel.writeString(state.commentId);
      parcel.writeString(state.feed_type);
      parcel.writeString(state.key);
      parcel.writeLong(state.sender_user_id);
    }
  }
  
  public static NotificationState read(Parcel parcel, IdentityCollection collection)
  {
    int identity = parcel.readInt();
    // A known identity returns the earlier instance, and a still-reserved one stops with a
    // ParcelerRuntimeException. Otherwise the new state is registered before its fields are read.
    if (collection.containsKey(identity))
    {
      if (collection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (NotificationState) collection.get(identity);
    }
    int reserved = collection.reserve();
    NotificationState state = new NotificationState();
    collection.put(reserved, state);
    state.action_url = parcel.readString();
    int entryCount = parcel.readInt();
    HashMap<String, Long> statusMap = null;
    if (entryCount >= 0)
    {
      // MapsUtil.initialHashMapCapacity sizes the map for entryCount entries before it is filled.
      statusMap = new HashMap<>(MapsUtil.initialHashMapCapacity(entryCount));
      for (int index = 0; index < entryCount; index++) {
        // Java evaluates put's arguments left to right, so the key string is read before the
        // marker int and the optional long, matching write. A negative marker stores a null value
        // without reading a long.
        statusMap.put(parcel.readString(), parcel.readInt() < 0 ? null : Long.valueOf(parcel.readLong()));
      }
    }
    state.received_status = statusMap;
    state.image_url = parcel.readString();
    state.created_at = (Date) parcel.readSerializable();
    // The remaining reads mirror the writes one for one; adding or moving a field in only one
    // method misaligns every later value.
    state.postId = parcel.readString();
    state.body = parcel.readString();
    state.title = parcel.readString();
    state.hospital_id = parcel.readLong();
    state.sender_user_name = parcel.readString();
    state.chat_id = parcel.readString();
    state.doctor_id = parcel.readLong();
    state.message_time = parcel.readLong();
    state.user_id = parcel.readLong();
    state.commentId = parcel.readString();
    state.feed_type = parcel.readString();
    state.key = parcel.readString();
    state.sender_user_id = parcel.readLong();
    // Recording the object under its parcel identity lets later references in the same stream
    // resolve to it.
    collection.put(identity, state);
    return state;
  }
}
