/*
 * Wraps a Consultation so it can pass through an Android Parcel, with Parceler's
 * IdentityCollection so a repeated reference is written as a key and read back as the same
 * instance. writeToParcel and CREATOR each start with a fresh map and then call the static write
 * and read. read must mirror write's field order exactly: duration, doctor_id, user_id, user_name,
 * query, id, slot, doctor_name, timestamp, status.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Consultation$$Parcelable
    implements Parcelable, ParcelWrapper<com.quaretro.models.Consultation> {

  private com.quaretro.models.Consultation consultation$$0;

  public Consultation$$Parcelable(com.quaretro.models.Consultation consultation$$2) {
    consultation$$0 = consultation$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$2, int flags) {
    write(consultation$$0, parcel$$2, flags, new IdentityCollection());
  }

  public static void write(com.quaretro.models.Consultation consultation$$1, Parcel parcel$$3, int flags$$1, IdentityCollection identityMap$$1) {
    // getKey returns -1 for a consultation not yet written in this parcel.
    int identity$$1 = identityMap$$1.getKey(consultation$$1);
    // A known object is written as its key alone; read finds that key in its own map and returns
    // the instance it already built.
    if (identity$$1 != -1) {
      parcel$$3.writeInt(identity$$1);
    } else {
      // put assigns and returns a fresh key; writing it before the fields lets read register the
      // same key.
      parcel$$3.writeInt(identityMap$$1.put(consultation$$1));
      parcel$$3.writeLong(consultation$$1.duration);
      parcel$$3.writeLong(consultation$$1.doctor_id);
      parcel$$3.writeLong(consultation$$1.user_id);
      parcel$$3.writeString(consultation$$1.user_name);
      parcel$$3.writeString(consultation$$1.query);
      parcel$$3.writeString(consultation$$1.id);
      parcel$$3.writeLong(consultation$$1.slot);
      parcel$$3.writeString(consultation$$1.doctor_name);
      parcel$$3.writeLong(consultation$$1.timestamp);
      parcel$$3.writeInt(consultation$$1.status);
    }
  }

  @Override
  public com.quaretro.models.Consultation getParcel() {
    return consultation$$0;
  }

  public static com.quaretro.models.Consultation read(Parcel parcel$$4, IdentityCollection identityMap$$2) {
    int identity$$2 = parcel$$4.readInt();
    if (identityMap$$2.containsKey(identity$$2)) {
      // A reserved key marks an object still being filled in, so returning it would expose an
      // unfinished instance.
      if (identityMap$$2.isReserved(identity$$2)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.quaretro.models.Consultation) identityMap$$2.get(identity$$2);
    }
    // Reserving a slot and storing the new object marks it as in progress before any field is
    // read.
    int reservation$$1 = identityMap$$2.reserve();
    // Uses the no-argument constructor, so timestamp comes from the parcel below rather than from
    // the device clock.
    com.quaretro.models.Consultation consultation$$3 = new com.quaretro.models.Consultation();
    identityMap$$2.put(reservation$$1, consultation$$3);
    consultation$$3.duration = parcel$$4.readLong();
    consultation$$3.doctor_id = parcel$$4.readLong();
    consultation$$3.user_id = parcel$$4.readLong();
    consultation$$3.user_name = parcel$$4.readString();
    consultation$$3.query = parcel$$4.readString();
    consultation$$3.id = parcel$$4.readString();
    consultation$$3.slot = parcel$$4.readLong();
    consultation$$3.doctor_name = parcel$$4.readString();
    // Restores the original creation time rather than stamping a new one.
    consultation$$3.timestamp = parcel$$4.readLong();
    consultation$$3.status = parcel$$4.readInt();
    // Maps the key from the parcel to the finished object for later references.
    identityMap$$2.put(identity$$2, consultation$$3);
    return consultation$$3;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<Consultation$$Parcelable> CREATOR = new Parcelable.Creator<Consultation$$Parcelable>() {

    @Override
    public Consultation$$Parcelable createFromParcel(Parcel parcel$$1) {
      return new Consultation$$Parcelable(read(parcel$$1, new IdentityCollection()));
    }

    @Override
    public Consultation$$Parcelable[] newArray(int size) {
      return new Consultation$$Parcelable[size];
    }
  };
}
