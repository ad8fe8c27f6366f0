/*
 * Carries a Consultation across an Android Parcel by writing and reading its public fields one at
 * a time. write and read are the two halves of one format, so they must list the fields in the
 * same order and with the same types. writeToParcel calls write, and the CREATOR calls read. Each
 * starts from a fresh IdentityCollection, which tracks the objects met within one top-level write
 * or read so that a repeated instance is sent as a key only.
 */
package com.fenvedex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Consultation$$Parcelable
    implements Parcelable, ParcelWrapper<com.fenvedex.app.model.Consultation>
{

  private com.fenvedex.app.model.Consultation consultation$$0;
  public static final Parcelable.Creator<Consultation$$Parcelable> CREATOR = new Creator<Consultation$$Parcelable>() {


    @Override
    public Consultation$$Parcelable createFromParcel(android.os.Parcel parcel) {
      return new Consultation$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public Consultation$$Parcelable[] newArray(int size) {
      return new Consultation$$Parcelable[size];
    }

  };

  public Consultation$$Parcelable(com.fenvedex.app.model.Consultation consultation$$2) {
    consultation$$0 = consultation$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel, int flags) {
    write(consultation$$0, parcel, flags, new IdentityCollection());
  }

  public static void write(com.fenvedex.app.model.Consultation consultation, android.os.Parcel parcel, int flags, IdentityCollection identityMap) {
    // An instance already met in this write gets only its int key, so its fields appear in the
    // stream once; a new instance is registered and its key is written before its fields.
    int identity = identityMap.getKey(consultation);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityMap.put(consultation));
      parcel.writeLong(consultation.duration);
      parcel.writeLong(consultation.doctor_id);
      parcel.writeLong(consultation.user_id);
      parcel.writeString(consultation.user_name);
      parcel.writeString(consultation.query);
      parcel.writeString(consultation.id);
      parcel.writeLong(consultation.slot);
      parcel.writeString(consultation.doctor_name);
      parcel.writeLong(consultation.timestamp);
      parcel.writeInt(consultation.status);
    }
  }

  @Override
  public com.fenvedex.app.model.Consultation getParcel() {
    return consultation$$0;
  }

  public static com.fenvedex.app.model.Consultation read(android.os.Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    if (identityMap.containsKey(identity)) {
      // A key that is reserved but not yet filled belongs to an object still being built further
      // up the read, so returning it would hand back a half-read instance.
      if (identityMap.isReserved(identity))
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      return ((com.fenvedex.app.model.Consultation) identityMap.get(identity));
    } else {
      // The object is placed under a reserved key before its fields are read, then stored under
      // the key taken from the stream, so later references to that key return this same instance.
      int key = identityMap.reserve();
      com.fenvedex.app.model.Consultation consultation = new com.fenvedex.app.model.Consultation();
      identityMap.put(key, consultation);
      // Fields come back in exactly the order write emits them: duration, doctor_id, user_id,
      // user_name, query, id, slot, doctor_name, timestamp, status.
      consultation.duration = parcel.readLong();
      consultation.doctor_id = parcel.readLong();
      consultation.user_id = parcel.readLong();
      consultation.user_name = parcel.readString();
      consultation.query = parcel.readString();
      consultation.id = parcel.readString();
      consultation.slot = parcel.readLong();
      consultation.doctor_name = parcel.readString();
      consultation.timestamp = parcel.readLong();
      consultation.status = parcel.readInt();
      identityMap.put(identity, consultation);
      return consultation;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
