/*
 * Keeps one process-wide Mixpanel client and passes identify, alias, tracking, super-property and
 * flush calls to it. getMixPanel must be called first, because it lazily builds the client from a
 * string-resource token and every other method dereferences mMixPanel unchecked, so an earlier
 * call throws NullPointerException.
 */
package com.quaretro.analytics;

import android.content.Context;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsHelper {

    private final String TAG = AnalyticsHelper.class.getSimpleName();
    private MixpanelAPI mMixPanel;

    private static AnalyticsHelper ourInstance = new AnalyticsHelper();

    public static AnalyticsHelper getInstance() {
        return ourInstance;
    }

    private AnalyticsHelper() {
    }


    public MixpanelAPI getMixPanel(Context context) {
        // The client is created only once, so a context passed on later calls is ignored.
        if (mMixPanel == null) {
            mMixPanel = MixpanelAPI.getInstance(context, context.getString(R.string.MIXPANEL_TOKEN));
        }
        return mMixPanel;
    }

    public void setIdentifier() {
        // Both the event stream and the people profile are keyed by the contact number, and only
        // when logged in.
        if(QuareTro.getInstance().isLoggedIn()){
            mMixPanel.identify(QuareTro.getInstance().getContactNo());
            mMixPanel.getPeople().identify(QuareTro.getInstance().getContactNo());
        }
    }

    public void setAlias(String identifier) {
        mMixPanel.alias(identifier, null);
        if(QuareTro.getInstance().isLoggedIn()){
            mMixPanel.identify(QuareTro.getInstance().getContactNo());
            mMixPanel.getPeople().identify(QuareTro.getInstance().getContactNo());
        }
    }

    public void sendEventData(String eventName, JSONObject object) {
        mMixPanel.track(eventName , object);
    }

    public void setSuperProperties(Object obj){
        Gson gson = new Gson();
        // Gson skips null fields by default, so only the fields a caller set become properties.
        String jsonString = gson.toJson(obj);
        try {
            JSONObject superProps = new JSONObject(jsonString);
            mMixPanel.registerSuperProperties(superProps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context argument is not used; only the people profile is identified.
     */
    public void initialiseForPush(Context context, String phoneNumber){
        mMixPanel.getPeople().identify(phoneNumber);
    }

    public void flushData(){
        mMixPanel.flush();
    }
}
