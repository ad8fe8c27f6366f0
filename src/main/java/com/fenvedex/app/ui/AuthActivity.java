/*
 * Entry screen for authentication. On creation it either sends an already logged-in QuareTro user
 * to MainActivity and finishes, or shows AuthFragment in fragment_container_auth. When
 * BaseActivity reports an unauthorized event, it shows a dialog that closes only through OK. OK
 * clears both stores, marks QuareTro logged out and restarts this activity.
 */
package com.fenvedex.app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvedex.app.MainActivity;
import com.fenvedex.app.R;
import com.fenvedex.app.TestApp;
import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;

public class AuthActivity extends BaseActivity {

    private static final String TAG_LOGIN_FRAGMENT = "current_fragment";
    public static final String TAG_AUTH_FRAGMENT = "auth_fragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_login);
        showView();
        // Runs after showView, so the isLoggedIn check there happens before initSDK is called.
        QuareTro.initSDK();
    }


    private void showView() {
        if (QuareTro.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            attachFragment(new AuthFragment(), TAG_LOGIN_FRAGMENT);
        }
    }

    private void attachFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out whatever is in the container. This first fragment is not added to the
        // back stack.
        fragmentTransaction.replace(R.id.fragment_container_auth, fragment, tag);
        fragmentTransaction.commit();
    }

    @Override
    protected void handleUnauthorizedEvent() {
        super.handleUnauthorizedEvent();
        // runOnUiThread lets the dialog be built whichever thread the event arrives on.
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Session error");
            builder.setMessage("Current session has ended due to some error.Kindly login again to access the app")
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, id) -> {
                        TestApp.getInstance().clearPrefs();
                        QuareTro.getInstance().clearPrefs();
                        QuareTro.getInstance().setLoggedIn(false);
                        startActivity(new Intent(this, AuthActivity.class));
                        this.finish();
                    });

            AlertDialog alert = builder.create();
            alert.show();
        });

    }
}
