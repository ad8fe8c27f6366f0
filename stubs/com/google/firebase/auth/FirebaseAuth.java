/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here), a
 * sign-in service: phone sign-in only. Each FirebaseApp has its own users, one uid per phone
 * number; PhoneAuthProvider.verifyPhoneNumber makes a code for that request (and logs it, as no
 * SMS can be sent), and signInWithCredential accepts that code only.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new IdentityHashMap<>();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** verification id -> {phone number, code} of each request not yet used */
    private final Map<String, String[]> pendingCodes = new HashMap<>();
    private final Map<String, String> uidByPhone = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = INSTANCES.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            INSTANCES.put(app, auth);
        }
        return auth;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        String[] pending = pendingCodes.get(phone.verificationId);
        if (pending == null || !pending[1].equals(phone.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        pendingCodes.remove(phone.verificationId);
        String uid = uidByPhone.get(pending[0]);
        if (uid == null) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 28; i++) b.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
            uid = b.toString();
            uidByPhone.put(pending[0], uid);
        }
        FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    /** Makes and logs a new six-digit code for a phone number; returns the request's verification id. */
    synchronized String requestCode(String phoneNumber) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        String verificationId = Long.toHexString(RANDOM.nextLong());
        pendingCodes.put(verificationId, new String[]{phoneNumber, code});
        Log.i(TAG, "Verification code for " + phoneNumber + ": " + code);
        return verificationId;
    }
}
