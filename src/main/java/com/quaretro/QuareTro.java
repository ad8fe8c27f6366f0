/*
 * Keeps the kit's session and profile values in one private SharedPreferences file and runs the
 * kit's two backend calls, initSDK and authenticateUser. init has to run first: getInstance and
 * both static calls read mInstance, which it sets. Each backend call binds a one-off listener to a
 * new ChatListPresenter, and the listener writes the answer back through the setters below. String
 * getters default to null, except getDoctorChatId, which defaults to "". Id getters default to 0,
 * and week and day default to 1. The family is kept as Gson JSON under the key "patients", which
 * getPatient and getMedicalConditionID read back.
 */
package com.quaretro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaretro.chat.ChatListPresenter;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.misc.ErrorActivity;
import com.quaretro.models.AuthUserRequest;
import com.quaretro.models.AuthUserResponse;
import com.quaretro.models.ConditionType;
import com.quaretro.models.Patient;
import com.quaretro.models.SDKInitRequest;
import com.quaretro.models.SDKInitResponse;
import com.quaretro.util.LoginUpdateListener;
import com.quaretro.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The patient kit's entry point: a process-wide singleton over the "quaretro_prefs" preferences,
 * kept apart from the host app's own store, and the Firebase app the kit's data lives in.
 */
public class QuareTro implements AppConstants {

    /**
     * These two keys are local to this class. Every other key is an inherited constant of
     * AppConstants.
     */
    private static final String CONDITION_STATE = "condition_state";
    private static final String CONDITION_ID = "condition_id";

    /**
     * Null until init runs. Before that, getInstance returns null and initSDK or authenticateUser
     * throw a NullPointerException when they dereference kit.
     */
    private static QuareTro mInstance;
    /**
     * The default Firebase app, which the host initialises before calling init.
     */
    public static FirebaseApp firebaseApp;

    private final Context mContext;
    private final SharedPreferences mSharedPrefs;

    private QuareTro(Context context) {
        // Keeping the application context stops this process-wide singleton from holding on to an
        // activity.
        mContext = context.getApplicationContext();
        mSharedPrefs = mContext.getSharedPreferences(PREGBUDDY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Called once from the host's Application.onCreate, after FirebaseApp.initializeApp.
     */
    public static void init(Context context) {
        // A second init replaces the instance, but the new instance opens the same preferences
        // file, so stored values survive.
        mInstance = new QuareTro(context);
        // FirebaseApp.getInstance throws IllegalStateException when the default app has not been
        // initialised yet.
        firebaseApp = FirebaseApp.getInstance();
    }

    public static QuareTro getInstance() {
        return mInstance;
    }

    /**
     * The kit's hand-shake with its backend for the host app (its package name). Success stores the
     * sdk_token and the hospital group the app is registered with; a refusal or a failed call opens
     * ErrorActivity.
     */
    public static void initSDK() {
        // Captured as a final local so the anonymous listener can use the instance's private
        // fields and setters.
        final QuareTro kit = mInstance;
        SDKInitRequest request = new SDKInitRequest();
        request.app_id = kit.mContext.getPackageName();
        request.platform = PLATFORM_ANDROID;
        // The presenter serves only as the network caller here. The view it reports to is the
        // anonymous listener bound below.
        ChatListPresenter presenter = new ChatListPresenter();
        presenter.bindView(new UIUpdateListener() {
            @Override
            public void showLoading(boolean loading) {
            }

            @Override
            public void showContent(Object content) {
                // The presenter hands this listener the call's parsed body, so the cast expects an
                // SDKInitResponse.
                SDKInitResponse response = (SDKInitResponse) content;
                if (response.success) {
                    kit.setSdkToken(response.sdk_token);
                    kit.setHospGroupId(response.hospital_group_id);
                } else {
                    // This calls the listener's own showError, which ignores its argument, so
                    // passing null just opens ErrorActivity.
                    showError(null);
                }
            }

            @Override
            public void showError(Throwable e) {
                // The call uses the application context, not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from it.
                kit.mContext.startActivity(new Intent(kit.mContext, ErrorActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        // The call is asynchronous. The sdk token and hospital group are stored only when
        // showContent runs later.
        presenter.initSDK(request);
    }

    /**
     * Signs the user the host has stored (contact number, name, last period date) in to the kit's
     * backend and stores the session it answers with: access token, user, doctor and hospital
     * fields, and the family. Ends in the listener's onLoginSuccess or onLoginFailure(reason).
     */
    public static void authenticateUser(final LoginUpdateListener listener) {
        final QuareTro kit = mInstance;
        AuthUserRequest request = new AuthUserRequest();
        // Each value is read from what the host stored earlier. Any value the host never set is
        // sent as null.
        request.username = kit.getContactNo();
        request.name = kit.getUserName();
        request.last_period_date = kit.getLastPeriodDate();
        request.device_fcm_token = kit.getFcmToken();
        // On first use this generates the install's device id and stores it.
        request.device_uid = kit.getDeviceId();
        request.device_os = PLATFORM_ANDROID;
        // Only the language code of the default locale is sent, without the country.
        request.locale = Locale.getDefault().getLanguage();
        ChatListPresenter presenter = new ChatListPresenter();
        presenter.bindView(new UIUpdateListener() {
            @Override
            public void showLoading(boolean loading) {
            }

            @Override
            public void showContent(Object content) {
                AuthUserResponse response = (AuthUserResponse) content;
                // A null or empty token counts as a refusal. In that case nothing is stored, and
                // the server's invalid_user text is passed on as the reason.
                if (TextUtils.isEmpty(response.token)) {
                    listener.onLoginFailure(response.invalid_user);
                    return;
                }
                kit.setAccessToken(response.token);
                kit.setUserId(response.user_id);
                kit.setUserName(response.name);
                kit.setLastPeriodDate(response.last_period_date);
                kit.setCurrentWeek(response.week);
                kit.setCurrentDay(response.day);
                kit.setDoctorId(response.doctor_id);
                kit.setDoctorName(response.doctor_name);
                kit.setDoctorAcceptStatus(response.doctor_accept_status);
                kit.setDoctorChatId(response.patient_chat_id);
                if (!TextUtils.isEmpty(response.hospital_id)) {
                    // hospital_id arrives as text and is stored as a long. When it is empty, the
                    // stored hospital id is left unchanged, and a non-numeric value throws
                    // NumberFormatException here.
                    kit.setHospitalId(Long.parseLong(response.hospital_id));
                }
                kit.setHospitalName(response.hospital_name);
                // the signed-in member is the selected patient (home's profile card and switcher read it)
                for (Patient p : response.family) p.selected = p.user_id == response.user_id;
                // This replaces the whole stored family with the answer's family, including the
                // selected flags set just above.
                kit.writePatientList(kit.mContext, "patients", response.family);
                // Runs after every write has been applied. apply updates the in-memory preferences
                // at once, so the listener already reads the new values.
                listener.onLoginSuccess();
            }

            @Override
            public void showError(Throwable e) {
                // getMessage can be null, so the listener may receive a null reason.
                listener.onLoginFailure(e.getMessage());
            }
        });
        presenter.authSDKUser(request);
    }

    /**
     * apply commits to memory at once and writes to disk in the background, so getters see the
     * value immediately.
     */
    private void updateSharedPrefs(final String key, final String value) {
        mSharedPrefs.edit().putString(key, value).apply();
    }

    /**
     * This also removes the device id and the family. getDeviceId then generates a new id on its
     * next call, and getPatient returns an empty patient.
     */
    public void clearPrefs() {
        mSharedPrefs.edit().clear().apply();
    }

    public boolean isLoggedIn() {
        return mSharedPrefs.getBoolean(IS_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        mSharedPrefs.edit().putBoolean(IS_LOGGED_IN, isLoggedIn).apply();
    }

    public long getUserId() {
        // 0 when no user has signed in.
        return mSharedPrefs.getLong(USER_ID, 0);
    }

    public void setUserId(long userId) {
        mSharedPrefs.edit().putLong(USER_ID, userId).apply();
    }

    public String getUserName() {
        return mSharedPrefs.getString(USERNAME, null);
    }

    public void setUserName(String userName) {
        updateSharedPrefs(USERNAME, userName);
    }

    public String getUserAliasName() {
        return mSharedPrefs.getString(USERNAME_ALIAS, null);
    }

    public void setUserAliasName(String alias) {
        updateSharedPrefs(USERNAME_ALIAS, alias);
    }

    public String getAccessToken() {
        return mSharedPrefs.getString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(String accessToken) {
        updateSharedPrefs(ACCESS_TOKEN, accessToken);
    }

    public String getContactNo() {
        return mSharedPrefs.getString(CONTACT_NO, null);
    }

    public void setContactNo(String contactNo) {
        updateSharedPrefs(CONTACT_NO, contactNo);
    }

    public String getLastPeriodDate() {
        return mSharedPrefs.getString(LAST_PERIOD_DATE, null);
    }

    public void setLastPeriodDate(String lastPeriodDate) {
        updateSharedPrefs(LAST_PERIOD_DATE, lastPeriodDate);
    }

    public int getCurrentWeek() {
        // Week and day default to 1 when nothing is stored, not 0.
        return mSharedPrefs.getInt(WEEK_NO, 1);
    }

    public void setCurrentWeek(int week) {
        mSharedPrefs.edit().putInt(WEEK_NO, week).apply();
    }

    public int getCurrentDay() {
        return mSharedPrefs.getInt(DAY_NO, 1);
    }

    public void setCurrentDay(int day) {
        mSharedPrefs.edit().putInt(DAY_NO, day).apply();
    }

    public String getFcmToken() {
        return mSharedPrefs.getString(FCM_TOKEN, null);
    }

    public void setFcmToken(String token) {
        updateSharedPrefs(FCM_TOKEN, token);
    }

    /**
     * Generated once through Utils.getDeviceId and then kept, so it stays the same for this install.
     */
    public String getDeviceId() {
        String deviceId = mSharedPrefs.getString(DEVICE_ID, null);
        if (deviceId == null) {
            // Runs only when no id is stored, that is on first call or after clearPrefs.
            deviceId = Utils.getDeviceId(mContext);
            updateSharedPrefs(DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public String getSdkToken() {
        return mSharedPrefs.getString(SDK_TOKEN, null);
    }

    public void setSdkToken(String token) {
        updateSharedPrefs(SDK_TOKEN, token);
    }

    public long getDoctorId() {
        return mSharedPrefs.getLong(DOCTOR_ID, 0);
    }

    public void setDoctorId(long doctorId) {
        mSharedPrefs.edit().putLong(DOCTOR_ID, doctorId).apply();
    }

    public String getDoctorName() {
        return mSharedPrefs.getString(DOCTOR_NAME, null);
    }

    public void setDoctorName(String doctorName) {
        updateSharedPrefs(DOCTOR_NAME, doctorName);
    }

    public int getDoctorAcceptStatus() {
        return mSharedPrefs.getInt(DOCTOR_ACCEPT_STATUS, 0);
    }

    public void setDoctorAcceptStatus(int status) {
        mSharedPrefs.edit().putInt(DOCTOR_ACCEPT_STATUS, status).apply();
    }

    public String getDoctorChatId() {
        // Defaults to "" rather than null. ChatGroupListFragment shows the doctor rows only when
        // this is non-empty and the doctor accept status is 1.
        return mSharedPrefs.getString(DOCTOR_CHAT_ID, "");
    }

    public void setDoctorChatId(String chatId) {
        updateSharedPrefs(DOCTOR_CHAT_ID, chatId);
    }

    public String getDoctorProfilePic() {
        return mSharedPrefs.getString(DOC_PROFILE_PIC, null);
    }

    public void setDoctorProfilePic(String url) {
        updateSharedPrefs(DOC_PROFILE_PIC, url);
    }

    public String getProfilePic() {
        return mSharedPrefs.getString(PROFILE_PIC, null);
    }

    public void setProfilePic(String url) {
        updateSharedPrefs(PROFILE_PIC, url);
    }

    public void setHospitalId(long hospitalId) {
        mSharedPrefs.edit().putLong(HOSPITAL_ID, hospitalId).apply();
    }

    public void setHospitalName(String hospitalName) {
        updateSharedPrefs(HOSPITAL_NAME, hospitalName);
    }

    public long getHospGroupId() {
        return mSharedPrefs.getLong(HOSP_GROUP_ID, 0);
    }

    public void setHospGroupId(long groupId) {
        mSharedPrefs.edit().putLong(HOSP_GROUP_ID, groupId).apply();
    }

    public String getBookingContactNumber() {
        return mSharedPrefs.getString(BOOKING_CONTACT, null);
    }

    public void setBookingContactNumber(String number) {
        updateSharedPrefs(BOOKING_CONTACT, number);
    }

    public String getConditionState() {
        return mSharedPrefs.getString(CONDITION_STATE, null);
    }

    public void setConditionState(String state) {
        updateSharedPrefs(CONDITION_STATE, state);
    }

    public void setConditionID(int conditionId) {
        mSharedPrefs.edit().putInt(CONDITION_ID, conditionId).apply();
    }

    /**
     * The condition of the patient in use: the one last set by setConditionID, else the selected
     * patient's.
     */
    public int getMedicalConditionID(Context context) {
        // The fallback is evaluated on every call, even when CONDITION_ID is stored. For example,
        // with no CONDITION_ID and a selected patient whose condition_id is 3, this returns 3.
        // After setConditionID(5), it returns 5.
        return mSharedPrefs.getInt(CONDITION_ID, getPatient(context).condition_id);
    }

    /**
     * The selected patient of the stored family, else the first one, else an empty patient.
     */
    public Patient getPatient(Context context) {
        ArrayList<Patient> patients = readPatientList(context, "patients");
        // Example: for a family [A, B] where only B is selected, this returns B. If neither is
        // selected, it returns A. An empty or missing list gives a new Patient.
        for (Patient p : patients) {
            if (p.selected) {
                return p;
            }
        }
        return patients.isEmpty() ? new Patient() : patients.get(0);
    }

    public ArrayList<Patient> readPatientList(Context context, String key) {
        // Gson returns null for a null string, so a missing key ends up as an empty list below.
        ArrayList<Patient> list = new Gson().fromJson(mSharedPrefs.getString(key, null),
                new TypeToken<ArrayList<Patient>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public void writePatientList(Context context, String key, ArrayList<Patient> patients) {
        // Serialises the whole list and overwrites whatever was stored under that key.
        updateSharedPrefs(key, new Gson().toJson(patients));
    }

    public ArrayList<ConditionType> readConditionTypeList(Context context, String key) {
        // Same scheme as the patient list: JSON under the caller's key, and an empty list when the
        // key is absent.
        ArrayList<ConditionType> list = new Gson().fromJson(mSharedPrefs.getString(key, null),
                new TypeToken<ArrayList<ConditionType>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public void writeConditionTypeList(Context context, String key, ArrayList<ConditionType> types) {
        updateSharedPrefs(key, new Gson().toJson(types));
    }

    public boolean isWeightLogged() {
        // Each logged flag defaults to false until its setter stores true.
        return mSharedPrefs.getBoolean(WEIGHT_LOGGED, false);
    }

    public void setWeightLogged(boolean logged) {
        mSharedPrefs.edit().putBoolean(WEIGHT_LOGGED, logged).apply();
    }

    public boolean isSymptomLogged() {
        return mSharedPrefs.getBoolean(SYMPTOM_LOGGED, false);
    }

    public void setSymptomLogged(boolean logged) {
        mSharedPrefs.edit().putBoolean(SYMPTOM_LOGGED, logged).apply();
    }

    public boolean isBloodPressureLogged() {
        return mSharedPrefs.getBoolean(BLOODPRESSURE_LOGGED, false);
    }

    public void setBloodPressureLogged(boolean logged) {
        mSharedPrefs.edit().putBoolean(BLOODPRESSURE_LOGGED, logged).apply();
    }

    public boolean isBloodSugarLogged() {
        return mSharedPrefs.getBoolean(BLOODSUGAR_LOGGED, false);
    }

    public void setBloodSugarLogged(boolean logged) {
        mSharedPrefs.edit().putBoolean(BLOODSUGAR_LOGGED, logged).apply();
    }

    public void setVitalsCoach(boolean show) {
        mSharedPrefs.edit().putBoolean(VITALS_COACH, show).apply();
    }
}
