/*
 * Intro screen for vitals. Creating the view logs an analytics event. Once the view exists, the
 * screen sets the action bar title and colour, and its start button either closes the host when it
 * is a FragmentPlaceActivity or asks the attached UIUpdateListener activity to show "showVitals".
 * A ChatListPresenter is bound to this fragment in onCreate and unbound in onDestroy. The
 * UIUpdateListener callbacks only hide the loader on content and print the stack trace on error.
 */
package com.quaretro.vitals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.chat.BaseFragment;
import com.quaretro.chat.ChatListPresenter;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.misc.FragmentPlaceActivity;
import com.quaretro.util.Utils;
import com.google.android.material.snackbar.Snackbar;

import org.greenrobot.eventbus.EventBus;

public class VitalsInfoFragment extends BaseFragment implements UIUpdateListener {

    private static View view;
    Button btnStart;
    private Snackbar snackbar;
    private final int STATE_NO_DOCTOR = 1;
    private final int STATE_ACCEPT_PENDING = 2;
    private final int STATE_CONNECTED = 3;
    private int state;
    private UIUpdateListener listener;

    private ChatListPresenter chatListPresenter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound here and unbound in onDestroy, so the presenter holds the fragment for exactly its
        // lifetime.
        chatListPresenter = new ChatListPresenter();
        chatListPresenter.bindView(this);
        QuareTro.getInstance().setVitalsCoach(true);
    }

    public VitalsInfoFragment() {
    }

    public static VitalsInfoFragment newInstance() {
        Bundle args = new Bundle();
        VitalsInfoFragment fragment = new VitalsInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_vitals_info, container, false);


        // Tracked on every view creation, so coming back from the back stack logs the event again.
        AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_VITALS_BENEFIT_SCREEN");

        return v;
    }

    private void initUI() {

        // Uses getView(), so it can only run after onCreateView; onViewCreated calls it.
        btnStart = getView().findViewById(R.id.btnStart);
        btnStart.setOnClickListener(view -> {
            // Inside a FragmentPlaceActivity the button just closes that screen. In any other host
            // it asks the listener to switch to the vitals content.
            if (getActivity() instanceof FragmentPlaceActivity) {
                getActivity().finish();
            } else {
                // listener is null when the host activity does not implement UIUpdateListener, and
                // the button then does nothing.
                if (listener != null) {
                    listener.showContent("showVitals");
                }
            }
        });

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Vitals");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));


        // The close icon replaces the up arrow only in FragmentPlaceActivity, which is the one
        // host where the home item below finishes the activity.
        if (getActivity() instanceof FragmentPlaceActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        }
        initUI();


    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Home is reported as handled in any host, but only FragmentPlaceActivity is finished.
            case android.R.id.home:
                if (getActivity() instanceof FragmentPlaceActivity) {
                    getActivity().finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showContent(Object data) {
        Utils.hideLoader();
    }

    @Override
    public void showLoading(boolean show) {
    }


    @Override
    public void showError(Throwable throwable) {
        throwable.printStackTrace();
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        chatListPresenter.unbindView(this);
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void showSnackBar(String msg, int gravity) {
        // LENGTH_INDEFINITE keeps the bar showing until hideSnackbar dismisses it. gravity, such
        // as Gravity.TOP, sets its place on the content view.
        snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity = gravity;
        snackbarView.setLayoutParams(params);
        TextView tv = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        // Up to four lines let longer messages wrap instead of being cut off after the default
        // limit.
        tv.setMaxLines(4);
        tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        snackbar.show();
    }

    private void hideSnackbar() {
        // Covers the case where no snackbar was ever shown.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements UIUpdateListener, which the start
        // button needs outside FragmentPlaceActivity.
        if (context instanceof UIUpdateListener) {
            listener = (UIUpdateListener) context;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Vitals");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        }
    }

}
