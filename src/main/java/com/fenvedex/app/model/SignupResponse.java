/*
 * Signup result that Gson fills from the response JSON, including the error and reason fields, and
 * that can travel between Android components as a Parcelable.
 */
package com.fenvedex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SignupResponse implements Parcelable {

    public String username;
    public String error;
    public String reason;
    public String full_name;
    public long id;
    public String last_period_date;
    public String user_auth_token;

    /**
     * Reads all seven fields in the order writeToParcel writes them: username, error, reason,
     * full_name, id, last_period_date, user_auth_token.
     */
    protected SignupResponse(Parcel in) {
        username = in.readString();
        error = in.readString();
        reason = in.readString();
        full_name = in.readString();
        id = in.readLong();
        last_period_date = in.readString();
        user_auth_token = in.readString();
    }

    public static final Creator<SignupResponse> CREATOR = new Creator<SignupResponse>() {
        @Override
        public SignupResponse createFromParcel(Parcel in) {
            return new SignupResponse(in);
        }

        @Override
        public SignupResponse[] newArray(int size) {
            return new SignupResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must also be read at the same position in the Parcel constructor, or
     * every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(error);
        dest.writeString(reason);
        dest.writeString(full_name);
        dest.writeLong(id);
        dest.writeString(last_period_date);
        dest.writeString(user_auth_token);
    }
}
