/*
 * Lets a Symptom travel inside an Android Parcel through Parceler's identity scheme. The writer
 * sends an identity key, then the symptom name and the present flag, and the reader reads them
 * back in that order. A Symptom already written in the same parcel is sent as its key alone and
 * read back as the same instance.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Symptom$$Parcelable
    implements Parcelable, ParcelWrapper<Symptom>
{

  private Symptom symptom$$0;

  public Symptom$$Parcelable(Symptom symptom$$2) {
    symptom$$0 = symptom$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(symptom$$0, parcel$$0, flags, new org.parceler.IdentityCollection());
  }

  public static void write(Symptom symptom, Parcel parcel, int flags, IdentityCollection identity) {
    // -1 means this Symptom has not been written to this parcel yet; any other key is written
    // alone, without the fields.
    int identityHash = identity.getKey(symptom);
    if (identityHash != -1) {
      parcel.writeInt(identityHash);
      return;
    }
    parcel.writeInt(identity.put(symptom));
    // read takes the fields back in this order.
    parcel.writeString(symptom.symptom);
    // The flag goes out as an int, 1 for true and 0 for false. On reading, only 1 counts as true,
    // so any other number becomes false.
    parcel.writeInt(symptom.present ? 1 : 0);
  }

  @Override
  public Symptom getParcel() {
    return symptom$$0;
  }

  public static final Parcelable.Creator<Symptom$$Parcelable> CREATOR = new Creator<Symptom$$Parcelable>() {

    @Override
    public Symptom$$Parcelable createFromParcel(Parcel parcel$$3) {
      return new Symptom$$Parcelable(read(parcel$$3, new org.parceler.IdentityCollection()));
    }

    @Override
    public Symptom$$Parcelable[] newArray(int size) {
      return new Symptom$$Parcelable[size];
    }
  };

  public static Symptom read(Parcel parcel$$4, IdentityCollection identity) {
    Symptom symptom$$1;
    int identityKey = parcel$$4.readInt();
    // A reserved but unfilled key means the object refers back to itself during reading, which
    // cannot be resolved.
    if (identity.containsKey(identityKey)) {
      if (identity.isReserved(identityKey)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Symptom) identity.get(identityKey);
    }
    // Reserving before reading the fields lets a nested reference find this object by key.
    int key = identity.reserve();
    symptom$$1 = new Symptom();
    identity.put(key, symptom$$1);
    symptom$$1.symptom = parcel$$4.readString();
    symptom$$1.present = parcel$$4.readInt() == 1;
    identity.put(identityKey, symptom$$1);
    return symptom$$1;
  }
}
