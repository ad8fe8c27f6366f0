/*
 * Hosts the OTP screen. It creates an OtpFragment, passes on the phone number the launching intent
 * carried under "phone_no", and puts the fragment in the auth container.
 */
package com.fenvedex.app.ui.otp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvedex.app.R;
import com.quaretro.BaseActivity;

public class OtpActivity extends BaseActivity {

    private static final String TAG_OTP_FRAGMENT = "otp_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        OtpFragment fragment = OtpFragment.newInstance();
        Bundle bundle = new Bundle();
        // The same "phone_no" key is what OtpFragment reads in onCreate; a missing extra is passed
        // on as null.
        bundle.putString("phone_no", getIntent().getStringExtra("phone_no"));
        fragment.setArguments(bundle);
        attachFragment(fragment, TAG_OTP_FRAGMENT);
    }

    private void attachFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace without addToBackStack, so Back from here leaves the activity rather than
        // emptying the container.
        transaction.replace(R.id.fragment_container_auth, fragment, tag);
        transaction.commit();
    }

}
