/*
 * Drives the signup screen from input to patient creation. The name field enables the create
 * button, and the date picker fills the last period date. createAccountClick builds a
 * SignupRequest and sends it through LoginPresenter, which reports back through showContent or
 * showError. A response with a token is saved to TestApp and QuareTro, and kit authentication
 * starts with this fragment as its LoginUpdateListener. On success the add_patient screen opens,
 * and RESULT_OK from it, or onPatientCreationSuccess, clears the task and opens MainActivity.
 */
package com.fenvedex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenvedex.app.MainActivity;
import com.fenvedex.app.R;
import com.fenvedex.app.TestApp;
import com.fenvedex.app.Utils;
import com.fenvedex.app.model.SignupRequest;
import com.fenvedex.app.model.SignupResponse;
import com.fenvedex.app.presenter.LoginPresenter;
import com.quaretro.QuareTro;
import com.quaretro.chat.BaseFragment;
import com.quaretro.misc.ErrorActivity;
import com.quaretro.misc.FragmentPlaceActivity;
import com.quaretro.timeline.DatePickerFragment;
import com.quaretro.util.LoginUpdateListener;
import com.quaretro.views.TextViewLatoBold;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the user's name and sends signup. It stores the returned session in TestApp and
 * QuareTro, authenticates the kit, then opens patient creation.
 */
public class AccountDetailsFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, UIUpdateListener, LoginUpdateListener {

    /**
     * Read from the "phone_no" argument in onCreate. createAccountClick joins it to a fixed "+91"
     * to form the signup username.
     */
    private String phoneNumber;

    @BindView(R.id.toolbar_base)
    Toolbar toolbarBase;
    @BindView(R.id.nameheader)
    TextViewLatoBold nameheader;
    @BindView(R.id.name)
    EditText name;
    @BindView(R.id.lpdHeader)
    TextViewLatoBold lpdHeader;
    @BindView(R.id.lpd)
    TextView lpd;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.forgot_password)
    TextViewLatoBold forgotPassword;
    @BindView(R.id.createAccount)
    Button createAccount;
    /**
     * Created and bound to this fragment in every onCreateView. Its results come back through the
     * UIUpdateListener methods below.
     */
    private LoginPresenter mLoginPresenter;
    Unbinder unbinder;
    /**
     * Request code for the add-patient screen. onActivityResult does not check it and reacts only
     * to RESULT_OK.
     */
    private static final int REQ_ADD_PATIENT = 1001;

    public static AccountDetailsFragment newInstance() {
        AccountDetailsFragment fragment = new AccountDetailsFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced here, so arguments holding "phone_no" must be set before
        // the fragment is created. newInstance does not set them.
        phoneNumber = getArguments().getString("phone_no");
        // Without this, the fragment's onOptionsItemSelected would not receive the toolbar's home
        // button.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        mLoginPresenter=new LoginPresenter();
        // Binding first gives the presenter a listener. Without one, signUp returns without
        // sending anything.
        mLoginPresenter.bindView(this);
        // ButterKnife fills the @BindView fields through AccountDetailsFragment_ViewBinding. lpd,
        // name and createAccount are used below, so this must run before them.
        unbinder = ButterKnife.bind(this, view);
        view.findViewById(R.id.createAccount).setOnClickListener(this::createAccountClick);
        lpd.setOnClickListener(v -> {
            Calendar now = Calendar.getInstance();
            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    this,
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            );
            // now moves back 304 days for the minimum and then forward 303 days, which leaves it
            // one day before today for the maximum.
            now.add(Calendar.DAY_OF_MONTH, -304);
            dpd.setMinDate(now);
            now.add(Calendar.DAY_OF_MONTH, 303);
            dpd.setMaxDate(now);
            dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
        });
        // isValidated is checked again on every text change, so the button stays enabled only
        // while the name is non-empty. The date field plays no part.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isValidated()) {
                    createAccount.setEnabled(true);
                } else {
                    createAccount.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpToolbar();

    }

    /**
     * Writes a document in the sdk_user collection, keyed by the current Firebase uid, holding
     * only created_at in epoch milliseconds. Firestore's set replaces any existing document. The
     * listener logs the same message whether the task succeeded or failed.
     */
    private void setExistingUser() {
        Map<String, Object> map = new HashMap<>();
        Date date = new Date();
        map.put("created_at", date.getTime());
        FirebaseFirestore.getInstance().collection("sdk_user")
                .document(FirebaseAuth.getInstance().getUid()).set(map).addOnCompleteListener(task -> {
            Log.e("USER SET","Success");
        });
    }

    /**
     * Reads getView(), so it must run once the view exists, which is why onViewCreated calls it.
     * The casts require the host activity to be an AppCompatActivity.
     */
    private void setUpToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(getView().findViewById(R.id.toolbar_base));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Create Account");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (item.getItemId() == android.R.id.home) {
                    // With a single back-stack entry, the activity's own back handling runs.
                    // Otherwise only the top entry is popped.
                    if (getFragmentManager().getBackStackEntryCount() == 1) getActivity().onBackPressed();
                    else getFragmentManager().popBackStack();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isValidated() {
        if (Utils.isNullOrEmpty(name.getText().toString())) {
            return false;
        } else return true;
    }

    public void createAccountClick(View view) {
        if (isValidated()) {
            // Date's getYear counts from 1900 and getMonth from 0, which is why the fallback below
            // adds 1900 and 1.
            Date now = new Date();
            // The picked last period date, or today's date when none was picked
            String lpdForReq = lpd.getText().length() > 0 ? lpd.getText().toString()
                    : (now.getYear() + 1900) + "/" + (now.getMonth() + 1) + "/" + DatePickerFragment.getDay(now.getDate());
            // Disabled to block repeat submits. It is re-enabled by showError, the failing
            // branches of showContent, onFirebaseAuthenticationComplete and onLoginFailure.
            createAccount.setEnabled(false);

            SignupRequest signupRequest = new SignupRequest();
            // The country code is fixed, and phoneNumber is appended to it as it is.
            signupRequest.username = "+91" + phoneNumber;
            signupRequest.signup_source = "mobile";
            signupRequest.full_name = name.getText().toString();
            signupRequest.last_period_date = lpdForReq;
            // Sends the current Firebase user's uid. It is null when no Firebase user is signed
            // in.
            signupRequest.signup_id_token = FirebaseAuth.getInstance().getUid();
            mLoginPresenter.signUp(signupRequest);
            // The loader is shown after signUp has started. showError, the failing branches of
            // showContent, and the auth callbacks hide it.
            Utils.showLoader(true, getActivity(), "Signing Up, Please Wait..");
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All bound views are null after this. onFirebaseAuthenticationComplete and
        // onLoginFailure check createAccount for null before using it.
        unbinder.unbind();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Both parts come from DatePickerFragment helpers, and the month is built from the
        // zero-based monthOfYear the dialog supplies.
        String day = DatePickerFragment.getDay(dayOfMonth);
        String month = DatePickerFragment.getMonth(monthOfYear);
        // createAccountClick sends the date shown here.
        lpd.setText(year + "/" + month + "/" + day);
    }

    @Override
    public void showContent(Object object) {
        // A null result resets only the button and the loader, with no message. A non-null result
        // of any other type is ignored and leaves the loader showing.
        if (object != null) {
            if (object instanceof SignupResponse) {
                SignupResponse signupResponse = ((SignupResponse) object);

                // The auth token alone decides success. Without it, the server's error text, if
                // there is any, is shown, and then showError resets the UI.
                if (signupResponse.user_auth_token != null) {
                    saveAndStartHomeActivity(signupResponse);
                }else {
                    createAccount.setEnabled(true);
                    Utils.hideLoader();
                    if (signupResponse.error != null) {
                        showSnackbar(signupResponse.error);
                    }
                    showError(null);
                }
            }
        } else {
            createAccount.setEnabled(true);
            Utils.hideLoader();
        }
    }


    /**
     * Saves the session to TestApp. The username is split on spaces: "+91 12345" stores code "+91"
     * and number "12345", a single part is stored as the number, and three or more parts store
     * neither.
     */
    private void saveAndStartHomeActivity(SignupResponse signupResponse) {
        TestApp.getInstance().setAccessToken(signupResponse.user_auth_token);
        TestApp.getInstance().setUserName(signupResponse.full_name);
        if (!Utils.isNullOrEmpty(signupResponse.username)) {
            String contact[] = signupResponse.username.split(" ");
            if (contact.length==1)
                TestApp.getInstance().setContactNo(contact[0]);
            if (contact.length==2) {
                TestApp.getInstance().setMomCountryCode(contact[0]);
                TestApp.getInstance().setContactNo(contact[1]);
            }
        }
        TestApp.getInstance().setLoggedIn(true);
        TestApp.getInstance().setLastPeriodDate(signupResponse.last_period_date);

        TestApp.getInstance().setUserId(signupResponse.id);

        // Runs alongside the kit authentication below, and its result does not hold up navigation.
        setExistingUser();

        firebaseAuthenticateWithToken(signupResponse);
    }

    /**
     * Copies the session into QuareTro, keeping only the number part of a two-part username and no
     * access token. It then starts kit authentication with this fragment as the
     * LoginUpdateListener.
     */
    private void firebaseAuthenticateWithToken(SignupResponse signupResponse) {
        QuareTro.getInstance().setUserName(signupResponse.full_name);
        QuareTro.getInstance().setLoggedIn(true);
        QuareTro.getInstance().setUserId(signupResponse.id);
        QuareTro.getInstance().setLastPeriodDate(signupResponse.last_period_date);
        if (!Utils.isNullOrEmpty(signupResponse.username)) {
            String contact[] = signupResponse.username.split(" ");
            if (contact.length==1)
                QuareTro.getInstance().setContactNo(contact[0]);
            if (contact.length==2)
                QuareTro.getInstance().setContactNo(contact[1]);
        }
        QuareTro.authenticateUser(this);
    }

    /**
     * Opens FragmentPlaceActivity on its add_patient fragment, with source_home set to false. That
     * screen's result returns to onActivityResult.
     */
    private void onFirebaseAuthenticationComplete() {
        if(createAccount!=null) {
            createAccount.setEnabled(true);
        }
        Utils.hideLoader();
        Intent intent = new Intent(TestApp.getInstance().getApplicationContext(), FragmentPlaceActivity.class);
        intent.putExtra("fragment", "add_patient");
        intent.putExtra("source_home",false);
        startActivityForResult(intent, REQ_ADD_PATIENT);
    }

    /**
     * Resets the button and the loader for any failure, whatever the throwable is. No message is
     * shown here.
     */
    @Override
    public void showError(Throwable e) {
        createAccount.setEnabled(true);
        Utils.hideLoader();
    }

    @Override
    public void showLoading(boolean show) {
        //Nothing to do here
    }

    /**
     * Runs after kit authentication succeeds. The toast appears once the add-patient screen has
     * already been started.
     */
    @Override
    public void onLoginSuccess() {
        onFirebaseAuthenticationComplete();
        Toast.makeText(getActivity(), "Account has been created Successfully", Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the preferences of both TestApp and QuareTro before opening ErrorActivity, and it
     * does not open the add-patient screen.
     */
    @Override
    public void onLoginFailure(String errorMessage) {
        if(createAccount!=null) {
            createAccount.setEnabled(true);
        }
        Utils.hideLoader();
        TestApp.getInstance().clearPrefs();
        QuareTro.getInstance().clearPrefs();
        startActivity(new Intent(TestApp.getInstance().getApplicationContext(), ErrorActivity.class));
    }

    @Override
    public void onPatientCreationSuccess() {
        Intent mainIntent = new Intent(TestApp.getInstance().getApplicationContext(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes the auth screens from the task, so pressing Back from
        // MainActivity does not return to them.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        getActivity().finish();
    }

    @Override
    public void onPatientCreationFailure(String message) {

    }

    /**
     * Any RESULT_OK, whatever the requestCode, does the same as onPatientCreationSuccess. Any
     * other result leaves the user on this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Intent mainIntent = new Intent(TestApp.getInstance().getApplicationContext(), MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            getActivity().finish();
        }
    }
}
