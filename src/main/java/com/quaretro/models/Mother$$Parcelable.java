/*
 * Converts a Mother to and from a Parcel, including its nullable Boolean flags and its list of
 * ChatGroup objects. writeToParcel and createFromParcel each begin a new IdentityCollection. The
 * static write and read methods then walk the fields in one fixed order, and nested ChatGroup
 * entries go through ChatGroup$$Parcelable with the same collection, so an instance met twice in
 * one pass is written once and read back as a single object.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Mother$$Parcelable
  implements Parcelable, ParcelWrapper<Mother>
{
  public static final Parcelable.Creator<Mother$$Parcelable> CREATOR = new Parcelable.Creator<Mother$$Parcelable>()
  {
    public Mother$$Parcelable createFromParcel(Parcel parcel)
    {
      return new Mother$$Parcelable(Mother$$Parcelable.read(parcel, new IdentityCollection()));
    }
    
    public Mother$$Parcelable[] newArray(int size)
    {
      return new Mother$$Parcelable[size];
    }
  };
  private Mother mother$$0;
  
  public Mother$$Parcelable(Mother mother)
  {
    this.mother$$0 = mother;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public Mother getParcel()
  {
    return this.mother$$0;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    write(this.mother$$0, parcel, flags, new IdentityCollection());
  }
  
  public static void write(Mother mother, Parcel parcel, int flags, IdentityCollection collection)
  {
    int key = collection.getKey(mother);
    // -1 means this Mother has not been written yet; any other key points to an earlier copy in
    // this pass, so only the key is written.
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      // put assigns the key that read later receives as this object's identity.
      parcel.writeInt(collection.put(mother));
      parcel.writeString(mother.patient_chat_id);
      parcel.writeLong(mother.due_date);
      parcel.writeLong(mother.connection_updated_at);
      parcel.writeLong(mother.connection_state);
      parcel.writeLong(mother.hospital_id);
      // nullable Booleans are prefixed with -1 (null) or 1 (present)
      if (mother.booking_state == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        // Example: false is written as 1 then 0, true as 1 then 1, and null as a single -1 with no
        // value after it.
        parcel.writeInt(1);
        parcel.writeInt(mother.booking_state.booleanValue() ? 1 : 0);
      }
      if (mother.risk_state == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(1);
        parcel.writeInt(mother.risk_state.booleanValue() ? 1 : 0);
      }
      // A null list is written as -1 and an empty one as a size of 0, so read can restore either
      // null or an empty ArrayList.
      if (mother.chat_groups == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(mother.chat_groups.size());
        for (ChatGroup group : mother.chat_groups) {
          // Passing the shared collection means a group listed twice in this pass is written in
          // full only once and comes back as one instance.
          ChatGroup$$Parcelable.write(group, parcel, flags, collection);
        }
      }
      parcel.writeLong(mother.doctor_id);
      parcel.writeInt(mother.current_week);
      parcel.writeLong(mother.user_id);
      parcel.writeString(mother.hospital_patient_id);
      // The primitive boolean has no null case, so it takes a single int: 1 for true, 0 for false.
      parcel.writeInt(mother.has_careteam_chat ? 1 : 0);
      parcel.writeString(mother.name);
      parcel.writeString(mother.alias);
      parcel.writeString(mother.last_period_date);
      parcel.writeInt(mother.day);
      parcel.writeString(mother.profile_pic_url);
      parcel.writeString(mother.email);
      parcel.writeInt(mother.doctor_accept_status);
      parcel.writeInt(mother.status);
    }
  }
  
  public static Mother read(Parcel parcel, IdentityCollection collection)
  {
    int identity = parcel.readInt();
    // A known identity returns the earlier instance; if that slot is still only reserved, the
    // object is mid-construction and reading aborts with a ParcelerRuntimeException.
    if (collection.containsKey(identity))
    {
      if (collection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Mother) collection.get(identity);
    }
    int reserved = collection.reserve();
    Mother mother = new Mother();
    collection.put(reserved, mother);
    mother.patient_chat_id = parcel.readString();
    mother.due_date = parcel.readLong();
    mother.connection_updated_at = parcel.readLong();
    mother.connection_state = parcel.readLong();
    mother.hospital_id = parcel.readLong();
    // The first readInt is evaluated first. A negative marker yields null without a second read;
    // otherwise the next int gives the value, matching the one- or two-int layout from write.
    mother.booking_state = parcel.readInt() < 0 ? null : Boolean.valueOf(parcel.readInt() == 1);
    mother.risk_state = parcel.readInt() < 0 ? null : Boolean.valueOf(parcel.readInt() == 1);
    // groupCount is -1 for a null list. Only a count of zero or more builds a list, which is sized
    // to that count up front.
    int groupCount = parcel.readInt();
    ArrayList<ChatGroup> groups = null;
    if (groupCount >= 0)
    {
      groups = new ArrayList<>(groupCount);
      for (int index = 0; index < groupCount; index++) {
        groups.add(ChatGroup$$Parcelable.read(parcel, collection));
      }
    }
    mother.chat_groups = groups;
    // The remaining reads follow write's order one for one; a change to either method must be
    // mirrored in the other or every later value lands in the wrong field.
    mother.doctor_id = parcel.readLong();
    mother.current_week = parcel.readInt();
    mother.user_id = parcel.readLong();
    mother.hospital_patient_id = parcel.readString();
    mother.has_careteam_chat = parcel.readInt() == 1;
    mother.name = parcel.readString();
    mother.alias = parcel.readString();
    mother.last_period_date = parcel.readString();
    mother.day = parcel.readInt();
    mother.profile_pic_url = parcel.readString();
    mother.email = parcel.readString();
    mother.doctor_accept_status = parcel.readInt();
    mother.status = parcel.readInt();
    // Storing the object under the identity from the parcel lets later keys in this stream resolve
    // to it.
    collection.put(identity, mother);
    return mother;
  }
}
