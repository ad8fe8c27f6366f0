/*
 * Holds the shared string and int constants the app compares by value: key names, interval and
 * repeat labels, connection-state codes, list-type codes, and two nested groups of event and
 * property names. Every field is implicitly public static final. As compile-time constants, their
 * values are copied into each class that uses them, so changing a value means recompiling those
 * classes.
 */
package com.quaretro;

public interface AppConstants {
    public static final String PLATFORM_ANDROID = "android";

    /**
     * Apart from APP_TAG, DEVICE_ID and the interval and repeat labels, the string values are
     * lowercase snake_case, and every string value at this outer level is distinct, so no two of
     * these constants collide as keys.
     */
    public static final String IS_LOGGED_IN = "is_logged_in";
    public static final String FIRST_LAUNCH = "first_launch";
    public static final String APP_TAG = "PregBuddy";
    public static final String PREGBUDDY_PREFS = "quaretro_prefs";

    public static final String DUE_DATE = "due_date";
    public static final String USER_ID = "user_id";
    public static final String HOSPITAL_ID = "hospital_id";
    public static final String USERNAME = "username";
    public static final String PROFILE_PIC = "profile_pic";
    public static final String BACKGROUND_URL = "background_url";
    public static final String DISPLAY_LANGUAGE = "display_language";
    public static final String WEEK_NO = "week_no";
    public static final String DAY_NO = "day_no";
    public static final String LAST_PERIOD_DATE = "last_period_date";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EMAIL = "email";
    public static final String CONTACT_NO = "contact_no";
    public static final String FCM_TOKEN = "fcm_token";
    public static final String GROUP_NOTIFICATION = "group_notification";
    public static final String UNREAD_NOTIFICATION_INTERVAL = "unread_notification_interval";
    public static final String WEEKLY_UNLOCK_NOTIFICATION = "weekly_unlock_notification";
    /**
     * The value here is "alias", not the constant's name, so searching the code for
     * "username_alias" finds nothing.
     */
    public static final String USERNAME_ALIAS = "alias";
    public static final String SDK_TOKEN = "sdk_token";

    /**
     * DAD and MOM are prefixes of the keys that follow them, so "dad" is a prefix of "dad_name";
     * any prefix-based match over these strings would take in the whole group.
     */
    public static final String DAD = "dad";
    public static final String DAD_NAME = "dad_name";
    public static final String DAD_CONTACT_NUMBER = "dad_contact_number";
    public static final String DAD_EMAIL = "dad_email";
    public static final String DAD_COUNTRY_CODE = "dad_country_code";

    public static final String MOM = "mom";
    public static final String MOM_COUNTRY_CODE = "mom_country_code";

    public static final String PREMIUM = "premium";
    /**
     * The one camelCase key among the snake_case ones; code that builds or parses these names by
     * pattern must not assume the usual form holds here.
     */
    public static final String DEVICE_ID = "deviceId";
    public static final String PLAN = "plan";
    public static final String GENDER = "gender";
    public static final String POSITION = "position";
    public static final String IS_APP_INSTALL = "is_app_installed";

    /**
     * List-type codes 1, 2 and 3; none is 0, so DEFAULT (0) never equals any of them.
     */
    public static final int FAVOURITES = 1;
    public static final int BOOKMARKED = 2;
    public static final int ARTICLES = 3;

    /**
     * Interval labels are display strings with spaces, not numbers. A value such as "6 hr" must be
     * compared as the exact string, and getting a number of hours from it would need parsing the
     * leading digits.
     */
    public static final String INTERVAL_SIX_HOUR = "6 hr";
    public static final String INTERVAL_EIGHT_HOUR = "8 hr";
    public static final String INTERVAL_TWELVE_HOUR = "12 hr";
    public static final String INTERVAL_TWENTY_FOUR_HOUR = "24 hr";
    public static final String INTERVAL_ONE_WEEK = "1 week";


    public static final String SIGNUP_DATE= "signup_date";
    public static final String INSTALL_DATE= "install_date";
    public static final String BOOKING_CONTACT= "booking_contact";
    public static final String IS_HEADER_SET= "is_header_set";
    public static final String SHARE_TOKEN = "share_token";


    /**
     * Repeat labels are capitalised, and REPEAT_THREE_MONTHS contains a digit and a space, so they
     * need case-sensitive exact comparison and do not follow the key-string form.
     */
    public static final String REPEAT_WEEKLY ="Weekly";
    public static final String REPEAT_MONTHLY ="Monthly";
    public static final String REPEAT_THREE_MONTHS ="3 Months";

    public static final String DOCTOR_ID = "doctor_id";
    public static final String DOCTOR_NAME = "doctor_name";
    public static final String HOSPITAL_NAME = "hospital_name";
    public static final String SYMPTOM_LOGGED = "symptom_logged";
    public static final String LAYOUT_ID = "layout_id";
    public static final String LAST_UPDATED_BABY_GROWTH = "last_updated_baby_growth";
    public static final String TIMELINE_MIGRATE= "timeline_migrate";
    public static final String HOSP_GROUP_ID= "hosp_group_id";
    /**
     * The value "show_vitals" does not match the constant's name, so look it up by the constant
     * rather than by the string.
     */
    public static final String VITALS_COACH = "show_vitals";
    public static final String NUM_TIMES_SOFT_UPGRADE_SEEN = "num_times_soft_upgrade_seen";

    public static final String DOCTOR_ACCEPT_STATUS = "doctor_accept_status";

    public static final String DOCTOR_CHAT_ID = "doctor_chat_id";

    public static final String FIREBASE_USER_AUTH_STATUS = "firebase_user_auth_status";
    public static final String DOC_PROFILE_PIC = "doc_profile_pic";


    public static final String WEIGHT_LOGGED = "weight_logged";
    public static final String BLOODPRESSURE_LOGGED = "bloodpressure_logged";
    public static final String BABY_NICKNAME = "baby_nickname";
    public static final String BLOODSUGAR_LOGGED= "bloodsugar_logged";
    public static final String LAST_UPDATED_DAILY_TIP= "last_updated_daily_tip";
    public static final String LAST_UPDATED_WEEK_NO= "last_updated_week_no";

    /**
     * Connection-state codes are 0, 1 and 3, with no 2, so treating them as a dense range or as
     * array indices leaves a gap. NO_INTERNET_CONNECTED_STATE and DEFAULT are both 0, and a stored
     * 0 cannot show which of the two was meant.
     */
    public static final int NO_INTERNET_CONNECTED_STATE = 0;
    public static final int CONNECTION_SUCCEEDED_STATE = 1;
    public static final int CONNECTION_UPDATING_STATE = 3;
    public static final int DEFAULT = 0;
    public static final String IS_LOCKED_ARTICLES_UPDATED = "is_locked_articles_updated";

    /**
     * A nested group of event-name strings whose values are lowercase snake_case and distinct
     * within the group. A class implementing AppConstants inherits this member interface, so it
     * reaches these as MIXPANEL_CONSTANTS.NAME.
     */
    public interface MIXPANEL_CONSTANTS {
        public static final String TAP_SIGNUP = "tap_signup";
        public static final String TAP_LOGIN = "tap_login";
        public static final String TAP_JOIN_COMMUNITY_POPUP = "tap_join_community_popup";
        public static final String TAP_JOIN_COMMUNITY = "tap_join_community";
        public static final String TAP_BUY_NOW = "tap_buy_now";
        public static final String TAP_FORGOT_PASSWORD = "tap_forgot_password";
        public static final String TAP_ARTICLE_CARD = "tap_article_card";
        public static final String TAP_CURRENT_WEEK = "tap_current_week";
        public static final String TAP_VIDEO = "tap_video";
        public static final String TAP_ARTICLE_DETAILED_SCREEN = "tap_article_detailed_screen";
        public static final String TAP_BANNER = "tap_banner";
        public static final String TAP_MY_PROFILE = "tap_my_profile";
        public static final String TAP_CONNECT_DOCTOR = "tap_connect_doctor";
        public static final String TAP_RATE_OUR_APP = "tap_rate_our_app";
        public static final String TAP_CHANGE_LANGUAGE = "tap_change_language";
        public static final String TAP_WALKTHROUGH_SCREEN = "tap_walkthrough_screen";
        public static final String TAP_FAQ = "tap_faq";
        public static final String TAP_RATE_OUR_APP_ALERT = "tap_rate_our_app_alert";
        public static final String TAP_ADD_REFER_CODE= "tap_add_refer_code";
        public static final String TAP_FAQ_SCREEN= "tap_faq_screen";
        public static final String TAP_MUSIC_VIDEO= "tap_music_video";
        public static final String LPD_SUCCESS= "lpd_success";
        public static final String SAVE_CALENDAR_EVENT= "save_calendar_event";
        public static final String PUSH_RECEIVED= "push_received";

        /**
         * From here the names stand for screen views and outcomes rather than taps;
         * SIGNUP_SUCCESS_ERROR is a separate full string, not SIGNUP_SUCCESS plus a suffix added
         * at run time.
         */
        public static final String APP_INSTALL = "app_install";
        public static final String VIEW_SIGNUP_SCREEN = "view_signup_screen";
        public static final String SIGNUP_SUCCESS = "signup_success";
        public static final String SIGNUP_SUCCESS_ERROR = "signup_success_error";
        public static final String VIEW_LOGIN_SCREEN = "view_login_screen";
        public static final String VIEW_WALKTHROUGH_SCREEN1 = "view_walkthrough_screen1";
        public static final String VIEW_WALKTHROUGH_SCREEN2 = "view_walkthrough_screen2";
        public static final String LOGIN_SUCCESS = "login_success";
        public static final String VIEW_HOME_SCREEN = "view_home_screen";
        public static final String VIEW_ARTICLE_DETAILED_SCREEN = "view_article_detailed_screen";
        public static final String VIEW_UPGRADE_SCREEN = "view_upgrade_screen";
        public static final String UPGRADE_SUCCESS = "upgrade_success";
        public static final String UPGRADE_FAIL = "upgrade_fail";
        public static final String VIEW_FAQ_SCREEN = "view_faq_screen";
        public static final String VIEW_FAQ_DETAILED_SCREEN = "view_faq_detailed_screen";
        public static final String APP_LAUNCH = "app_launch";
        public static final String DOCTOR_CONNECT_SUCCESS= "doctor_connect_success";
        public static final String SHARE_TIP= "share_tip";
        public static final String VIEW_DAILY_TIP_SCREEN= "view_daily_tip_screen";

    }

    /**
     * Property-name strings, kept apart from the event names. INSTALL_DATE here has the same value
     * as the outer INSTALL_DATE. Inside this interface the simple name resolves to this one, and
     * elsewhere the two are told apart only by qualification, not by value.
     */
    public interface MIXPANEL_JSON_CONSTANTS {
        public static final String FAILURE_TYPE = "failure_type";
        public static final String REGISTRATION_DATE = "registration_date";
        public static final String INSTALL_DATE = "install_date";
        public static final String SIGNUP_SOURCE = "signup_source";
        public static final String LOGIN_SOURCE = "login_source";
        public static final String EMAIL_ID = "email_id";
        public static final String VIDEO_ID = "video_id";
        public static final String PLATFORM = "platform";
        public static final String FAQ_TYPE = "faq_type";
        public static final String PATH_TYPE = "path_type";
        public static final String TIP_NO = "tip_no";
        public static final String USER_TYPE = "user_type";
        public static final String ARTICLE_ID = "article_id";
        public static final String ARTICLE_TYPE = "article_type";
        public static final String ARTICLE_WEEK = "article_week";
        public static final String ACTION_TYPE= "action_type";
        public static final String CLICK_TYPE= "click_type";
        public static final String DAYS_SINCE_INSTALL= "days_since_install";
        public static final String DAYS_SINCE_SIGNUP= "days_since_signup";
        public static final String CURRENT_PREGNANCY_WEEK= "current_pregnancy_week";

    }
}
