/*
 * Shows the auth landing view, whose connect button swaps LoginFragment into the activity's
 * container. The transaction is added to the back stack under AuthActivity.TAG_AUTH_FRAGMENT, so
 * pressing Back brings this fragment back.
 */
package com.fenvedex.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvedex.app.R;
import com.quaretro.chat.BaseFragment;

public class AuthFragment extends BaseFragment {

    private static final String TAG_LOGIN_FRAGMENT = "login_fragment";
    private static final String TAG_SIGNUP_FRAGMENT = "signup_fragment";

    public static AuthFragment newInstance() {
        return new AuthFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth, container, false);
        view.findViewById(R.id.btnConnect).setOnClickListener(this::loginClicked);
        return view;
    }

    public void loginClicked(View view) {
        attachFragment(new LoginFragment(), TAG_LOGIN_FRAGMENT);
    }

    private void attachFragment(Fragment fragment, String tag) {
        // Uses the manager that holds this fragment, so the container id refers to the one
        // AuthActivity filled.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container_auth, fragment, tag);
        fragmentTransaction.addToBackStack(AuthActivity.TAG_AUTH_FRAGMENT);
        fragmentTransaction.commit();
    }
}
