/*
 * Wraps a PregnancyHistory so it can be passed through an Android Parcel using the Parceler
 * runtime's IdentityCollection. writeToParcel and CREATOR each start a fresh identity collection
 * and delegate to the static write and read, which other wrappers can also call with a shared
 * collection. write emits an identity int followed by fourteen fields. read consumes them in the
 * same order and with the same types, so the two field lists must be changed together.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PregnancyHistory$$Parcelable
    implements Parcelable, ParcelWrapper<PregnancyHistory>
{

  private PregnancyHistory pregnancyHistory;

  public PregnancyHistory$$Parcelable(PregnancyHistory pregnancyHistory$$2) {
    pregnancyHistory = pregnancyHistory$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(pregnancyHistory, parcel$$0, flags, new org.parceler.IdentityCollection());
  }

  public static void write(PregnancyHistory pregnancyHistory, Parcel parcel, int flags, IdentityCollection identity) {
    // If this instance was already written through the same collection, only its key is written,
    // so a second reference becomes a back-reference rather than a duplicate copy.
    int identityHash = identity.getKey(pregnancyHistory);
    if (identityHash != -1) {
      parcel.writeInt(identityHash);
      return;
    }
    parcel.writeInt(identity.put(pregnancyHistory));
    // This field order is the wire format: string, int, string, string, long, int, int, string,
    // string, string, double, long, string, long, and read must follow it exactly.
    parcel.writeString(pregnancyHistory.other);
    parcel.writeInt(pregnancyHistory.pregnancy_num);
    parcel.writeString(pregnancyHistory.mode_of_delivery);
    parcel.writeString(pregnancyHistory.mode_of_conception);
    parcel.writeLong(pregnancyHistory.happened_at);
    parcel.writeInt(pregnancyHistory.gestation_age);
    parcel.writeInt(pregnancyHistory.age_of_the_baby);
    parcel.writeString(pregnancyHistory.known_causes);
    parcel.writeString(pregnancyHistory.outcome);
    parcel.writeString(pregnancyHistory.key);
    parcel.writeDouble(pregnancyHistory.weight_of_the_baby);
    // These last three fields are not declared in PregnancyHistory itself, so they come from its
    // superclass.
    parcel.writeLong(pregnancyHistory.edited_by_id);
    parcel.writeString(pregnancyHistory.edited_by_name);
    parcel.writeLong(pregnancyHistory.date_modified);
  }

  @Override
  public PregnancyHistory getParcel() {
    return pregnancyHistory;
  }

  public static final Parcelable.Creator<PregnancyHistory$$Parcelable> CREATOR = new Creator<PregnancyHistory$$Parcelable>() {

    @Override
    public PregnancyHistory$$Parcelable createFromParcel(Parcel parcel$$3) {
      return new PregnancyHistory$$Parcelable(read(parcel$$3, new org.parceler.IdentityCollection()));
    }

    @Override
    public PregnancyHistory$$Parcelable[] newArray(int size) {
      return new PregnancyHistory$$Parcelable[size];
    }
  };

  public static PregnancyHistory read(Parcel parcel$$4, IdentityCollection identity) {
    PregnancyHistory pregnancyHistory$$0;
    // The first int is the identity key; a key already in the collection returns the same
    // instance, which preserves shared references made by write.
    int identityKey = parcel$$4.readInt();
    if (identity.containsKey(identityKey)) {
      // A key that is reserved but not yet filled belongs to an object still being built further
      // up the call stack, so the read throws instead of looping.
      if (identity.isReserved(identityKey)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (PregnancyHistory) identity.get(identityKey);
    }
    // The empty instance is registered before its fields are read, so any nested read that refers
    // back to it gets this instance.
    int key = identity.reserve();
    pregnancyHistory$$0 = new PregnancyHistory();
    identity.put(key, pregnancyHistory$$0);
    pregnancyHistory$$0.other = parcel$$4.readString();
    pregnancyHistory$$0.pregnancy_num = parcel$$4.readInt();
    pregnancyHistory$$0.mode_of_delivery = parcel$$4.readString();
    pregnancyHistory$$0.mode_of_conception = parcel$$4.readString();
    pregnancyHistory$$0.happened_at = parcel$$4.readLong();
    pregnancyHistory$$0.gestation_age = parcel$$4.readInt();
    pregnancyHistory$$0.age_of_the_baby = parcel$$4.readInt();
    pregnancyHistory$$0.known_causes = parcel$$4.readString();
    pregnancyHistory$$0.outcome = parcel$$4.readString();
    pregnancyHistory$$0.key = parcel$$4.readString();
    pregnancyHistory$$0.weight_of_the_baby = parcel$$4.readDouble();
    pregnancyHistory$$0.edited_by_id = parcel$$4.readLong();
    pregnancyHistory$$0.edited_by_name = parcel$$4.readString();
    pregnancyHistory$$0.date_modified = parcel$$4.readLong();
    // The instance is stored under the key read from the stream, so later back-references to that
    // key resolve to it.
    identity.put(identityKey, pregnancyHistory$$0);
    return pregnancyHistory$$0;
  }
}
