package com.quaretro.misc;

import android.os.Bundle;

import com.quaretro.BaseActivity;
import com.quaretro.analytics.AnalyticsConstants;
import com.quaretro.analytics.AnalyticsHelper;

import quaretro.com.quaretro.R;

/**
 * Shown when the kit could not start: a failed hand-shake or a refused sign-in.
 */
public class ErrorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        AnalyticsHelper.getInstance().getMixPanel(this).track(AnalyticsConstants.VIEW_SDK_FAILURE_SCREEN);
    }
}
