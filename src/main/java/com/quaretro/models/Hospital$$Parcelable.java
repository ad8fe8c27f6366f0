/*
 * Wraps a Hospital so Android can pass it through a Parcel. writeToParcel and the CREATOR each
 * start a fresh IdentityCollection. The static write and read methods then stream an integer
 * identity key followed by the four fields in one fixed order, so an instance already seen in the
 * same pass is written as its key alone.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Hospital$$Parcelable
  implements Parcelable, ParcelWrapper<Hospital>
{
  public static final Parcelable.Creator<Hospital$$Parcelable> CREATOR = new Parcelable.Creator<Hospital$$Parcelable>()
  {
    public Hospital$$Parcelable createFromParcel(Parcel parcel)
    {
      return new Hospital$$Parcelable(Hospital$$Parcelable.read(parcel, new IdentityCollection()));
    }
    
    public Hospital$$Parcelable[] newArray(int size)
    {
      return new Hospital$$Parcelable[size];
    }
  };
  private Hospital hospital$$0;
  
  public Hospital$$Parcelable(Hospital hospital)
  {
    this.hospital$$0 = hospital;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public Hospital getParcel()
  {
    return this.hospital$$0;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    write(this.hospital$$0, parcel, flags, new IdentityCollection());
  }
  
  public static void write(Hospital hospital, Parcel parcel, int flags, IdentityCollection collection)
  {
    int key = collection.getKey(hospital);
    // Any key other than -1 marks an instance already written in this pass, so only the key goes
    // out and read hands back that earlier object.
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      parcel.writeInt(collection.put(hospital));
      parcel.writeString(hospital.name);
      parcel.writeLong(hospital.hospital_id);
      parcel.writeString(hospital.refer_code);
      parcel.writeString(hospital.short_code);
    }
  }
  
  public static Hospital read(Parcel parcel, IdentityCollection collection)
  {
    int identity = parcel.readInt();
    // A known identity whose slot is still reserved belongs to an object that is not yet built, so
    // reading stops with this exception instead of returning a half-filled Hospital.
    if (collection.containsKey(identity))
    {
      if (collection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Hospital) collection.get(identity);
    }
    // The new object takes a reserved slot before its fields are read, and is stored under the
    // parcel's identity afterwards so that later keys resolve to it.
    int reserved = collection.reserve();
    Hospital hospital = new Hospital();
    collection.put(reserved, hospital);
    // Reads must follow the order used in write exactly; moving a line in only one method shifts
    // every later value into the wrong field.
    hospital.name = parcel.readString();
    hospital.hospital_id = parcel.readLong();
    hospital.refer_code = parcel.readString();
    hospital.short_code = parcel.readString();
    collection.put(identity, hospital);
    return hospital;
  }
}
