/*
 * Moves a Symptoms object through an Android Parcel using the Parceler runtime. writeToParcel and
 * CREATOR each start a fresh IdentityCollection and delegate to the static write and read. The
 * Symptom list is written as a count followed by each element through Symptom$$Parcelable, which
 * shares the same collection so that repeated Symptom instances become back-references.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Symptoms$$Parcelable
    implements Parcelable, ParcelWrapper<Symptoms>
{

  private Symptoms symptoms;

  public Symptoms$$Parcelable(Symptoms symptoms$$2) {
    symptoms = symptoms$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(symptoms, parcel$$0, flags, new org.parceler.IdentityCollection());
  }

  public static void write(Symptoms symptoms, Parcel parcel, int flags, IdentityCollection identity) {
    int identityHash = identity.getKey(symptoms);
    if (identityHash != -1) {
      parcel.writeInt(identityHash);
      return;
    }
    parcel.writeInt(identity.put(symptoms));
    // A null list is written as size -1 so that read restores null rather than an empty list; an
    // empty list writes 0 and comes back empty.
    if (symptoms.symptoms == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(symptoms.symptoms.size());
      for (Symptom symptom : symptoms.symptoms) {
        Symptom$$Parcelable.write(symptom, parcel, flags, identity);
      }
    }
    parcel.writeString(symptoms.category);
  }

  @Override
  public Symptoms getParcel() {
    return symptoms;
  }

  public static final Parcelable.Creator<Symptoms$$Parcelable> CREATOR = new Creator<Symptoms$$Parcelable>() {

    @Override
    public Symptoms$$Parcelable createFromParcel(Parcel parcel$$3) {
      return new Symptoms$$Parcelable(read(parcel$$3, new org.parceler.IdentityCollection()));
    }

    @Override
    public Symptoms$$Parcelable[] newArray(int size) {
      return new Symptoms$$Parcelable[size];
    }
  };

  public static Symptoms read(Parcel parcel$$4, IdentityCollection identity) {
    Symptoms symptoms$$0;
    int identityKey = parcel$$4.readInt();
    if (identity.containsKey(identityKey)) {
      if (identity.isReserved(identityKey)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Symptoms) identity.get(identityKey);
    }
    // The instance is reserved and registered before the list is read, so nested Symptom reads see
    // it under construction and cannot silently rebuild it.
    int key = identity.reserve();
    symptoms$$0 = new Symptoms();
    identity.put(key, symptoms$$0);
    int size$$0 = parcel$$4.readInt();
    // A negative size gives a null list, and then the loop body never runs, so the null list is
    // never dereferenced; a size of 3 reads three Symptom records in order.
    ArrayList<Symptom> list$$0 = size$$0 < 0 ? null : new ArrayList<Symptom>(size$$0);
    for (int i$$0 = 0; i$$0 < size$$0; i$$0++) {
      list$$0.add(Symptom$$Parcelable.read(parcel$$4, identity));
    }
    symptoms$$0.symptoms = list$$0;
    // category is read after the list, matching write, which puts it last.
    symptoms$$0.category = parcel$$4.readString();
    identity.put(identityKey, symptoms$$0);
    return symptoms$$0;
  }
}
