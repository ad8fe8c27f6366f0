/*
 * Wraps a ConditionType so it can pass through an Android Parcel, with Parceler's
 * IdentityCollection keeping one instance per identity key. writeToParcel and CREATOR start fresh
 * maps. Condition$$Parcelable calls the static write and read directly with its own shared map, so
 * this type nests inside a Condition. Fields go out and come back in the same order: name, then
 * condition_id.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ConditionType$$Parcelable
    implements Parcelable, ParcelWrapper<com.quaretro.models.ConditionType> {

  private com.quaretro.models.ConditionType conditionType$$0;

  public ConditionType$$Parcelable(com.quaretro.models.ConditionType conditionType$$2) {
    conditionType$$0 = conditionType$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$2, int flags) {
    write(conditionType$$0, parcel$$2, flags, new IdentityCollection());
  }

  public static void write(com.quaretro.models.ConditionType conditionType$$1, Parcel parcel$$3, int flags$$1, IdentityCollection identityMap$$1) {
    // getKey returns -1 for an object not yet written in this parcel; any other key is written
    // alone, in place of the fields.
    int identity$$1 = identityMap$$1.getKey(conditionType$$1);
    if (identity$$1 != -1) {
      parcel$$3.writeInt(identity$$1);
    } else {
      // put returns the new key, which is written before the fields so that read can register the
      // same key.
      parcel$$3.writeInt(identityMap$$1.put(conditionType$$1));
      parcel$$3.writeString(conditionType$$1.name);
      parcel$$3.writeInt(conditionType$$1.condition_id);
    }
  }

  @Override
  public com.quaretro.models.ConditionType getParcel() {
    return conditionType$$0;
  }

  public static com.quaretro.models.ConditionType read(Parcel parcel$$4, IdentityCollection identityMap$$2) {
    int identity$$2 = parcel$$4.readInt();
    if (identityMap$$2.containsKey(identity$$2)) {
      // A key that is only reserved belongs to an object whose fields are still being read, so it
      // cannot be returned.
      if (identityMap$$2.isReserved(identity$$2)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.quaretro.models.ConditionType) identityMap$$2.get(identity$$2);
    }
    int reservation$$1 = identityMap$$2.reserve();
    // The constructor sets condition_id 1 and name Pregnancy; the two reads below overwrite both
    // with the parcel's values.
    com.quaretro.models.ConditionType conditionType$$3 = new com.quaretro.models.ConditionType();
    identityMap$$2.put(reservation$$1, conditionType$$3);
    conditionType$$3.name = parcel$$4.readString();
    conditionType$$3.condition_id = parcel$$4.readInt();
    // Maps the parcel's key to this instance, so a later reference to the same key returns it.
    identityMap$$2.put(identity$$2, conditionType$$3);
    return conditionType$$3;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<ConditionType$$Parcelable> CREATOR = new Parcelable.Creator<ConditionType$$Parcelable>() {

    @Override
    public ConditionType$$Parcelable createFromParcel(Parcel parcel$$1) {
      return new ConditionType$$Parcelable(read(parcel$$1, new IdentityCollection()));
    }

    @Override
    public ConditionType$$Parcelable[] newArray(int size) {
      return new ConditionType$$Parcelable[size];
    }
  };
}
