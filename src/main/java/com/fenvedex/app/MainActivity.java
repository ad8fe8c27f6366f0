/*
 * Hosts eight tab fragments in one container and switches between them by hiding the shown one and
 * showing another. Switches come from bottom-navigation selections and from showContent messages.
 * On first creation, addFragments adds the eight fragments with tags "1" to "8" and shows only
 * fragment1; a recreated activity gets them back by tag. The active field must always name the
 * visible fragment, because every switch hides it before reassigning it. Separately, the activity
 * checks for a flexible in-app update on create and on each resume, and offers a snackbar that
 * installs it once it has downloaded.
 */
package com.fenvedex.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvedex.app.ui.FragmentPlaceActivity;
import com.fenvedex.app.ui.LoginFragment;
import com.fenvedex.app.ui.ProfileFragment;
import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.chat.ChatGroupListFragment;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.content.HomeFragment;
import com.quaretro.healthprofile.HealthProfileActivity;
import com.quaretro.misc.WelcomeFragment;
import com.quaretro.timeline.TimelineFragment;
import com.quaretro.vitals.HealthTrackerFragment;
import com.quaretro.vitals.VitalsInfoFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class MainActivity extends BaseActivity implements UIUpdateListener, BottomNavigationView.OnNavigationItemSelectedListener, InstallStateUpdatedListener {
    BottomNavigationView bottomNavigationView;
    Fragment fragment1 = new HomeFragment();
    Fragment fragment2 = new WelcomeFragment();
    Fragment fragment3 = new ChatGroupListFragment();
    Fragment fragment4 = new TimelineFragment();
    Fragment fragment5 = new VitalsInfoFragment();
    Fragment fragment6  =  new HealthTrackerFragment();
    Fragment fragment7 = new ProfileFragment();
    Fragment fragment8 = new HealthProfileActivity();
    /**
     * The fragment currently shown. Each switch hides this one, shows its target and then
     * reassigns it; if a switch skipped the reassignment, the next switch would leave two
     * fragments visible.
     */
    Fragment active = fragment1;
    final FragmentManager fm = getSupportFragmentManager();
    private AppUpdateManager appUpdateManager;
    /**
     * Passed to the update flow, and matched in onActivityResult to pick that flow's result out
     * from other activity results.
     */
    private static final int MY_REQUEST_CODE = 91;
    /**
     * The tag LoginFragment is stored under when it replaces the container's contents.
     */
    private static final String TAG_LOGIN_FRAGMENT = "current_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        bottomNavigationView.setSelectedItemId(R.id.bottom_home);
        // A recreated activity gets its eight fragments back from the fragment manager; they are
        // taken by their tags, with the one left shown as active, instead of being added again.
        if (fm.findFragmentByTag("1") == null) {
            addFragments();
        } else {
            fragment1 = fm.findFragmentByTag("1");
            fragment2 = fm.findFragmentByTag("2");
            fragment3 = fm.findFragmentByTag("3");
            fragment4 = fm.findFragmentByTag("4");
            fragment5 = fm.findFragmentByTag("5");
            fragment6 = fm.findFragmentByTag("6");
            fragment7 = fm.findFragmentByTag("7");
            fragment8 = fm.findFragmentByTag("8");
            // Takes the last fragment in the manager's list that is not hidden as the shown one.
            for (Fragment f : fm.getFragments()) if (!f.isHidden()) active = f;
        }
        // Runs after the fragments are in place. It also creates appUpdateManager, which onResume
        // uses.
        checkAppUpdate();
    }
    /**
     * Adds the fragments in order from 8 down to 1, each in its own commit, hiding all except
     * fragment1, which is shown. If a field already holds a fragment, that fragment is removed and
     * replaced with a new instance of the same class. A second call (the "reload" message)
     * therefore rebuilds every tab, and fragment1's branch points active at the new home fragment.
     */
    private void addFragments()
    {
        if (fragment8 == null)
        {
            fm.beginTransaction().add(R.id.fragment_container, fragment8, "8").hide(fragment8).commit();
        }
        else
        {
            fm.beginTransaction().remove(fragment8).commit();
            fragment8 = new HealthProfileActivity();
            fm.beginTransaction().add(R.id.fragment_container, fragment8, "8").hide(fragment8).commit();
        }
        if (fragment7 == null)
        {
            fm.beginTransaction().add(R.id.fragment_container, fragment7, "7").hide(fragment7).commit();
        }
        else
        {
            fm.beginTransaction().remove(fragment7).commit();
            fragment7 = new ProfileFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment7, "7").hide(fragment7).commit();
        }
        if (fragment6 == null)
        {
            fm.beginTransaction().add(R.id.fragment_container, fragment6, "6").hide(fragment6).commit();
        }
        else
        {
            fm.beginTransaction().remove(fragment6).commit();
            fragment6 = new HealthTrackerFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment6, "6").hide(fragment6).commit();
        }
        if (fragment5 == null)
        {
            fm.beginTransaction().add(R.id.fragment_container, fragment5, "5").hide(fragment5).commit();
        }
        else
        {
            fm.beginTransaction().remove(fragment5).commit();
            fragment5 = new VitalsInfoFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment5, "5").hide(fragment5).commit();
        }
        if (fragment4 == null)
        {
            fm.beginTransaction().add(R.id.fragment_container, fragment4, "4").hide(fragment4).commit();
        }
        else
        {
            fm.beginTransaction().remove(fragment4).commit();
            fragment4 = new TimelineFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment4, "4").hide(fragment4).commit();
        }
        if (fragment3 == null)
        {
            fm.beginTransaction().add(R.id.fragment_container, fragment3, "3").hide(fragment3).commit();
        }
        else
        {
            fm.beginTransaction().remove(fragment3).commit();
            fragment3 = new ChatGroupListFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment3, "3").hide(fragment3).commit();
        }
        if (fragment2 == null)
        {
            fm.beginTransaction().add(R.id.fragment_container, fragment2, "2").hide(fragment2).commit();
        }
        else
        {
            fm.beginTransaction().remove(fragment2).commit();
            fragment2 = new WelcomeFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment2, "2").hide(fragment2).commit();
        }
        if (fragment1 == null)
        {
            fm.beginTransaction().add(R.id.fragment_container, fragment1, "1").show(fragment1).commit();
        }
        else
        {
            fm.beginTransaction().remove(fragment1).commit();
            fragment1 = new HomeFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment1, "1").show(fragment1).commit();
            active=fragment1;
        }
    }
    /**
     * Registers this activity for install-state callbacks before querying, so onStateUpdate hears
     * about a download started here. The flow starts only if the query finished successfully, an
     * update is available and the flexible type is allowed. Its result comes back to
     * onActivityResult under MY_REQUEST_CODE. Exceptions from starting the flow are printed and
     * then dropped.
     */
    private void checkAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(this);

        appUpdateManager.getAppUpdateInfo().addOnCompleteListener(task -> {
            if (task.isComplete() &&
                    task.isSuccessful() &&
                    task.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    task.getResult().isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                try {
                    appUpdateManager.startUpdateFlowForResult(
                            task.getResult(),
                            AppUpdateType.FLEXIBLE,
                            MainActivity.this,
                            MY_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Chooses what the chat tab shows. A logged-in user sees fragment3 when the doctor accept
     * status is exactly 1 and fragment2 for any other value. A logged-out user has preferences
     * cleared and gets a LoginFragment, and active is left as it was.
     */
    private void showView() {
        if (QuareTro.getInstance().isLoggedIn()) {
            if (QuareTro.getInstance().getDoctorAcceptStatus() == 1) {
                fm.beginTransaction().hide(active).show(fragment3).commit();
                active = fragment3;
            } else {
                fm.beginTransaction().hide(active).show(fragment2).commit();
                active = fragment2;
            }
        } else {
            TestApp.getInstance().clearPrefs();
            attachFragment(new LoginFragment(), TAG_LOGIN_FRAGMENT);
        }
    }
    /**
     * Unlike the hide/show switches, replace takes every fragment out of the container, including
     * the tab fragments, before adding this one under the given tag.
     */
    private void attachFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.commit();
    }
    /**
     * Loading and error events from the listener interface are ignored here.
     */
    @Override
    public void showLoading(boolean loading) {

    }

    @Override
    public void showError(Throwable details) {

    }

    /**
     * A "showVitals" message, in any case, opens fragment6. A "reload" message rebuilds all the
     * tabs and shows the new home fragment. Any other object, including null or a non-string,
     * reruns showView, but only while fragment3 or fragment2 is the active fragment, so another
     * open tab is left alone.
     */
    @Override
    public void showContent(Object object) {
        if (object instanceof String && ((String)object).equalsIgnoreCase("showVitals")) {
            fm.beginTransaction().hide(active).show(fragment6).commit();
            active = fragment6;
        }else if (object instanceof String && ((String)object).equalsIgnoreCase("reload")) {
            addFragments();
            // addFragments has already pointed active at the new fragment1, so this hides and then
            // shows that same fragment.
            fm.beginTransaction().hide(active).show(fragment1).commit();
            active = fragment1;
        }
        else if (active instanceof ChatGroupListFragment || active instanceof WelcomeFragment) {
            showView();
        }
    }

    /**
     * Each tab id maps to a hide/show switch, and any other id changes nothing. Each case then
     * calls invalidateOptionsMenu so onPrepareOptionsMenu rebuilds the toolbar menu for the new
     * tab.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Flips the item's checked state on every selection instead of always setting it.
        if (item.isChecked()) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
        }
        switch (itemId) {
            case R.id.bottom_home:
                fm.beginTransaction().hide(active).show(fragment1).commit();
                active = fragment1;
                invalidateOptionsMenu();
                break;
            case R.id.nav_chat:
                // The chat tab takes its fragment from login and doctor-accept state, not from a
                // fixed field.
                showView();
                invalidateOptionsMenu();
                break;
            case R.id.nav_anc:
                fm.beginTransaction().hide(active).show(fragment4).commit();
                active = fragment4;
                invalidateOptionsMenu();
                break;
            case R.id.nav_vitals:
                // The tracker, fragment6, opens if any one of weight, symptom, blood pressure or
                // blood sugar has been logged. For example, a user who has logged only blood sugar
                // lands on fragment6. With none logged, the info fragment, fragment5, is shown.
                if(QuareTro.getInstance().isWeightLogged()||QuareTro.getInstance().isSymptomLogged()||QuareTro.getInstance().isBloodPressureLogged()||QuareTro.getInstance().isBloodSugarLogged()) {
                    fm.beginTransaction().hide(active).show(fragment6).commit();
                    active = fragment6;
                }else{
                    fm.beginTransaction().hide(active).show(fragment5).commit();
                    active = fragment5;
                }
                invalidateOptionsMenu();
                break;
            case R.id.nav_profile:
                fm.beginTransaction().hide(active).show(fragment8).commit();
                active = fragment8;
                invalidateOptionsMenu();
                break;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The profile menu is inflated only while the profile tab is selected, into a cleared
        // menu so a repeated prepare does not add it twice; other tabs have no items.
        if (bottomNavigationView.getSelectedItemId() == R.id.nav_profile){
            menu.clear();
            inflater.inflate(R.menu.menu_profile, menu);
        }
        else{
            menu.clear();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info action opens FragmentPlaceActivity with the extra "fragment" set to "profile"
        // and returns true to consume the event. Any other item goes to the default handling.
        if (item.getItemId() == R.id.action_info) {
            Intent info = new Intent(this,  FragmentPlaceActivity.class);
            info.putExtra("fragment","profile");
            startActivity(info);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void handleUnauthorizedEvent() {
        super.handleUnauthorizedEvent();
    }

    @Override
    public void onBackPressed() {
        // Calling finish after the default handling ends the activity on every back press, even
        // when the default would only have popped a back-stack entry.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on every resume means an update that finished downloading while the activity
        // was in the background still gets the install prompt.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(
                        appUpdateInfo -> {
                            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                popupSnackbarForCompleteUpdate();
                            }
                        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the update flow's result is handled here. On RESULT_OK the activity asks again for
        // the download state, prompts if it is DOWNLOADED, and stops listening for install-state
        // changes.
        if (requestCode == MY_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Log.e("UPDATE", "Update flow failed! Result code: " + resultCode); }
            else if (resultCode == RESULT_OK) {
                Log.e("UPDATE", "Update flow failed! Result code: " + resultCode);
                appUpdateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(
                                info -> {
                                    if (info.installStatus() == InstallStatus.DOWNLOADED) {
                                        popupSnackbarForCompleteUpdate();
                                    }
                                });
                appUpdateManager.unregisterListener(this); }
        }
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // Earlier states such as downloading are ignored. Once the download reaches DOWNLOADED,
        // the activity prompts and then unregisters, so later state callbacks no longer reach it.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
            appUpdateManager.unregisterListener(this);
        }
    }

    /**
     * The snackbar is attached to the activity's content root and stays up until it is dismissed
     * or acted on. Its INSTALL action calls completeUpdate, which asks Play to install the
     * downloaded update.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(android.R.id.content),
                        "We've downloaded the update.",
                        Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("INSTALL", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.green));

        snackbar.show();
    }
}
