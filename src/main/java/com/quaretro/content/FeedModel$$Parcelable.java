/*
 * Lets a FeedModel travel in a Bundle or Intent: the wrapper implements Parcelable, write flattens
 * the model's twelve fields into a Parcel, and read builds a new FeedModel from them. An
 * IdentityCollection, created fresh for each top-level write or createFromParcel, maps each
 * instance to an integer key, so an object already handled in the same pass is written or read as
 * just its key. write and read must visit the fields in the same order with the same types. A
 * field added to FeedModel has to be added to both at matching positions.
 */
package com.quaretro.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class FeedModel$$Parcelable
    implements Parcelable, ParcelWrapper<com.quaretro.content.FeedModel>
{

    private com.quaretro.content.FeedModel feedModel$$0;
    public final static Creator<FeedModel$$Parcelable> CREATOR = new Creator<FeedModel$$Parcelable>() {


        @Override
        public FeedModel$$Parcelable createFromParcel(Parcel parcel$$3) {
            // A new collection for each parcel keeps the keys of one read apart from another.
            return new FeedModel$$Parcelable(FeedModel$$Parcelable.read(parcel$$3, new IdentityCollection()));
        }

        @Override
        public FeedModel$$Parcelable[] newArray(int size) {
            return new FeedModel$$Parcelable[size] ;
        }

    }
    ;

    public FeedModel$$Parcelable(com.quaretro.content.FeedModel feedModel$$2) {
        feedModel$$0 = feedModel$$2;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel$$4, int flags) {
        write(feedModel$$0, parcel$$4, flags, new IdentityCollection());
    }

    public static void write(com.quaretro.content.FeedModel feedModel$$1, Parcel parcel$$5, int flags, IdentityCollection identityMap$$0) {
        // getKey gives -1 for an instance not yet seen in this pass; a seen instance is written as
        // its key alone, with no fields.
        int identity$$0 = identityMap$$0 .getKey(feedModel$$1);
        if (identity$$0 != -1) {
            parcel$$5 .writeInt(identity$$0);
        } else {
            parcel$$5 .writeInt(identityMap$$0 .put(feedModel$$1));
            // The flag is written as the int 1 or 0, and read turns it back into a boolean by
            // comparing with 1.
            parcel$$5 .writeInt(feedModel$$1 .is_service ? 1 : 0);
            parcel$$5 .writeString(feedModel$$1 .video_url);
            parcel$$5 .writeString(feedModel$$1 .video_thumb_url);
            parcel$$5 .writeInt(feedModel$$1 .service_price);
            parcel$$5 .writeString(feedModel$$1 .user_image);
            parcel$$5 .writeString(feedModel$$1 .user_name);
            parcel$$5 .writeString(feedModel$$1 .image_url);
            parcel$$5 .writeString(feedModel$$1 .description);
            parcel$$5 .writeString(feedModel$$1 .id);
            parcel$$5 .writeString(feedModel$$1 .title);
            parcel$$5 .writeInt(feedModel$$1 .hospital_group_id);
            parcel$$5 .writeLong(feedModel$$1 .timestamp);
        }
    }

    @Override
    public com.quaretro.content.FeedModel getParcel() {
        return feedModel$$0;
    }

    public static com.quaretro.content.FeedModel read(Parcel parcel$$6, IdentityCollection identityMap$$1) {
        int identity$$1 = parcel$$6 .readInt();
        // A key that is present but still reserved belongs to an object still being built further
        // up this same read, so returning it would close a loop.
        if (identityMap$$1 .containsKey(identity$$1)) {
            if (identityMap$$1 .isReserved(identity$$1)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((com.quaretro.content.FeedModel) identityMap$$1 .get(identity$$1));
        } else {
            int key$$2 = identityMap$$1 .reserve();
            com.quaretro.content.FeedModel feedModel$$4 = new com.quaretro.content.FeedModel();
            identityMap$$1 .put(key$$2, feedModel$$4);
            feedModel$$4 .is_service = (parcel$$6 .readInt() == 1);
            feedModel$$4 .video_url = parcel$$6 .readString();
            feedModel$$4 .video_thumb_url = parcel$$6 .readString();
            feedModel$$4 .service_price = parcel$$6 .readInt();
            feedModel$$4 .user_image = parcel$$6 .readString();
            feedModel$$4 .user_name = parcel$$6 .readString();
            feedModel$$4 .image_url = parcel$$6 .readString();
            feedModel$$4 .description = parcel$$6 .readString();
            feedModel$$4 .id = parcel$$6 .readString();
            feedModel$$4 .title = parcel$$6 .readString();
            feedModel$$4 .hospital_group_id = parcel$$6 .readInt();
            feedModel$$4 .timestamp = parcel$$6 .readLong();
            // Also stored under the key read from the parcel, so a later occurrence of that key in
            // the same read returns this same instance.
            identityMap$$1 .put(identity$$1, feedModel$$4);
            return feedModel$$4;
        }
    }

}
