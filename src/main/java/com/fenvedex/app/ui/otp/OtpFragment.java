/*
 * Verifies a phone number with Firebase phone auth, then either logs an existing user in or sends
 * a new one to account details. onViewCreated builds the verification callbacks and starts
 * verification. The callbacks store the verification id and resend token that onVerifyClick and
 * onResendClick later use. After Firebase sign-in, checkForExistingUser reads the user's Firestore
 * document and sets existingUser, which loginSignupFlow uses to choose between a backend login
 * through LoginPresenter and AccountDetailsFragment. A successful login response is stored in both
 * preference stores, QuareTro.authenticateUser reports back through onLoginSuccess or
 * onLoginFailure, and success opens MainActivity in a cleared task.
 */
package com.fenvedex.app.ui.otp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.fenvedex.app.MainActivity;
import com.fenvedex.app.R;
import com.fenvedex.app.TestApp;
import com.fenvedex.app.Utils;
import com.fenvedex.app.model.LoginRequest;
import com.fenvedex.app.model.LoginResponse;
import com.fenvedex.app.presenter.LoginPresenter;
import com.fenvedex.app.ui.AccountDetailsFragment;
import com.fenvedex.app.ui.UIUpdateListener;
import com.quaretro.QuareTro;
import com.quaretro.chat.BaseFragment;
import com.quaretro.misc.ErrorActivity;
import com.quaretro.util.LoginUpdateListener;
import com.quaretro.util.StringUtils;
import com.quaretro.views.TextViewLato;
import com.quaretro.views.TextViewLatoBold;
import com.github.irvingryan.VerifyCodeView;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.concurrent.TimeUnit;

public class OtpFragment extends BaseFragment implements UIUpdateListener, LoginUpdateListener {

    /**
     * Bundle key that carries mVerificationInProgress across recreation.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";
    Unbinder unbinder;
    private LoginPresenter mLoginPresenter;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private PhoneAuthCredential credential;
    /**
     * Set by onCodeSent or onCodeAutoRetrievalTimeOut; getCredential needs it together with the
     * typed code.
     */
    private String mVerificationId;
    /**
     * Token from onCodeSent, passed to resendVerificationCode to force a new SMS for the same
     * number.
     */
    private PhoneAuthProvider.ForceResendingToken mToken;
    /**
     * Holds the code only once the view reports exactly six characters.
     */
    private String otp;
    @BindView(R.id.otpView) VerifyCodeView otpView;
    @BindView(R.id.otpHeader) TextViewLato otpHeader;
    @BindView(R.id.btnverify) Button btnverify;
    @BindView(R.id.tvTitleOtp) TextViewLatoBold tvTitleOtp;
    @BindView(R.id.tvresend) TextViewLatoBold tvresend;
    /**
     * existingUser stays false unless the Firestore check finds a created_at field, so the default
     * path is signup.
     */
    private boolean mVerificationInProgress, existingUser=false;
    String phoneNumber;

    @OnClick(R.id.btnverify)
    public void onVerifyClick(View v) {
        // Does nothing until a six-digit code has been captured. Any exception from building the
        // credential is printed and the loader is hidden again.
        if(!StringUtils.isNullOrEmpty(otp)){
            try{
                Utils.showLoader(true,getActivity(),"validating...");
                credential = PhoneAuthProvider.getCredential(mVerificationId, otp);
                signInWithPhoneAuthCredential(credential);
            }catch (Exception e){
                e.printStackTrace();
                Utils.hideLoader();
            }
        }
    }

    public OtpFragment() {}

    public static OtpFragment newInstance() {
        OtpFragment fragment = new OtpFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OtpActivity always sets arguments with "phone_no", so getArguments is expected to be
        // non-null here.
        phoneNumber = getArguments().getString("phone_no");
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Reads the saved in-progress flag early; the framework still calls
            // onViewStateRestored itself later.
            onViewStateRestored(savedInstanceState);
        }
    }

    private void checkForExistingUser(final FirebaseUser user) {
        // Only a user with a uid is looked up, and that uid is the document id in the sdk_user
        // collection.
        if(user.getUid()==null){
            existingUser = false;
        }else {
            FirebaseFirestore.getInstance().collection("sdk_user").document(user.getUid()).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    DocumentSnapshot documentSnapshot = task.getResult();
                    // "Existing" means the document exists and has a non-null created_at field. A
                    // missing document, a document without the field, or a failed read all go on
                    // as a new user.
                    if (documentSnapshot.exists() && documentSnapshot.get("created_at") != null) {
                        existingUser = true;
                        loginSignupFlow(user);
                    } else {
                        loginSignupFlow(user);
                    }
                } else {
                    loginSignupFlow(user);
                }
            }).addOnFailureListener(e -> {
                // The complete listener above runs on failure too, so this listener only adds a
                // stack trace.
                e.printStackTrace();
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_otp_screen, container, false);

        mLoginPresenter = new LoginPresenter();
        // The presenter is bound here, before loginSignupFlow can call login on it.
        mLoginPresenter.bindView(this);

        // Binds the @BindView fields; otpView must be bound before requestFocus, and onDestroyView
        // unbinds.
        unbinder = ButterKnife.bind(this, view);
        otpView.requestFocus();
        return view;
    }

    private void setUpToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(getView().findViewById(R.id.toolbar_base));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Verify OTP");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With a single back stack entry, Back goes to the activity; otherwise only the
                // top fragment is popped.
                if (getFragmentManager().getBackStackEntryCount() == 1) {
                    getActivity().onBackPressed();
                }else {
                    getFragmentManager().popBackStack();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpToolbar();
        Utils.showKeyboard(getActivity(),otpView);
        // The +91 prefix is fixed here, in both verification calls and in the login username.
        otpHeader.setText("OTP sent to +91-"+phoneNumber);

        // The callbacks must exist before setUpOtpMechanism passes them to verifyPhoneNumber.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d("OTPFragment", "onVerificationCompleted:" + credential);
                // Called when Firebase verifies without a typed code; sign-in starts from the
                // delivered credential.
                signInWithPhoneAuthCredential(credential);
                // signInWithPhoneAuthCredential has just set the flag to true, so this line leaves
                // it false.
                mVerificationInProgress = false;
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w("OTPFragment", "onVerificationFailed", e);

                // Both recognised kinds end like any other failure: logged, with the in-progress
                // flag cleared.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                }

                mVerificationInProgress = false;
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                Log.w("OTPFragment", "onCodeAutoRetrievalTimeOut" + verificationId);
                // The timeout also delivers the verification id, so a typed code can still be
                // checked afterwards.
                mVerificationId = verificationId;
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.w("OTPFragment", "onCodeSent" + verificationId);
                mVerificationId = verificationId;
                mToken = token;
            }
        };

        otpView.setListener(otp -> {
            // Example: "12345" is ignored; "123456" is stored and enables the verify button.
            if (!Utils.isNullOrEmpty(otp) && otp.length()==6) {
                this.otp = otp;
                btnverify.setEnabled(true);
            }
        });

        setUpOtpMechanism();
    }



    private void setUpOtpMechanism() {
        // Starts verification for "+91" plus the number. The 60-second timeout bounds automatic
        // code retrieval, and the activity argument scopes the callbacks to that activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                /*phone number to verify*/ "+91" + phoneNumber,
                /*timeout*/ 60,
                TimeUnit.SECONDS,
                /*activity*/ getActivity(),
                /*callbacks*/ mCallbacks);
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {

        // Sign-in is asynchronous; mVerificationInProgress is set to true below before this
        // listener runs.
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d("OTPFragment", "signInWithCredential:success");
                Utils.hideLoader();
                FirebaseUser firebaseUser = task.getResult().getUser();
                checkForExistingUser(firebaseUser);
            } else {
                Log.w("OTPFragment", "signInWithCredential:failure", task.getException());
                Utils.hideLoader();
                // Every failure gets the generic snackbar; an invalid-code failure also gets a
                // dialog.
                showSnackbar("Some error occured. Please try again.");

                if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                    // The verification code entered was invalid
                    if(getActivity()!=null)
                        Utils.showDialog("Entered OTP is incorrect! Please try again.", "Incorrect OTP",getActivity());
                }
            }
        });

        mVerificationInProgress = true;
    }

    private void loginSignupFlow(FirebaseUser firebaseUser) {
        if(existingUser){
            LoginRequest request = new LoginRequest();
            // The backend login identifies the user by the +91 number and the Firebase uid.
            request.username = "+91" + phoneNumber;
            request.signup_source = "mobile";
            request.signup_id_token = firebaseUser.getUid();
            mLoginPresenter.login(request);
            // The loader shown here is hidden again by showContent, showError or onLoginFailure.
            Utils.showLoader(true,getActivity(),"Logging in, Please Wait");
        }else{
            // New user: continue to the account details screen
            AccountDetailsFragment fragment = AccountDetailsFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("phone_no", phoneNumber);
            fragment.setArguments(bundle);
            attachFragment(fragment,"account_fragment");
        }
    }

    private void attachFragment(Fragment fragment, String tag) {
        // getFragmentManager() is null when the fragment is not associated with a manager. The
        // activity's manager is then used, but only while the fragment is added.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            addFragment(fragment, tag, fragmentManager);
        } else if (isAdded()) {
            AppCompatActivity appCompatActivity  = ((AppCompatActivity) getActivity());
            FragmentManager supportFragmentManager = appCompatActivity.getSupportFragmentManager();
            if(supportFragmentManager!=null){
                addFragment(fragment, tag, supportFragmentManager);
            }
        }
    }

    private void addFragment(Fragment fragment, String tag, FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container_auth, fragment, tag);
        // Added to the back stack so Back returns to this OTP screen; it also raises the count
        // that onOptionsItemSelected checks.
        transaction.addToBackStack("auth_fragment");
        transaction.commit();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restore state members from saved instance
        if (savedInstanceState != null) {
            // Only the in-progress flag is saved and restored; the verification id and token are
            // not part of the bundle.
            mVerificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, mVerificationInProgress);
    }

    private void resendVerificationCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        // Passing the token forces a new SMS. The same mCallbacks receive it, so onCodeSent
        // replaces the id and token.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+91" + phoneNumber,
                60,
                TimeUnit.SECONDS,
                getActivity(),
                mCallbacks,
                token);
        mVerificationInProgress = true;
        showSnackbar("OTP resent to +91-"+phoneNumber);
    }

    @OnClick(R.id.tvresend)
    public void onResendClick(View v) {
        resendVerificationCode(phoneNumber, mToken);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings made in onCreateView.
        unbinder.unbind();
    }

    @Override
    public void showLoading(boolean pullToRefresh) {
    }

    @Override
    public void showContent(Object object) {
        // A null result only hides the loader, and a non-LoginResponse object is ignored.
        if(object!=null){
            if(object instanceof LoginResponse){
                LoginResponse loginResponse = (LoginResponse) object;
                // A non-null user_auth_token means the login succeeded. Without one, the server
                // error is shown if there is one, then showError shows the generic message.
                if(loginResponse.user_auth_token!=null){
                    saveAndStartHomeActivity(loginResponse);
                }else {
                    Utils.hideLoader();
                    if(loginResponse.error!=null)
                    showSnackbar(loginResponse.error);
                    showError(null);
                }
            }
        }else {
            Utils.hideLoader();
        }
    }

    private void saveAndStartHomeActivity(LoginResponse loginResponse) {
        TestApp.getInstance().setAccessToken(loginResponse.user_auth_token);
        TestApp.getInstance().setUserName(loginResponse.full_name);
        if (!Utils.isNullOrEmpty(loginResponse.username)){
            // Splits on a space. "+91 12345" gives a country code "+91" and a contact "12345", and
            // "12345" alone gives only the contact. Three or more parts store neither.
            String contact[] = loginResponse.username.split(" ");
            if(contact.length == 1) {
                TestApp.getInstance().setContactNo(contact[0]);
            }
            if(contact.length == 2) {
                TestApp.getInstance().setMomCountryCode(contact[0]);
                TestApp.getInstance().setContactNo(contact[1]);
            }
        }

        // Login state is stored before the library authentication finishes; onLoginFailure clears
        // it again.
        TestApp.getInstance().setLoggedIn(true);
        TestApp.getInstance().setLastPeriodDate(loginResponse.last_period_date);
        TestApp.getInstance().setUserId(loginResponse.id);

        // on success authenticate with firebase token
        firebaseAuthenticateWithToken(loginResponse);
    }

    private void firebaseAuthenticateWithToken(LoginResponse loginResponse) {
        QuareTro.getInstance().setUserName(loginResponse.full_name);
        if (!Utils.isNullOrEmpty(loginResponse.username)){
            String contact[] = loginResponse.username.split(" ");
            // Same split as in saveAndStartHomeActivity, but only the number part is stored here
            // and the country code is dropped.
            if(contact.length == 1) {
                QuareTro.getInstance().setContactNo(contact[0]);
            }
            if(contact.length == 2) {
                QuareTro.getInstance().setContactNo(contact[1]);
            }
        }

        QuareTro.getInstance().setLoggedIn(true);
        QuareTro.getInstance().setUserId(loginResponse.id);
        QuareTro.getInstance().setLastPeriodDate(loginResponse.last_period_date);

        // Passes this fragment as the LoginUpdateListener, so the result arrives at onLoginSuccess
        // or onLoginFailure.
        QuareTro.authenticateUser(this);
    }

    private void onFirebaseAuthenticationComplete() {
        Utils.hideLoader();

        Intent intent = new Intent(TestApp.getInstance().getApplicationContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes the auth screens, so Back from the main screen cannot
        // return to the OTP screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void showError(Throwable e) {
        Utils.hideLoader();
        showSnackbar("Some error occured");
    }

    @Override
    public void onLoginSuccess() {
        onFirebaseAuthenticationComplete();
    }

    @Override
    public void onLoginFailure(String error) {
        Utils.hideLoader();
        // Clears everything written by saveAndStartHomeActivity and firebaseAuthenticateWithToken
        // before the error screen opens.
        TestApp.getInstance().clearPrefs();
        QuareTro.getInstance().clearPrefs();
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        startActivity(new Intent(TestApp.getInstance().getApplicationContext(), ErrorActivity.class));
    }

    @Override
    public void onPatientCreationSuccess() {
        // not needed here
    }

    @Override
    public void onPatientCreationFailure(String error) {

    }
}
