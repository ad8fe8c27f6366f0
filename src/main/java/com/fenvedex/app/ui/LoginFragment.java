/*
 * Login screen that takes an email address or phone number and, once it passes validation, hands
 * it to an OTP fragment pushed on the back stack. A second path runs through a LoginPresenter
 * bound in onCreate: a LoginResponse delivered to showContent is saved into both the TestApp store
 * and the QuareTro SDK. QuareTro.authenticateUser then reports back through the
 * LoginUpdateListener callbacks. Success clears the task and opens MainActivity; failure wipes
 * both stores and opens ErrorActivity.
 */
package com.fenvedex.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenvedex.app.MainActivity;
import com.fenvedex.app.R;
import com.fenvedex.app.TestApp;
import com.fenvedex.app.Utils;
import com.fenvedex.app.model.LoginResponse;
import com.fenvedex.app.presenter.LoginPresenter;
import com.fenvedex.app.ui.otp.OtpFragment;
import com.quaretro.QuareTro;
import com.quaretro.misc.ErrorActivity;
import com.quaretro.util.LoginUpdateListener;

public class LoginFragment extends Fragment implements UIUpdateListener, LoginUpdateListener {
    private static final String TAG_LOGIN_FRAGMENT = "login_fragment";
    @BindView(R.id.login_btn)
    Button loginBtn;
    @BindView(R.id.username)
    EditText mUsername;
    @BindView(R.id.password)
    EditText mPassword;
    private LoginPresenter mLoginPresenter;
    /**
     * Created once in onCreate with the logging-in message, then shown or dismissed by
     * showLoading.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //Binding me with presenter, it will give response to me about Asynchronous calls
        mLoginPresenter = new LoginPresenter();
        mLoginPresenter.bindView(this);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.logging_in));
    }

    /**
     * Needs the fragment's view, so it runs from onViewCreated rather than onCreate; the host must
     * be an AppCompatActivity or the casts throw ClassCastException.
     */
    private void setUpToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(getView().findViewById(R.id.toolbar_base));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Add Phone Number");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, view);

        // Pressing the keyboard's Send action takes the same path as tapping the button, including
        // the check in isValidated.
        mUsername.requestFocus();
        mUsername.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                onClickLogin(v);
                handled = true;
            }
            return handled;
        });

        mUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the button enabled only while the current text is an email address or a
                // phone number, re-checked on every change.
                if (Utils.isEmailAddress(mUsername.getText().toString())||
                        Utils.isPhoneNumber(mUsername.getText().toString())){
                    loginBtn.setEnabled(true);
                }
                else
                    loginBtn.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpToolbar();
        Utils.showKeyboard(getActivity(), mUsername);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Acts like the back key; the return value still comes from the superclass, so the
            // item is not reported as consumed here.
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.login_btn)
    public void onClickLogin(View view) {
        // The text goes to the OTP fragment under "phone_no" whether it matched as a phone number
        // or as an email address.
        if (isValidated()) {
            OtpFragment otpFragment = new OtpFragment();
            Bundle bundle = new Bundle();
            bundle.putString("phone_no", mUsername.getText().toString());
            otpFragment.setArguments(bundle);
            attachFragment(otpFragment, TAG_LOGIN_FRAGMENT);
        }
    }

    /**
     * Repeats the text watcher's check because the keyboard Send action can call onClickLogin
     * while the button is disabled; on failure it shows a toast and does not proceed.
     */
    private boolean isValidated() {
        if (Utils.isEmailAddress(mUsername.getText().toString()) ||
                Utils.isPhoneNumber(mUsername.getText().toString())) {
            return true;
        }

        Toast.makeText(getActivity(), R.string.valid_email_or_number, Toast.LENGTH_SHORT).show();
        return false;

    }

    @Override
    public void showLoading(boolean pullToRefresh) {
        if (getActivity() != null) {
            // With pullToRefresh false and the dialog showing, the dialog is dismissed. In every
            // other case it is shown, so a call with false while nothing is showing opens it.
            if (!pullToRefresh && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            else
                mProgressDialog.show();
        }
    }

    @Override
    public void showContent(Object content) {
        if (content != null) {
            LoginResponse loginResponse = (LoginResponse) content;
            // A response without a token counts as a failure and goes to showError(null), which
            // shows the generic toast with no stack trace; null content is ignored.
            if (loginResponse.user_auth_token != null) {
                saveAndStartHomeActivity(loginResponse);
            } else {
                showError(null);
            }
        }
    }

    private void saveAndStartHomeActivity(LoginResponse loginResponse) {
        TestApp.getInstance().setAccessToken(loginResponse.user_auth_token);
        TestApp.getInstance().setUserName(loginResponse.full_name);
        TestApp.getInstance().setUserId(loginResponse.id);
        if (!Utils.isNullOrEmpty(loginResponse.username)) {
            // The username is split on single spaces. One part is the contact number, and two
            // parts are the country code followed by the number, so "A B" stores A as the code and
            // B as the number. Three or more parts store neither.
            String[] phone_no = loginResponse.username.split(" ");
            if (phone_no.length == 1)
                TestApp.getInstance().setContactNo(phone_no[0]);
            if (phone_no.length == 2) {
                TestApp.getInstance().setMomCountryCode(phone_no[0]);
                TestApp.getInstance().setContactNo(phone_no[1]);
            }
        }
        TestApp.getInstance().setLoggedIn(true);
        TestApp.getInstance().setLastPeriodDate(loginResponse.last_period_date);
        firebaseAuthenticateWithToken(loginResponse);
    }

    private void firebaseAuthenticateWithToken(LoginResponse loginResponse) {
        QuareTro.getInstance().setUserName(loginResponse.full_name);
        QuareTro.getInstance().setLoggedIn(true);
        QuareTro.getInstance().setUserId(loginResponse.id);
        QuareTro.getInstance().setLastPeriodDate(loginResponse.last_period_date);
        if (!Utils.isNullOrEmpty(loginResponse.username)) {
            String[] phone_no = loginResponse.username.split(" ");
            if (phone_no.length == 1)
                QuareTro.getInstance().setContactNo(phone_no[0]);
            // Unlike the TestApp copy, the SDK gets only the number; the country-code part is not
            // stored here.
            if (phone_no.length == 2) {
                QuareTro.getInstance().setContactNo(phone_no[1]);
            }
        }
        // This fragment is passed as the LoginUpdateListener, so the outcome is handled in
        // onLoginSuccess or onLoginFailure below.
        QuareTro.authenticateUser(this);
    }

    private void onFirebaseAuthenticationComplete() {
        Intent intent = new Intent(TestApp.getInstance().getApplicationContext(), MainActivity.class);
        // Clearing the task removes the login screens, so Back from MainActivity does not return
        // to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void showError(Throwable error) {
        if (error != null)
            error.printStackTrace();
        Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindView call in onCreate.
        mLoginPresenter.unbindView(this);
    }

    @Override
    public void onLoginSuccess() {
        Toast.makeText(getActivity(), "Account has been created Successfully", Toast.LENGTH_LONG).show();
        onFirebaseAuthenticationComplete();
    }

    @Override
    public void onLoginFailure(String e) {
        // Both stores are wiped so the values written by saveAndStartHomeActivity and
        // firebaseAuthenticateWithToken do not persist. clearSDKPrefs also resets the SDK's token
        // and doctor fields to null or -1.
        TestApp.getInstance().clearPrefs();
        clearSDKPrefs();
        Toast.makeText(getActivity(), "Account with this phone number exists, please use another phone number to create your account", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(TestApp.getInstance().getApplicationContext(), ErrorActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPatientCreationSuccess() {

    }

    @Override
    public void onPatientCreationFailure(String error) {

    }

    //Resets the session values stored in the SDK
    private void clearSDKPrefs() {
        QuareTro.getInstance().setAccessToken(null);
        QuareTro.getInstance().setLoggedIn(false);
        QuareTro.getInstance().setDoctorId(-1L);
        QuareTro.getInstance().setDoctorName(null);
        QuareTro.getInstance().setDoctorAcceptStatus(-1);
        QuareTro.getInstance().setDoctorChatId(null);
    }

    private void attachFragment(Fragment primaryFragment, String tag) {
        final FragmentManager manager = getFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        // The back-stack entry and the replace belong to one transaction, so their order here does
        // not matter; Back then returns to this login fragment.
        tx.addToBackStack(tag);
        tx.replace(R.id.fragment_container_auth, primaryFragment, tag);
        tx.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
