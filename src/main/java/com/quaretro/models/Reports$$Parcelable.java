/*
 * Lets a Reports travel inside an Android Parcel. write puts an identity key and then the eight
 * fields, and read rebuilds the object from them in the same order. Both sides keep an
 * IdentityCollection, so an instance met again within one parcel goes out as its key alone and
 * comes back as that same object, not a copy. writeToParcel and the CREATOR each start a fresh
 * collection, so this sharing spans one parcel only.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Reports$$Parcelable
    implements Parcelable, ParcelWrapper<Reports>
{

  private Reports reports$$0;

  public Reports$$Parcelable(Reports reports$$2) {
    reports$$0 = reports$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(reports$$0, parcel$$0, flags, new org.parceler.IdentityCollection());
  }

  public static void write(Reports reports, Parcel parcel, int flags, IdentityCollection identity) {
    // getKey gives -1 for an instance not yet seen in this parcel. Any other value means the
    // fields are already written, so only the key is sent.
    int identityHash = identity.getKey(reports);
    if (identityHash != -1) {
      parcel.writeInt(identityHash);
      return;
    }
    // put registers the instance and returns its new key, which is written ahead of the fields so
    // read can match it.
    parcel.writeInt(identity.put(reports));
    // read takes the fields back in this order.
    parcel.writeString(reports.key);
    parcel.writeString(reports.fileName);
    parcel.writeString(reports.fileUrl);
    parcel.writeString(reports.imageUrl);
    parcel.writeLong(reports.timestamp);
    parcel.writeString(reports.source);
    parcel.writeString(reports.document_type);
    parcel.writeLong(reports.messageUserId);
  }

  @Override
  public Reports getParcel() {
    return reports$$0;
  }

  public static final Parcelable.Creator<Reports$$Parcelable> CREATOR = new Creator<Reports$$Parcelable>() {

    @Override
    public Reports$$Parcelable createFromParcel(Parcel parcel$$3) {
      return new Reports$$Parcelable(read(parcel$$3, new org.parceler.IdentityCollection()));
    }

    @Override
    public Reports$$Parcelable[] newArray(int size) {
      return new Reports$$Parcelable[size];
    }
  };

  public static Reports read(Parcel parcel$$4, IdentityCollection identity) {
    Reports reports$$1;
    int identityKey = parcel$$4.readInt();
    // A known key is either a finished object, returned as it is, or a slot reserved but still
    // being filled, which means the object is referred to while it is still being built.
    if (identity.containsKey(identityKey)) {
      if (identity.isReserved(identityKey)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Reports) identity.get(identityKey);
    }
    // The slot is reserved and the empty object placed in it before any field is read, so a nested
    // reference to this key finds the object rather than the reserved mark.
    int key = identity.reserve();
    reports$$1 = new Reports();
    identity.put(key, reports$$1);
    reports$$1.key = parcel$$4.readString();
    reports$$1.fileName = parcel$$4.readString();
    reports$$1.fileUrl = parcel$$4.readString();
    reports$$1.imageUrl = parcel$$4.readString();
    reports$$1.timestamp = parcel$$4.readLong();
    reports$$1.source = parcel$$4.readString();
    reports$$1.document_type = parcel$$4.readString();
    reports$$1.messageUserId = parcel$$4.readLong();
    // Also stored under the key the writer sent, which is what later references in the same parcel
    // carry.
    identity.put(identityKey, reports$$1);
    return reports$$1;
  }
}
