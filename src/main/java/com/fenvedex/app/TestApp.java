package com.fenvedex.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.quaretro.QuareTro;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;

import io.fabric.sdk.android.Fabric;

/**
 * Application class to hold shared preferences
 */
public class TestApp extends MultiDexApplication implements AppConstants {

    private static TestApp mInstance;
    /**
     * Null until onCreate, and every accessor dereferences it, so none of them may be called
     * before onCreate has run.
     */
    private volatile SharedPreferences mSharedPrefs = null;

    @Override
    public void onCreate() {
        // The framework requires super.onCreate() before the application does its own setup.
        super.onCreate();
        // Assigned before any SDK init, so getInstance() already returns this application while
        // the calls below run.
        mInstance = this;

        //storing test app related prefs in this sharedPreferences object
        mSharedPrefs = getApplicationContext().getSharedPreferences("testapp_prefs", MODE_PRIVATE);

        // The default Firebase app is initialized explicitly with this context before the crash
        // reporting and patient kit set-up.
        FirebaseApp.initializeApp(this);
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).build());
        QuareTro.init(this);
    }

    /**
     * Singleton function to get the instance of the application class
     *
     * @return
     */
    public static TestApp getInstance() {
        // Null if read before onCreate has assigned it.
        return mInstance;
    }

    /**
     * Update the value for the key/value pair inside shared preferences object
     *
     * @param key   key to be updated
     * @param value value to be updated
     */
    private void updateSharedPrefs(final String key, final String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after sees the new value. A null value removes the key, and the
        // matching getter then returns its default.
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * email of user
     *
     * @return email string
     */
    public String getEmail() {
        // "" when no email is stored, including after setEmail(null).
        return mSharedPrefs.getString("email", "");
    }


    /**
     * Method to set email of user
     *
     * @param email email string to be set
     */
    public void setEmail(String email) {
        updateSharedPrefs("email", email);
    }

    /**
     * access token received from server
     *
     * @return access Token String
     */
    public String getAccessToken() {
        // Null when absent, unlike email, which defaults to "". Callers must null-check the token,
        // username, alias, contact number, share token, dates, profile pic and doctor name.
        return mSharedPrefs.getString("access_token", null);
    }

    /**
     * Method to set access token
     *
     * @param accessToken access Token String to be set
     */
    public void setAccessToken(String accessToken) {
        updateSharedPrefs("access_token", accessToken);
    }


    /**
     * User logged in or not
     *
     * @param isLoggedIn
     */
    public void setLoggedIn(Boolean isLoggedIn) {
        // putBoolean takes a primitive, so isLoggedIn must be non-null; unboxing a null throws
        // NullPointerException.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("is_logged_in", isLoggedIn);
        editor.apply();
    }


    /**
     * isLoggedIn variable indicates that whether user is logged in or not
     *
     * @return true/false
     */
    public Boolean isLoggedIn() {
        // Boxes a primitive read, so this never returns null; false when the key was never set.
        return mSharedPrefs.getBoolean("is_logged_in", false);
    }

    /**
     * Function to get the userName of the user
     *
     * @return
     */
    public String getUserName() {
        return mSharedPrefs.getString("username", null);
    }

    /**
     * Function to set username of the user
     *
     * @param userName
     */
    public void setUserName(String userName) {
        updateSharedPrefs("username", userName);
    }

    /**
     * Function to get the user aliasname
     *
     * @return
     */
    public String getUserAliasName() {
        return mSharedPrefs.getString("alias", null);
    }

    /**
     * Function to set user aliasname
     *
     * @param alias
     */
    public void setUserAliasName(String alias) {
        updateSharedPrefs("alias", alias);
    }

    /**
     * Get background image url
     *
     * @return
     */

    public String getBackgroundUrl() {
        return mSharedPrefs.getString("background_url", "");
    }

    /**
     * Set the background image url
     */
    public void setBackgroundUrl(String url) {
        updateSharedPrefs("background_url", url);
    }

    /**
     * Function to get the contactno
     *
     * @return
     */
    public String getContactNo() {
        return mSharedPrefs.getString("contact_no", null);
    }

    /**
     * Function to set the contact no
     *
     * @param contactNo
     */
    public void setContactNo(String contactNo) {
        updateSharedPrefs("contact_no", contactNo);
    }


    /**
     * Get the share token
     */
    public String getShareToken() {
        return mSharedPrefs.getString("share_token", null);
    }

    /**
     * Set the share token
     */
    public void setShareToken(String token) {
        updateSharedPrefs("share_token", token);
    }



    /**
     * Function to get the display language
     *
     * @return
     */
    public String getDisplayLanguage() {
        // "" when no language has been chosen.
        return mSharedPrefs.getString("display_language", "");
    }

    /**
     * Function to set the display language
     *
     * @param displayLanguage
     */
    public void setDisplayLanguage(String displayLanguage) {
        updateSharedPrefs("display_language", displayLanguage);
    }

    /**
     * Method to get country code of the mom's contact number
     *
     * @return
     */
    public String getMomCountryCode() {
        // "" when absent, like all the mom, dad, baby, gender, plan and due-date fields.
        return mSharedPrefs.getString("mom_country_code", "");
    }

    /**
     * Method to set the country code of mom's contact number
     *
     * @param countryCode
     */
    public void setMomCountryCode(String countryCode) {
        updateSharedPrefs("mom_country_code", countryCode);
    }


    /**
     * Method to get the due date
     *
     * @return String
     */
    public String getDueDate() {
        return mSharedPrefs.getString("due_date", "");
    }

    /**
     * Method to set the plan
     *
     * @param plan
     */
    public void setPlan(String plan) {
        updateSharedPrefs("plan", plan);
    }

    /**
     * Method to get the plan
     *
     * @return String
     */
    public String getPlan() {
        return mSharedPrefs.getString("plan", "");
    }

    /**
     * Method to set the due date
     *
     * @param duedate
     */
    public void setDueDate(String duedate) {
        updateSharedPrefs("due_date", duedate);
    }

    /**
     * Method to get baby's Nickname
     *
     * @return String
     */
    public String getBabyNickname() {
        return mSharedPrefs.getString("baby_nickname", "");
    }

    /**
     * Method to set baby's nickname
     *
     * @param babyNickname
     */
    public void setBabyNickname(String babyNickname) {
        updateSharedPrefs("baby_nickname", babyNickname);
    }


    /**
     * Method to get dad's Name
     *
     * @return String
     */
    public String getDadName() {
        return mSharedPrefs.getString("dad_name", "");
    }

    /**
     * Method to set dad's Name
     *
     * @param dadName
     */
    public void setDadName(String dadName) {
        updateSharedPrefs("dad_name", dadName);
    }


    /**
     * Method to get the gender
     *
     * @return String
     */
    public String getGender() {
        return mSharedPrefs.getString("gender", "");
    }

    /**
     * Method to set the gender
     *
     * @param gender
     */
    public void setGender(String gender) {
        updateSharedPrefs("gender", gender);
    }


    /**
     * Method to get dad's countryCode
     *
     * @return String
     */
    public String getDadCountryCode() {
        return mSharedPrefs.getString("dad_country_code", "");
    }

    /**
     * Method to set dad's countryCode
     *
     * @param dadCountryCode
     */
    public void setDadCountryCode(String dadCountryCode) {
        updateSharedPrefs("dad_country_code", dadCountryCode);
    }


    /**
     * Method to get dad's contactNumber
     *
     * @return String
     */
    public String getDadContactNumber() {
        return mSharedPrefs.getString("dad_contact_number", "");
    }

    /**
     * Method to set dad's contactNumber
     *
     * @param contactNumber
     */
    public void setDadContactNumber(String contactNumber) {
        updateSharedPrefs("dad_contact_number", contactNumber);
    }


    /**
     * Method to get dad's Email
     *
     * @return String
     */
    public String getDadEmail() {
        return mSharedPrefs.getString("dad_email", "");
    }

    /**
     * Method to set dad's Email
     *
     * @param dadEmail
     */
    public void setDadEmail(String dadEmail) {
        updateSharedPrefs("dad_email", dadEmail);
    }

    /**
     * Method to get weekly unlock notification status
     *
     * @return true/false status of weekly unlock notification
     */
    public boolean getWeeklyUnlockNotification() {
        // Defaults to true, so weekly unlock notifications count as on until set to false.
        return mSharedPrefs.getBoolean("weekly_unlock_notification", true);
    }

    /**
     * Method to set the weekly unlock notification
     *
     * @param status
     */
    public void setWeeklyUnlockNotification(boolean status) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("weekly_unlock_notification", status);
        editor.apply();
    }

    /**
     * Method to get group notification status
     *
     * @return true/false status of group notification
     */
    public boolean getGroupNotificationStatus() {
        // Defaults to true, like the weekly unlock flag.
        return mSharedPrefs.getBoolean("group_notification", true);
    }

    /**
     * Method to set the group notification
     *
     * @param status
     */
    public void setGroupNotification(boolean status) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("group_notification", status);
        editor.apply();
    }


    /**
     * Method to get the firebase user auth status
     *
     * @return
     */
    public boolean isFirebaseUserAuthenticated() {
        // False until setFirebaseUserAuthStatus(true) is stored, and again after clearPrefs.
        return mSharedPrefs.getBoolean("firebase_user_auth_status", false);
    }


    /**
     * Method to set the firebase user auth status
     *
     * @param status
     */
    public void setFirebaseUserAuthStatus(boolean status) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("firebase_user_auth_status", status);
        editor.apply();

    }


    /**
     * Method to get userId
     *
     * @return
     */
    public long getStoredUserId() {
        // 0 when no user id has been stored.
        return mSharedPrefs.getLong("user_id", 0);
    }


    /**
     * Method to set the userId
     *
     * @param userId
     */
    public void setUserId(long userId) {
        // Stored as a long; getStoredUserId reads it back with getLong.
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong("user_id", userId);
        editor.apply();

    }


    /**
     * Method to get the interval for showing the notification for the unread messages
     *
     * @return
     */
    public long getUnreadNotificationInterval() {
        // defaults to 48 hours
        return mSharedPrefs.getLong("unread_notification_interval", 172800000L);
    }


    /**
     * Method to set the interval for showing the notification for the unread messages
     *
     * @param intervalInMs
     */
    public void setUnreadNotificationInterval(long intervalInMs) {
        // The value is in milliseconds, e.g. 24 h = 24 × 60 × 60 × 1000 = 86400000. Until a value
        // is set, the getter returns 172800000, which is 48 h.
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong("unread_notification_interval", intervalInMs);
        editor.apply();


    }

    /**
     * Method to get the deviceId, generating and saving it if not stored yet
     *
     * @return
     */
    public String getStoredDeviceId() {
        // The id is generated once and then persisted, so later calls return the stored value even
        // if Utils.getDeviceId would now give a different one. If it returns null, nothing is
        // stored, because putString with null removes the key, and the next call generates again.
        String deviceId = mSharedPrefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = Utils.getDeviceId(this);
            updateSharedPrefs("deviceId", deviceId);
        }
        return deviceId;
    }

    /**
     * Method to get current week number
     *
     * @return int
     */
    public int getCurrentWeek() {
        // A fresh store yields week 1, while getLastUpdatedWeek yields 0, so the two differ until
        // setLastUpdatedWeek is called.
        return mSharedPrefs.getInt("week_no", 1);
    }

    /**
     * Method to set current Day number
     *
     * @param dayNo int
     */
    public void setCurrentDay(int dayNo) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("day_no", dayNo);
        editor.apply();
    }


    /**
     * Method to get current day number
     *
     * @return int
     */
    public int getCurrentDay() {
        // Starts at 1 rather than 0 when nothing is stored.
        return mSharedPrefs.getInt("day_no", 1);
    }

    /**
     * Method to set current week number
     *
     * @param week int
     */
    public void setCurrentWeek(int week) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("week_no", week);
        editor.apply();
    }

    /**
     * Method to get last updated week no
     *
     * @return int
     */
    public int getLastUpdatedWeek() {
        // 0 when never set; stored week numbers set through setCurrentWeek start from the default
        // of 1.
        return mSharedPrefs.getInt("last_updated_week_no", 0);
    }


    /**
     * Method for setting last updated week no
     *
     * @param week
     */
    public void setLastUpdatedWeek(int week) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("last_updated_week_no", week);
        editor.apply();
    }

    /**
     * Method to get last updated daily tip no
     *
     * @return int
     */
    public int getLastUpdatedDailyTip() {
        // 0 when no daily tip has been recorded.
        return mSharedPrefs.getInt("last_updated_daily_tip", 0);
    }


    /**
     * Method for setting last updated daily tip no
     *
     * @param dailyTip
     */
    public void setLastUpdatedDailyTip(int dailyTip) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("last_updated_daily_tip", dailyTip);
        editor.apply();
    }


    /**
     * Method to get last updated daily baby growth no
     *
     * @return int
     */
    public int getLastUpdatedBabyGrowth() {
        // 0 when no baby growth entry has been recorded.
        return mSharedPrefs.getInt("last_updated_baby_growth", 0);
    }


    /**
     * Method for setting last updated daily baby growth no
     *
     * @param babyGrowth
     */
    public void setLastUpdatedBabyGrowth(int babyGrowth) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("last_updated_baby_growth", babyGrowth);
        editor.apply();
    }

    /**
     * Getter for num of times soft upgrade shown
     *
     * @return
     */
    public int getNumTimesSoftUpgradeSeen() {
        return mSharedPrefs.getInt("num_times_soft_upgrade_seen", 0);
    }

    /**
     * Setter for num of times soft upgrade seen.
     * Keeps incrementing by 1
     */
    public void incrementNumTimesSoftUpgradeSeen() {
        // Read-then-write on the stored count. An absent key reads as 0 and becomes 1; a stored 2
        // becomes 3.
        int softUpgradeSeen = getNumTimesSoftUpgradeSeen();
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("num_times_soft_upgrade_seen", softUpgradeSeen + 1);
        editor.apply();
    }


    /**
     * Overwrites the count directly, e.g. 0 restarts counting from the first sighting.
     */
    public void setNumTimesSoftUpgradeSeen(int value) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("num_times_soft_upgrade_seen", value);
        editor.apply();
    }

    /**
     * Stored as a plain String with no format applied here; null when never set.
     */
    public String getInstallDate() {
        return mSharedPrefs.getString("install_date", null);
    }

    public void setInstallDate(String value) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("install_date", value);
        editor.apply();
    }

    public String getSignupDate() {
        return mSharedPrefs.getString("signup_date", null);
    }

    public void setSignupDate(String value) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("signup_date", value);
        editor.apply();
    }

    /**
     * Same as the install date: a free-form String, null when never set.
     */
    public String getLastPeriodDate() {
        return mSharedPrefs.getString("last_period_date", null);
    }

    public void setLastPeriodDate(String value) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("last_period_date", value);
        editor.apply();
    }

    public String getProfilePic() {
        return mSharedPrefs.getString("profile_pic", null);
    }

    public void setProfilePic(String value) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("profile_pic", value);
        editor.apply();
    }

    /**
     * Method to get doctor Name
     *
     * @return String
     */
    public String getDoctorName() {
        return mSharedPrefs.getString("doctor_name", null);
    }

    /**
     * Method to set doctor name
     *
     * @param doctorName
     */
    public void setDoctorName(String doctorName) {
        updateSharedPrefs("doctor_name", doctorName);
    }


    /**
     * Method to get doctor accept status
     *
     * @return int
     */
    public int getDoctorAcceptStatus() {
        // 0 when no status has been stored.
        return mSharedPrefs.getInt("doctor_accept_status", 0);
    }

    /**
     * Method to set doctor accept value
     *
     * @param value
     */
    public void setDoctorAcceptStatus(int value) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("doctor_accept_status", value);
        editor.apply();
    }

    /**
     * Method to get doctor id
     *
     * @return Long
     */
    public long getDoctorId() {
        // 0 when no doctor id has been stored.
        return mSharedPrefs.getLong("doctor_id", 0);
    }

    /**
     * Method to set doctor id
     *
     * @param doctorId
     */
    public void setDoctorId(long doctorId) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong("doctor_id", doctorId);
        editor.apply();

    }

    /**
     * Method to get doctor chat group Id
     *
     * @return doctor chat group Id
     */
    public String getDoctorChatId() {
        // "" rather than null when no chat id is stored.
        return mSharedPrefs.getString("doctor_chat_id", "");
    }

    /**
     * Method to set doctor chat group Id
     *
     * @param doctorGroupChatId
     */
    public void setDoctorChatId(String doctorGroupChatId) {
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("doctor_chat_id", doctorGroupChatId);
        editor.apply();
    }


    /**
     * Method to clear the preferences
     */
    public void clearPrefs() {
        // Removes every key in testapp_prefs, including the device id, so the next getStoredDeviceId
        // call generates a new one. Afterwards every getter returns its default: null or "" for
        // strings, 0 for ids and counters, 1 for week and day, and true for both notification
        // flags.
        final SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.clear();
        editor.apply();
    }


    /**
     * Header set or not
     *
     * @param isHeaderSet
     */
    public void setHeader(Boolean isHeaderSet) {
        // isHeaderSet must be non-null for the same unboxing reason as setLoggedIn.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("is_header_set", isHeaderSet);
        editor.apply();
    }


    public Boolean isHeaderSet() {
        return mSharedPrefs.getBoolean("is_header_set", false);
    }


    /**
     * Installs MultiDex support
     *
     * @param base
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files are loadable
        // by the time onCreate initializes the SDKs.
        MultiDex.install(this);
    }
}
