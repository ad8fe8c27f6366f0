/*
 * Login result that Gson fills from the response JSON and that can be passed between Android
 * components as a Parcelable.
 */
package com.fenvedex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginResponse implements Parcelable {
    public String username;
    public String full_name;
    public String last_period_date;
    public String user_auth_token;
    public long id;
    public String error;

    /**
     * Reads the five parceled fields in the order writeToParcel writes them; changing one side
     * without the other shifts every later value.
     */
    protected LoginResponse(Parcel in) {
        username = in.readString();
        full_name = in.readString();
        last_period_date = in.readString();
        id = in.readLong();
        user_auth_token = in.readString();
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is username, full_name, last_period_date, id, user_auth_token, and the
        // constructor above must match it.
        dest.writeString(username);
        dest.writeString(full_name);
        dest.writeString(last_period_date);
        dest.writeLong(id);
        dest.writeString(user_auth_token);
    }
}
