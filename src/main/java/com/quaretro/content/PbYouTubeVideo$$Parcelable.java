/*
 * Wraps a PbYouTubeVideo so it can travel through an Android Parcel, for example as an Intent
 * extra. write puts an identity key first and then the eight fields in a fixed order, and read
 * takes them back in exactly that order. An IdentityCollection records each instance already
 * handled in one pass. An instance seen again is written as its key alone, and on reading that key
 * maps back to the same object. Any field added to write must be read at the same position, or
 * every later value shifts.
 */
package com.quaretro.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PbYouTubeVideo$$Parcelable
    implements Parcelable, ParcelWrapper<PbYouTubeVideo>
{

    /**
     * Android calls this to rebuild the wrapper. Each createFromParcel starts a fresh
     * IdentityCollection, so identity keys only have meaning within one parcel.
     */
    public static final Parcelable.Creator<PbYouTubeVideo$$Parcelable> CREATOR = new Parcelable.Creator<PbYouTubeVideo$$Parcelable>() {


        public PbYouTubeVideo$$Parcelable createFromParcel(Parcel parcel) {
            return new PbYouTubeVideo$$Parcelable(PbYouTubeVideo$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public PbYouTubeVideo$$Parcelable[] newArray(int size) {
            return new PbYouTubeVideo$$Parcelable[size] ;
        }

    }
    ;
    /**
     * The wrapped video, written by writeToParcel and handed back by getParcel.
     */
    private PbYouTubeVideo pbYouTubeVideo$$0;

    public PbYouTubeVideo$$Parcelable(PbYouTubeVideo pbYouTubeVideo$$2) {
        pbYouTubeVideo$$0 = pbYouTubeVideo$$2;
    }

    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return  0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // A fresh collection per top-level write, matching the fresh one CREATOR uses when
        // reading.
        write(pbYouTubeVideo$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(PbYouTubeVideo pbYouTubeVideo$$2, Parcel parcel, int flags, IdentityCollection identityCollection) {
        // An instance not yet written in this pass gives -1. Any other value is its earlier key,
        // and writing only that key lets read return the already built object.
        int identity = identityCollection.getKey(pbYouTubeVideo$$2);
        if (identity != (-1)) {
            parcel.writeInt(identity);
        } else {
            // put returns the new key, which goes first so read can register the object under it.
            // Field order: duration, start, end, id, title, thumbnail_url, youtube_id, url.
            parcel.writeInt(identityCollection.put(pbYouTubeVideo$$2));
            parcel.writeString(pbYouTubeVideo$$2.duration);
            parcel.writeInt(pbYouTubeVideo$$2.start);
            parcel.writeInt(pbYouTubeVideo$$2.end);
            parcel.writeInt(pbYouTubeVideo$$2.id);
            parcel.writeString(pbYouTubeVideo$$2.title);
            parcel.writeString(pbYouTubeVideo$$2.thumbnail_url);
            parcel.writeString(pbYouTubeVideo$$2.youtube_id);
            parcel.writeString(pbYouTubeVideo$$2.url);
        }
    }

    public PbYouTubeVideo getParcel() {
        return pbYouTubeVideo$$0;
    }

    public static PbYouTubeVideo read(Parcel parcel, IdentityCollection identityCollection) {
        PbYouTubeVideo pbYouTubeVideo$$0;
        int identity = parcel.readInt();
        // A key already in the collection is either finished, so the stored object is returned, or
        // only reserved, meaning its object is still being built and the stream refers back into
        // it.
        if (identityCollection.containsKey(identity)) {
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return ((PbYouTubeVideo) identityCollection.get(identity));
            }
        } else {
            // The key is reserved and the new object stored under it before any field is read, so
            // a nested lookup finds it rather than building a second copy.
            int key = identityCollection.reserve();
            pbYouTubeVideo$$0  = new PbYouTubeVideo();
            identityCollection.put(key, pbYouTubeVideo$$0 );
            // Reads follow the same order write used. Swapping two reads of the same type would
            // silently swap their values.
            pbYouTubeVideo$$0 .duration = parcel.readString();
            pbYouTubeVideo$$0 .start = parcel.readInt();
            pbYouTubeVideo$$0 .end = parcel.readInt();
            pbYouTubeVideo$$0 .id = parcel.readInt();
            pbYouTubeVideo$$0 .title = parcel.readString();
            pbYouTubeVideo$$0 .thumbnail_url = parcel.readString();
            pbYouTubeVideo$$0 .youtube_id = parcel.readString();
            pbYouTubeVideo$$0 .url = parcel.readString();
            // The object is also stored under the identity read from the stream, which is the key
            // later back-references in this parcel use.
            identityCollection.put(identity, pbYouTubeVideo$$0 );
            return pbYouTubeVideo$$0 ;
        }
    }

}
