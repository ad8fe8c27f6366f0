/*
 * Writes GeneralTimelineItem to an Android Parcel and reads it back, and wraps one instance so it
 * can be passed as a Parcelable. write puts an identity key before the fields, so an instance
 * already written in the same pass is emitted as just its key. read follows the same field order
 * and uses those keys to return the instances it has already built. Nested Reports go through
 * Reports$$Parcelable with the same IdentityCollection. writeToParcel and createFromParcel each
 * start a fresh collection, so instances are shared only within one parcel.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class GeneralTimelineItem$$Parcelable
    implements Parcelable, ParcelWrapper<GeneralTimelineItem>
{

  private GeneralTimelineItem generalTimelineItem$$0;

  public GeneralTimelineItem$$Parcelable(GeneralTimelineItem generalTimelineItem$$2) {
    generalTimelineItem$$0 = generalTimelineItem$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(generalTimelineItem$$0, parcel$$0, flags, new org.parceler.IdentityCollection());
  }

  public static void write(GeneralTimelineItem item, Parcel parcel, int flags, IdentityCollection identity) {
    // getKey returns -1 for an object not yet seen in this pass. An object already seen is written
    // as its key alone and no fields follow.
    int identityHash = identity.getKey(item);
    if (identityHash != -1) {
      parcel.writeInt(identityHash);
      return;
    }
    parcel.writeInt(identity.put(item));
    // A size of -1 marks a null list, as in Symptoms$$Parcelable; the reports share the identity
    // collection, so one report met twice comes back as one instance.
    if (item.reports == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(item.reports.size());
      for (Reports reports : item.reports) {
        Reports$$Parcelable.write(reports, parcel, flags, identity);
      }
    }
    // read takes the fields back in this order.
    parcel.writeString(item.key);
    parcel.writeString(item.id);
    parcel.writeString(item.title);
    parcel.writeString(item.about);
    parcel.writeString(item.doc_name);
    parcel.writeString(item.doc_spec);
    parcel.writeString(item.location);
    parcel.writeString(item.time);
    parcel.writeInt(item.event_type);
    // Booleans travel as ints, with 1 for true. read treats any other value as false.
    parcel.writeInt(item.user_defined ? 1 : 0);
    parcel.writeInt(item.is_public ? 1 : 0);
    parcel.writeInt(item.show_date ? 1 : 0);
    parcel.writeLong(item.timestamp);
  }

  @Override
  public GeneralTimelineItem getParcel() {
    return generalTimelineItem$$0;
  }

  public static final Parcelable.Creator<GeneralTimelineItem$$Parcelable> CREATOR = new Creator<GeneralTimelineItem$$Parcelable>() {

    @Override
    public GeneralTimelineItem$$Parcelable createFromParcel(Parcel parcel$$3) {
      // A fresh identity collection means keys from one parcel never match instances from another.
      return new GeneralTimelineItem$$Parcelable(read(parcel$$3, new org.parceler.IdentityCollection()));
    }

    @Override
    public GeneralTimelineItem$$Parcelable[] newArray(int size) {
      return new GeneralTimelineItem$$Parcelable[size];
    }
  };

  public static GeneralTimelineItem read(Parcel parcel$$4, IdentityCollection identity) {
    GeneralTimelineItem item$$0;
    int identityKey = parcel$$4.readInt();
    // A key already present means this item was decoded earlier in the same parcel. If that key is
    // only reserved, the item is still being built, so it is rejected with an exception instead of
    // being returned half-filled.
    if (identity.containsKey(identityKey)) {
      if (identity.isReserved(identityKey)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (GeneralTimelineItem) identity.get(identityKey);
    }
    int key = identity.reserve();
    item$$0 = new GeneralTimelineItem();
    identity.put(key, item$$0);
    int size$$0 = parcel$$4.readInt();
    // A negative size restores a null list. With a size of -1 the loop body never runs, so list$$0
    // is not dereferenced while it is null.
    ArrayList<Reports> list$$0 = size$$0 < 0 ? null : new ArrayList<Reports>(size$$0);
    for (int i$$0 = 0; i$$0 < size$$0; i$$0++) {
      list$$0.add(Reports$$Parcelable.read(parcel$$4, identity));
    }
    item$$0.reports = list$$0;
    item$$0.key = parcel$$4.readString();
    item$$0.id = parcel$$4.readString();
    item$$0.title = parcel$$4.readString();
    item$$0.about = parcel$$4.readString();
    item$$0.doc_name = parcel$$4.readString();
    item$$0.doc_spec = parcel$$4.readString();
    item$$0.location = parcel$$4.readString();
    item$$0.time = parcel$$4.readString();
    item$$0.event_type = parcel$$4.readInt();
    item$$0.user_defined = parcel$$4.readInt() == 1;
    item$$0.is_public = parcel$$4.readInt() == 1;
    item$$0.show_date = parcel$$4.readInt() == 1;
    item$$0.timestamp = parcel$$4.readLong();
    // Stores the finished item under the key read from the parcel, so later references to it in
    // this parcel return this same instance.
    identity.put(identityKey, item$$0);
    return item$$0;
  }
}
