/*
 * Shared string constants that code can read as AppConstants.NAME or use by name after
 * implementing the interface. Most are lowercase keys with underscores. The REPEAT and INTERVAL
 * groups hold readable labels instead. Nothing here reads or writes those values; the constants
 * only give one spelling for them.
 */
package com.fenvedex.app;

/**
 * Fields declared in an interface are implicitly public, static and final, so every entry is a
 * compile-time constant and is copied into the classes that use it.
 */
public interface AppConstants {

    String USERNAME="username";
    String USERNAME_ALIAS="alias";
    String PREGBUDDY_PREFS="testapp_prefs";
    String IS_LOGGED_IN="is_logged_in";
    String USER_ID="user_id";
    String ACCESS_TOKEN="access_token";
    String SHARE_TOKEN="share_token";
    String FCM_TOKEN="fcm_token";
    String EMAIL="email";
    String CONTACT_NO="contact_no";
    String WEEK_NO="week_no";
    String DAY_NO="day_no";
    String DUE_DATE="due_date";
    String BABY_NICKNAME="baby_nickname";
    String BACKGROUND_URL="background_url";
    String LAST_PERIOD_DATE="last_period_date";
    String SIGNUP_DATE="signup_date";
    String INSTALL_DATE="install_date";
    String PLAN="plan";
    /**
     * Unlike the other keys, this value is in camel case ("deviceId"), so anything that looks it
     * up has to match that spelling exactly.
     */
    String DEVICE_ID="deviceId";
    String PLATFORM_ANDROID="android";
    String DAD_NAME="dad_name";
    String DAD_CONTACT_NUMBER="dad_contact_number";
    String DAD_EMAIL="dad_email";
    String LAST_UPDATED_BABY_GROWTH="last_updated_baby_growth";
    String LAST_UPDATED_WEEK_NO="last_updated_week_no";
    String LAST_UPDATED_DAILY_TIP="last_updated_daily_tip";
    String DOCTOR_CHAT_ID="doctor_chat_id";
    String DOCTOR_ID="doctor_id";
    String DOCTOR_ACCEPT_STATUS="doctor_accept_status";
    String DOCTOR_NAME="doctor_name";
    String DOC_PROFILE_PIC="doc_profile_pic";
    /**
     * These values and the INTERVAL values below are text with capitals and spaces, such as "3
     * Months" or "24 hr". Any code that compares text against them must match case and spacing
     * exactly.
     */
    String REPEAT_WEEKLY="Weekly";
    String REPEAT_MONTHLY="Monthly";
    String REPEAT_THREE_MONTHS="3 Months";
    String DISPLAY_LANGUAGE="display_language";
    String WEEKLY_UNLOCK_NOTIFICATION="weekly_unlock_notification";
    String GROUP_NOTIFICATION="group_notification";
    String GENDER="gender";
    String NUM_TIMES_SOFT_UPGRADE_SEEN="num_times_soft_upgrade_seen";
    String UNREAD_NOTIFICATION_INTERVAL="unread_notification_interval";
    String INTERVAL_ONE_WEEK="1 week";
    String INTERVAL_TWENTY_FOUR_HOUR="24 hr";
    String INTERVAL_TWELVE_HOUR="12 hr";
    String INTERVAL_SIX_HOUR="6 hr";
    String INTERVAL_EIGHT_HOUR="8 hr";
    String PROFILE_PIC="profile_pic";
    String FIREBASE_USER_AUTH_STATUS="firebase_user_auth_status";
    String IS_HEADER_SET="is_header_set";
    String VITALS_COACH="show_vitals";
    String MOM_COUNTRY_CODE="mom_country_code";
    String DAD_COUNTRY_CODE="dad_country_code";
    String PHONE_NO="phone_no";


}
