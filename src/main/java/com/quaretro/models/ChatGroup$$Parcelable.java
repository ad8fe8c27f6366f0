/*
 * Wraps a ChatGroup so it can pass through an Android Parcel, using Parceler's IdentityCollection
 * to keep object identity. writeToParcel and CREATOR each start a fresh IdentityCollection and
 * then call the static write or read. Other wrappers can call those static methods with a shared
 * map. write and read must handle the fields in the same order (hospital_id, chat_id,
 * hospital_name), or the values land in the wrong fields.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ChatGroup$$Parcelable
    implements Parcelable, ParcelWrapper<com.quaretro.models.ChatGroup> {

  private com.quaretro.models.ChatGroup chatGroup$$0;

  public ChatGroup$$Parcelable(com.quaretro.models.ChatGroup chatGroup$$2) {
    chatGroup$$0 = chatGroup$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$2, int flags) {
    write(chatGroup$$0, parcel$$2, flags, new IdentityCollection());
  }

  public static void write(com.quaretro.models.ChatGroup chatGroup$$1, Parcel parcel$$3, int flags$$1, IdentityCollection identityMap$$1) {
    // getKey returns -1 for an object not yet written in this parcel.
    int identity$$1 = identityMap$$1.getKey(chatGroup$$1);
    // An object already written in this parcel is stored as just its identity key, so a second
    // reference is not written twice.
    if (identity$$1 != -1) {
      parcel$$3.writeInt(identity$$1);
    } else {
      // put registers the object and returns its new key, which is written ahead of the fields so
      // that read can match later references to it.
      parcel$$3.writeInt(identityMap$$1.put(chatGroup$$1));
      parcel$$3.writeLong(chatGroup$$1.hospital_id);
      parcel$$3.writeString(chatGroup$$1.chat_id);
      parcel$$3.writeString(chatGroup$$1.hospital_name);
    }
  }

  @Override
  public com.quaretro.models.ChatGroup getParcel() {
    return chatGroup$$0;
  }

  public static com.quaretro.models.ChatGroup read(Parcel parcel$$4, IdentityCollection identityMap$$2) {
    int identity$$2 = parcel$$4.readInt();
    // A key seen before returns the instance already built. If that key is still only reserved,
    // the object is mid-construction and cannot be returned whole.
    if (identityMap$$2.containsKey(identity$$2)) {
      if (identityMap$$2.isReserved(identity$$2)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.quaretro.models.ChatGroup) identityMap$$2.get(identity$$2);
    }
    // Reserving a slot and storing the empty object before reading fields marks it as in progress
    // while its fields are filled.
    int reservation$$1 = identityMap$$2.reserve();
    com.quaretro.models.ChatGroup chatGroup$$3 = new com.quaretro.models.ChatGroup();
    identityMap$$2.put(reservation$$1, chatGroup$$3);
    chatGroup$$3.hospital_id = parcel$$4.readLong();
    chatGroup$$3.chat_id = parcel$$4.readString();
    chatGroup$$3.hospital_name = parcel$$4.readString();
    // Binds the key read from the parcel to the finished object, so later references to that key
    // resolve to this same instance.
    identityMap$$2.put(identity$$2, chatGroup$$3);
    return chatGroup$$3;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<ChatGroup$$Parcelable> CREATOR = new Parcelable.Creator<ChatGroup$$Parcelable>() {

    @Override
    public ChatGroup$$Parcelable createFromParcel(Parcel parcel$$1) {
      return new ChatGroup$$Parcelable(read(parcel$$1, new IdentityCollection()));
    }

    @Override
    public ChatGroup$$Parcelable[] newArray(int size) {
      return new ChatGroup$$Parcelable[size];
    }
  };
}
