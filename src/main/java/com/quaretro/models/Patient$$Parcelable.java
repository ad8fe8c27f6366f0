/*
 * Serializes a Patient into an Android Parcel and back. Each top-level call creates a new
 * IdentityCollection. write and read then handle an identity key followed by the fields in one
 * shared order. The nested medical_condition is handed to Condition$$Parcelable with the same
 * collection, so shared objects are written once and restored as the same instance.
 */
package com.quaretro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Patient$$Parcelable
  implements Parcelable, ParcelWrapper<Patient>
{
  public static final Parcelable.Creator<Patient$$Parcelable> CREATOR = new Parcelable.Creator<Patient$$Parcelable>()
  {
    public Patient$$Parcelable createFromParcel(Parcel parcel)
    {
      return new Patient$$Parcelable(Patient$$Parcelable.read(parcel, new IdentityCollection()));
    }
    
    public Patient$$Parcelable[] newArray(int size)
    {
      return new Patient$$Parcelable[size];
    }
  };
  private Patient patient$$0;
  
  public Patient$$Parcelable(Patient patient)
  {
    this.patient$$0 = patient;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public Patient getParcel()
  {
    return this.patient$$0;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    write(this.patient$$0, parcel, flags, new IdentityCollection());
  }
  
  public static void write(Patient patient, Parcel parcel, int flags, IdentityCollection collection)
  {
    int key = collection.getKey(patient);
    // Any key but -1 marks an object written earlier in this pass; only that key goes out, and
    // read returns the earlier instance for it.
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      parcel.writeInt(collection.put(patient));
      // Written first, right after the key, so read must restore medical_condition before any
      // other field.
      Condition$$Parcelable.write(patient.medical_condition, parcel, flags, collection);
      parcel.writeString(patient.gender);
      parcel.writeString(patient.date_of_birth);
      parcel.writeLong(patient.due_date);
      parcel.writeInt(patient.condition_id);
      parcel.writeString(patient.token);
      parcel.writeLong(patient.user_id);
      parcel.writeString(patient.name);
      parcel.writeString(patient.blood_group);
      parcel.writeString(patient.last_period_date);
      parcel.writeString(patient.profile_pic_url);
      // selected is a primitive boolean, stored as 1 or 0 and read back as true only for 1.
      parcel.writeInt(patient.selected ? 1 : 0);
      parcel.writeString(patient.condition_state);
      parcel.writeString(patient.height);
    }
  }
  
  public static Patient read(Parcel parcel, IdentityCollection collection)
  {
    int identity = parcel.readInt();
    if (collection.containsKey(identity))
    {
      // An identity that is reserved but not yet filled means an object depends on itself during
      // construction, so reading aborts with this exception.
      if (collection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Patient) collection.get(identity);
    }
    int reserved = collection.reserve();
    Patient patient = new Patient();
    // Storing the new Patient in its reserved slot before reading medical_condition lets a nested
    // back-reference find it rather than recurse.
    collection.put(reserved, patient);
    patient.medical_condition = Condition$$Parcelable.read(parcel, collection);
    patient.gender = parcel.readString();
    patient.date_of_birth = parcel.readString();
    patient.due_date = parcel.readLong();
    patient.condition_id = parcel.readInt();
    patient.token = parcel.readString();
    patient.user_id = parcel.readLong();
    patient.name = parcel.readString();
    patient.blood_group = parcel.readString();
    patient.last_period_date = parcel.readString();
    patient.profile_pic_url = parcel.readString();
    patient.selected = parcel.readInt() == 1;
    patient.condition_state = parcel.readString();
    patient.height = parcel.readString();
    // The final put maps the parcel's identity to this object for any later reference in the
    // stream.
    collection.put(identity, patient);
    return patient;
  }
}
