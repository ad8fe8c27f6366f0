/*
 * Wraps a Condition so it can pass through an Android Parcel, with Parceler's IdentityCollection
 * tracking objects already handled. write nests ConditionType$$Parcelable.write for conditionType
 * and passes the same identity map. As a result, a ConditionType shared by several conditions is
 * written once and read back as one instance. read must mirror write's order: conditionType,
 * cycle_length, last_period_date, condition_id, updated_period_date.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Condition$$Parcelable
    implements Parcelable, ParcelWrapper<com.quaretro.models.Condition> {

  private com.quaretro.models.Condition condition$$0;

  public Condition$$Parcelable(com.quaretro.models.Condition condition$$2) {
    condition$$0 = condition$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$2, int flags) {
    write(condition$$0, parcel$$2, flags, new IdentityCollection());
  }

  public static void write(com.quaretro.models.Condition condition$$1, Parcel parcel$$3, int flags$$1, IdentityCollection identityMap$$1) {
    // getKey returns -1 for a Condition not yet written in this parcel; any other value means that
    // only its key is stored.
    int identity$$1 = identityMap$$1.getKey(condition$$1);
    if (identity$$1 != -1) {
      parcel$$3.writeInt(identity$$1);
    } else {
      // put returns the new key, which is written first so that read can recognise later
      // references to the same object.
      parcel$$3.writeInt(identityMap$$1.put(condition$$1));
      // Passes the shared identity map rather than a fresh one, so identity is kept across the
      // nested object.
      ConditionType$$Parcelable.write(condition$$1.conditionType, parcel$$3, flags$$1, identityMap$$1);
      parcel$$3.writeInt(condition$$1.cycle_length);
      parcel$$3.writeString(condition$$1.last_period_date);
      parcel$$3.writeInt(condition$$1.condition_id);
      parcel$$3.writeString(condition$$1.updated_period_date);
    }
  }

  @Override
  public com.quaretro.models.Condition getParcel() {
    return condition$$0;
  }

  public static com.quaretro.models.Condition read(Parcel parcel$$4, IdentityCollection identityMap$$2) {
    int identity$$2 = parcel$$4.readInt();
    if (identityMap$$2.containsKey(identity$$2)) {
      // A reserved key means this object is still being built further up the call chain, so
      // returning it would hand back a half-read instance.
      if (identityMap$$2.isReserved(identity$$2)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.quaretro.models.Condition) identityMap$$2.get(identity$$2);
    }
    int reservation$$1 = identityMap$$2.reserve();
    com.quaretro.models.Condition condition$$3 = new com.quaretro.models.Condition();
    // Registers the empty object under a reservation before the nested ConditionType read, so that
    // read sees this object as in progress.
    identityMap$$2.put(reservation$$1, condition$$3);
    condition$$3.conditionType = ConditionType$$Parcelable.read(parcel$$4, identityMap$$2);
    condition$$3.cycle_length = parcel$$4.readInt();
    condition$$3.last_period_date = parcel$$4.readString();
    condition$$3.condition_id = parcel$$4.readInt();
    condition$$3.updated_period_date = parcel$$4.readString();
    // Binds the parcel's key to the built object, so later references to that key return it.
    identityMap$$2.put(identity$$2, condition$$3);
    return condition$$3;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Condition$$Parcelable> CREATOR = new Creator<Condition$$Parcelable>() {

    @Override
    public Condition$$Parcelable createFromParcel(Parcel parcel$$1) {
      return new Condition$$Parcelable(read(parcel$$1, new IdentityCollection()));
    }

    @Override
    public Condition$$Parcelable[] newArray(int size) {
      return new Condition$$Parcelable[size];
    }
  };
}
