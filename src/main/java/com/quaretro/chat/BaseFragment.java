package com.quaretro.chat;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * Base of the kit's fragments and the host's sign-in fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Does nothing once the fragment has left its activity: it is called from async callbacks.
     */
    public void showSnackbar(String msg) {
        if (getActivity() != null) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
        }
    }

    public void showSnackBar(String msg, int gravity) {
        if (getActivity() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = gravity | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);
        snackbar.show();
    }
}
