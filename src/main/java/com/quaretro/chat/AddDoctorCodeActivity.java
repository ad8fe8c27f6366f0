/*
 * Screen where the user enters a doctor code, hospital patient ID and alias to ask to be connected
 * to a doctor. onCreate binds an AddDoctorCodePresenter, which runs the network calls and hands
 * results back through showContent or showError; when a doctor id is already stored it first
 * fetches the current doctor to refresh the stored doctor fields. Debounced text watchers enable
 * the connect button once all three fields hold text, and onClickSubmit checks again, sends the
 * request and shows a blocking progress dialog that the result callbacks dismiss. On success it
 * records analytics, stores the doctor in QuareTro, subscribes to a Firebase topic and finishes.
 */
package com.quaretro.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsConstants;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.analytics.FirstLaunchSuperProp;
import com.quaretro.misc.WebViewActivity;
import com.quaretro.models.DoctorConnectRequest;
import com.quaretro.models.DoctorConnectResponse;
import com.quaretro.models.GetCurrentDoctorResponse;
import com.quaretro.models.GetDoctorRequest;
import com.quaretro.util.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UIUpdateListener so the presenter can report loading, errors and responses back to
 * this screen.
 */
public class AddDoctorCodeActivity extends BaseActivity implements UIUpdateListener {

    Toolbar toolbar;
    TextInputLayout tilAlias, tilDocCode;
    EditText doctorCode, hospitalPatientId, mother_alias;
    TextView connectButton, tvDocCode;
    TextView footer_text;
    TextView tvPatientId;
    TextInputLayout  tilpatientId;
    /**
     * Created anew on each valid submit and dismissed only by closeDialog, which tolerates it
     * still being null.
     */
    private ProgressDialog mProgressDialog;
    AddDoctorCodePresenter addDoctorCodePresenter;
    /**
     * Holds the text-change subscriptions so onDestroy can stop them together.
     */
    CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_doctor_code);
        initUI();
        // Calling getMixPanel here also creates the shared client, which the later
        // setSuperProperties and sendEventData calls on this screen depend on.
        AnalyticsHelper.getInstance().getMixPanel(this).track(AnalyticsConstants.VIEW_CONNECTWITHDOCTOR_SCREEN);

        addDoctorCodePresenter = new AddDoctorCodePresenter();
        // The view must be bound before getDoctor, since the presenter skips any request while no
        // listener is attached.
        addDoctorCodePresenter.bindView(this);

        // Prefilling the alias also feeds the alias text watcher, so only the other two fields are
        // left for the user to fill.
        mother_alias.setText(QuareTro.getInstance().getUserName());

        // A doctor id above 0 means one is stored; 0 is the value written when the current doctor
        // is cleared in showContent.
        if (QuareTro.getInstance().isLoggedIn() && QuareTro.getInstance().getDoctorId() > 0) {
            GetDoctorRequest req = new GetDoctorRequest();
            req.doctor_id = QuareTro.getInstance().getDoctorId();
            addDoctorCodePresenter.getDoctor(req);
        }

        // The keyboard Send action on the patient ID field submits exactly like the button;
        // returning true consumes the action so the keyboard does nothing more with it.
        hospitalPatientId.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                onClickSubmit(v);
                return true;
            }
            return false;

        });

        //live validations
        disposable.add(RxTextView.textChanges(doctorCode)
                .debounce(1500, TimeUnit.MILLISECONDS)// default Scheduler is Computation
                .map(charSequence -> charSequence.toString())
                .subscribe(query -> validateFields()));
        // RxTextView emits the current text on subscribe and then each change; debounce waits for
        // 1.5 s of no typing and delivers on a computation thread, so validateFields runs off the
        // main thread.
        disposable.add(RxTextView.textChanges(mother_alias)
                .debounce(1500, TimeUnit.MILLISECONDS)// default Scheduler is Computation
                .map(charSequence -> charSequence.toString())
                .subscribe(query -> validateFields()));
        disposable.add(RxTextView.textChanges(hospitalPatientId)
                .debounce(1500, TimeUnit.MILLISECONDS)// default Scheduler is Computation
                .map(charSequence -> charSequence.toString())
                .subscribe(query -> validateFields()));


    }

    /**
     * Only ever enables the button and never disables it, so clearing a field after it turned on
     * leaves it enabled; onClickSubmit therefore repeats the checks before sending.
     */
    private void validateFields() {
        String docCode= doctorCode.getText().toString();
        String patientId= hospitalPatientId.getText().toString();
        String alias= mother_alias.getText().toString();
        if(!Utils.isNullOrEmpty(docCode) & !Utils.isNullOrEmpty(alias) & !Utils.isNullOrEmpty(patientId.trim())){
            // The debounced call arrives on a background thread, and views may only be changed on
            // the main thread.
            runOnUiThread(() -> connectButton.setEnabled(true));
        }
    }

    /**
     * Looks up every view; it must run before anything else in onCreate touches a field. The
     * button starts disabled until validateFields finds all three fields filled.
     */
    private void initUI() {
        doctorCode = findViewById(R.id.doctor_code);
        tilDocCode = findViewById(R.id.tilDocCode);
        hospitalPatientId = findViewById(R.id.hospital_patient_id);
        mother_alias = findViewById(R.id.mother_alias);
        tilAlias = findViewById(R.id.tilalias);
        toolbar = findViewById(R.id.toolbar);
        connectButton = findViewById(R.id.connect_button);
        connectButton.setEnabled(false);
        connectButton.setOnClickListener(view -> onClickSubmit(view));
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        setStatusBarColor(R.color.colorPrimaryDark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The close icon set as the up indicator is handled in onOptionsItemSelected as a back
        // press.
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        tvDocCode= findViewById(R.id.tvdoccode);
        // Tapping the doctor-code label explains what a doctor ID is in a dismissable dialog; the
        // patient-ID label does the same below.
        tvDocCode.setOnClickListener(view -> {
            AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.doc_id_info_title);
            alertDialogBuilder
                    .setMessage(R.string.doc_id_info_msg)
                    .setCancelable(true)
                    .setNegativeButton("OK", (dialog, id) -> dialog.cancel());

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        });
        tilpatientId=findViewById(R.id.tilpatientId);
        tvPatientId=findViewById(R.id.tvpatientid);
        tvPatientId.setOnClickListener(view -> {
            AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.patient_id_info_title);
            alertDialogBuilder
                    .setMessage(R.string.patient_id_info_msg)
                    .setCancelable(true)
                    .setNegativeButton("OK", (dialog, id) -> dialog.cancel());

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        });

        footer_text = findViewById(R.id.footer_text);
        // The footer opens the terms page in the in-app web view.
        footer_text.setOnClickListener(view -> onTncclick(view));
    }

    public void onTncclick(View view) {
        // WebViewActivity reads the page address from the "link" extra.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("link", getString(R.string.tnclink));
        startActivity(intent);

    }


    /**
     * Left empty because this screen drives its own progress dialog from onClickSubmit and
     * closeDialog.
     */
    @Override
    public void showLoading(boolean loading) {

    }

    /**
     * Only dismisses the dialog and prints the trace; the user gets no message and can submit
     * again.
     */
    @Override
    public void showError(Throwable e) {
        closeDialog();
        e.printStackTrace();
    }

    /**
     * Both presenter requests report here, so the handler branches on the response type.
     */
    @Override
    public void showContent(Object obj) {

        if (obj instanceof DoctorConnectResponse) {
            closeDialog();
            DoctorConnectResponse response = (DoctorConnectResponse) obj;
            QuareTro instance = QuareTro.getInstance();
            // Success needs error explicitly false or success explicitly true; if both are null
            // the failure branch runs. For example error=null, success=true succeeds, while
            // error=true, success=null fails.
            if ((response.error != null && !response.error) || (response.success != null && response.success)) {

                try {
                    // Only the patient ID and name are set; the other fields stay null, are
                    // dropped by Gson, and so leave existing super properties untouched.
                    FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
                    firstLaunchSuperProp.patient_MRN=  hospitalPatientId.getText().toString();
                    firstLaunchSuperProp.patient_full_name= mother_alias.getText().toString();
                    AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);

                    JSONObject jsonObject= new JSONObject();
                    jsonObject.put(AnalyticsConstants.PROP_REQ_DOC_CODE, doctorCode.getText().toString());
                    jsonObject.put(AnalyticsConstants.PROP_REQ_DOC_NAME, response.name);
                    AnalyticsHelper.getInstance().sendEventData(AnalyticsConstants.SENDREQUEST_DOCTOR_SUCCESS, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty alias keeps the previously stored alias name.
                String aliasName = mother_alias.getText().toString();
                if (!Utils.isNullOrEmpty(aliasName)) {
                    QuareTro.getInstance().setUserAliasName(aliasName);
                }
                instance.setDoctorName(response.name);
                instance.setDoctorId(response.doctor_id);
                showSnackBar(getString(R.string.doc_code_req_sent_msg) + response.name);
                // The topic is the doctor id and user id joined by an underscore, e.g. doctor 42
                // and user 7 give "42_7".
                FirebaseMessaging.getInstance().subscribeToTopic(response.doctor_id + "_" + instance.getUserId());
                // Finishing returns the user to the screen that opened this one.
                finish();
            } else {

                try {
                    JSONObject jsonObject= new JSONObject();
                    // The server-supplied reason is recorded with the failure event before the
                    // generic error toast.
                    jsonObject.put(AnalyticsConstants.PROP_FAILURE_REASON, response.reason);
                    AnalyticsHelper.getInstance().sendEventData(AnalyticsConstants.SENDREQUEST_DOCTOR_FAILURE, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Toast.makeText(this, R.string.doc_code_req_error, Toast.LENGTH_LONG).show();
            }
        }
        // Reply to the getDoctor call made from onCreate for an already stored doctor.
        if(obj instanceof GetCurrentDoctorResponse){
            closeDialog();
            GetCurrentDoctorResponse response = (GetCurrentDoctorResponse) obj;
            QuareTro instance = QuareTro.getInstance();
            if (response != null) {
                // A response without a current doctor clears the stored one.
                if (!response.success) {
                    instance.setDoctorName(null);
                    instance.setDoctorAcceptStatus(0);
                    instance.setDoctorId(0);
                } else {
                    // Only the first entry in doctors is used, so a success reply is expected to
                    // carry at least one; an empty list would throw IndexOutOfBoundsException
                    // here.
                    instance.setDoctorName(response.doctors.get(0).name);
                    instance.setDoctorAcceptStatus(response.doctors.get(0).doctor_accept_status);
                    instance.setDoctorId(response.doctors.get(0).doctor_id);
                    instance.setDoctorProfilePic(response.doctors.get(0).profile_pic_url);
                    instance.setDoctorChatId(response.doctors.get(0).patient_chat_id);
                    // When the doctor has no hospital, the previously stored hospital id and name
                    // are kept.
                    if (response.doctors.get(0).hospital != null) {
                        instance.setHospitalId(response.doctors.get(0).hospital.hospital_id);
                        instance.setHospitalName(response.doctors.get(0).hospital.name);
                    }
                }
            } else {
                Toast.makeText(this, R.string.doc_code_req_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the consultation chat only when both a doctor id and a chat id are stored; the
     * new-task and clear-task flags drop this screen and the rest of the back stack so back does
     * not return here.
     */
    private void onFirebaseAuthenticationComplete() {
        if (QuareTro.getInstance().getDoctorId() > 0 && !Utils.isNullOrEmpty(QuareTro.getInstance().getDoctorChatId())) {
            Intent intent = new Intent(this, DoctorConsultationChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Records the tap, flags each empty field separately so all missing fields show errors at
     * once, and sends the request only when all three are filled.
     */
    public void onClickSubmit(View view) {
        AnalyticsHelper.getInstance().getMixPanel(this).track(AnalyticsConstants.TAP_SENDREQUEST_DOCTOR);
        String docCode = doctorCode.getText().toString();
        String patientId = hospitalPatientId.getText().toString();
        String aliasName = mother_alias.getText().toString();
        DoctorConnectRequest request = new DoctorConnectRequest();
        if(!Utils.isNullOrEmpty(patientId)) {
            request.hospital_patient_id = hospitalPatientId.getText().toString();
        }
        if(! Utils.isNullOrEmpty(aliasName)) {
            tilAlias.setErrorEnabled(false);
            request.mother_alias = mother_alias.getText().toString();
        }else {
            tilAlias.setErrorEnabled(true);
            tilAlias.setError(getString(R.string.doc_code_patient_alias_error));
        }
        if(! Utils.isNullOrEmpty(docCode)) {
            tilDocCode.setErrorEnabled(false);
            request.refer_code = docCode;
        } else {
            tilDocCode.setErrorEnabled(true);
            tilDocCode.setError(getString(R.string.doc_code_empty_error));
        }
        if(! Utils.isNullOrEmpty(patientId)) {
            tilpatientId.setErrorEnabled(false);
            request.hospital_patient_id=patientId;
        } else {
            tilpatientId.setErrorEnabled(true);
            tilpatientId.setError(getString(R.string.mrn_empty_error));
        }
        // The request is sent before the dialog appears; the dialog cannot be cancelled, so only
        // showContent or showError closes it.
        if(!Utils.isNullOrEmpty(docCode) && !Utils.isNullOrEmpty(aliasName) && !Utils.isNullOrEmpty(patientId)){
            request.refer_code = docCode;
            addDoctorCodePresenter.connectWithDoctor(request);
            // Each submit replaces the stored dialog reference with a new one.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.loading_doc_code));
            mProgressDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar close icon behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissal errors, such as the window already being gone, are swallowed so a late response
     * cannot crash the screen.
     */
    private void closeDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindView and the text watchers in onCreate.
        addDoctorCodePresenter.unbindView(this);
        // Stops pending debounced callbacks so none reaches the views after the activity is
        // destroyed.
        disposable.dispose();
        super.onDestroy();
    }
}
