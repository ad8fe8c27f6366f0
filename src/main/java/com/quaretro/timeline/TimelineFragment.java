/*
 * Shows the current user's care-plan timeline, built from two Firestore event collections:
 * hospital-defined events and user-defined events, both stored under the user's id and ordered by
 * timestamp. Each time the fragment resumes or is shown again, loadTimelineEvents replaces both
 * snapshot listeners. Every delivery from either listener calls mergeAndSort, which combines the
 * two lists, sorts them, inserts month headers, schedules reminder jobs through DateUtils and sets
 * a fresh adapter. A floating add button expands into three buttons; each logs an analytics event
 * and opens AddEditTimelineActivity with its event type. The listeners are removed in
 * onDestroyView, and reloading replaces them.
 */
package com.quaretro.timeline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.chat.BaseFragment;
import com.quaretro.models.GeneralTimelineItem;
import com.quaretro.models.HeaderTimelineItem;
import com.quaretro.models.TimelineByTimestamp;
import com.quaretro.models.TimelineListItem;
import com.quaretro.util.DateUtils;
import com.quaretro.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineFragment extends BaseFragment {

    RecyclerView recyclerView;
    /**
     * Replaced by a new adapter on every merge, so it never outlives one snapshot delivery.
     */
    TimelineRecyclerAdapter recyclerAdapter;
    FloatingActionButton fabActivity, fabAppointment, fabLabTest, fabAddEvent;
    TextView tvActivity, tvAppointment, tvLabTest, tvHeader, tvInfo;
    View mTint;
    /**
     * True while the three sub-buttons and their labels are expanded. animateFab flips it, and
     * closeFab only ever sets it back to false.
     */
    boolean isFabOpen = false;
    /**
     * Loaded in onViewCreated. closeFab and animateFab use them, and onResume calls closeFab, so
     * they are ready by the time either runs.
     */
    Animation fabOpen, fabClose, fabRotateForward, fabRotateBack;
    FirebaseDatabase database;
    /**
     * Set on every load to the Realtime Database path timeline/<user id>.
     */
    DatabaseReference databaseReference;
    /**
     * The rows the adapter shows: month headers and event items interleaved in sorted order. It is
     * cleared and rebuilt on each merge.
     */
    private ArrayList<TimelineListItem> mTimelineEvents = new ArrayList<>();
    private RelativeLayout rlEmpty;
    private ImageView ivEmpty;
    private TextView tvEmptyTitle;
    private TextView tvEmptySubtitle;
    private ProgressBar progressBar;
    private NestedScrollView nestedScrollView;
    /**
     * The header string chosen by setUpSwitcher and sent as anc_tip_title in analytics events. It
     * stays null, or keeps its earlier value, when setUpSwitcher returns early.
     */
    private String title;
    /**
     * Passed to DateUtils when reminder jobs are scheduled during a merge.
     */
    private Context mContext;
    /**
     * Kept so that a new load or onDestroyView can detach the listeners of the previous load.
     */
    private ListenerRegistration hospitalEventsListener, userEventsListener;


    /**
     * The framework recreates fragments through this no-argument constructor, so the database is
     * resolved here against QuareTro.firebaseApp.
     */
    public TimelineFragment() {
        // Required empty public constructor
        database = FirebaseDatabase.getInstance(QuareTro.firebaseApp);
    }

    public static TimelineFragment newInstance() {
        TimelineFragment fragment = new TimelineFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The casts below require the host to be an AppCompatActivity with a support action bar
        // set.
        View view = inflater.inflate(R.layout.activity_timeline, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Care Plan");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI looks views up through getView(), which only returns the view once onCreateView
        // has returned, so it runs here.
        initUI();
        fabOpen = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
        fabClose = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);
        fabRotateForward = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_rotate_forward);
        fabRotateBack = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_rotate_backward);
        fabAddEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFab();
            }
        });
        // Logged once each time the view is created, not on every resume.
        AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_ANC_CALENDAR_SCREEN");
        setUpSwitcher();
        // Listeners only start in onResume, which comes after this, so merges always see this
        // context set.
        mContext = getActivity();
    }

    /**
     * Picks one random index from 0 to 2 and shows the title and info strings at that same index.
     * The subtitle array must have an entry at every index the title array has, or the lookup
     * throws.
     */
    private void setUpSwitcher() {
        Random rand = new Random();
        int choice = rand.nextInt(3);
        String[] titleOptions = {};
        String[] subtitleOptions = {};
        titleOptions = getResources().getStringArray(R.array.anc_title_choice_values);
        subtitleOptions = getResources().getStringArray(R.array.anc_info_choice_values);

        // If the title array has fewer entries than the choice, for example choice 2 with two
        // titles, the header keeps its earlier text and title is left unchanged.
        if (choice >= titleOptions.length) {
            return;
        }
        title = titleOptions[choice];
        String subTitle = subtitleOptions[choice];
        tvHeader.setText(title);
        tvInfo.setText(subTitle);
    }

    private void initUI() {
        mTint = getView().findViewById(R.id.tint);
        progressBar = getView().findViewById(R.id.progressBar);
        nestedScrollView = getView().findViewById(R.id.nsvTimeline);
        fabActivity = getView().findViewById(R.id.fab_activity);
        fabAppointment = getView().findViewById(R.id.fab_appointment);
        fabAddEvent = getView().findViewById(R.id.fab_add_event);
        fabLabTest = getView().findViewById(R.id.fab_labtest);
        tvActivity = getView().findViewById(R.id.tv_activity);
        tvAppointment = getView().findViewById(R.id.tv_appointment);
        tvLabTest = getView().findViewById(R.id.tv_lab_test);
        recyclerView = getView().findViewById(R.id.view);
        // Wired once here. The buttons only respond after animateFab makes them clickable.
        fabLabTest.setOnClickListener(v -> labTestFabClicked());
        fabAppointment.setOnClickListener(v -> appointmentFabClicked());
        fabActivity.setOnClickListener(v -> activityFabClicked());
        tvHeader = getView().findViewById(R.id.tvHeader);
        tvInfo = getView().findViewById(R.id.tvInfo);
        rlEmpty = getView().findViewById(R.id.layout_empty);
        ivEmpty = getView().findViewById(R.id.ivEmpty);
        tvEmptyTitle = getView().findViewById(R.id.tvEmptytitle);
        tvEmptySubtitle = getView().findViewById(R.id.tvEmptysubtitle);
        // The empty-state view gets a fixed image and message. The subtitle is hidden because the
        // title carries the whole message.
        ivEmpty.setImageDrawable(getResources().getDrawable(R.drawable.medical_insurance));
        tvEmptyTitle.setText("Your care plan will be shown here. In the meanwhile, you can add your own activities, tests and appointment reminders using the \"+\" button");
        tvEmptySubtitle.setVisibility(View.GONE);
    }

    // Loads hospital defined and user defined timeline events
    private void loadTimelineEvents() {
        // The lists are local to each load. Each snapshot listener below refills its list on
        // every delivery it receives.
        final ArrayList<TimelineListItem> hospitalTemplatesList = new ArrayList<>();
        final ArrayList<TimelineListItem> userCreatedLists = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        // The spinner stays up and the list stays hidden until the first listener delivery reaches
        // mergeAndSort.
        progressBar.setVisibility(View.VISIBLE);
        nestedScrollView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // The same id builds both Firestore paths: patients/<id>/timeline/hospital_defined/events
        // and patients/<id>/timeline/user_defined/events.
        final long id = QuareTro.getInstance().getUserId();
        databaseReference = database.getReference("timeline/" + String.valueOf(id));

        CollectionReference hospitalDefinedRef = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(id)).collection("timeline").document("hospital_defined").collection("events");

        CollectionReference userDefinedRef = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(id)).collection("timeline").document("user_defined").collection("events");

        // Ordering by timestamp means that, within one delivery, the first event of each day is
        // added before the later ones of that day.
        Query hospitalEventsQuery = hospitalDefinedRef.orderBy("timestamp");
        Query userEventsQuery = userDefinedRef.orderBy("timestamp");
        // Emptied before the new listeners deliver their results.
        mTimelineEvents.clear();
        // The listeners of an earlier load would keep firing next to the new ones.
        removeListeners();

        // Firestore delivers snapshot callbacks on the main thread by default, so mergeAndSort can
        // touch views directly.
        hospitalEventsListener = hospitalEventsQuery.addSnapshotListener((value, error) -> {
            // A null value arrives when the query fails; the list is then kept as it was.
            if (value != null) hospitalTemplatesList.clear();
            if (value == null || value.isEmpty() || value.getDocuments().isEmpty()) {
                //if hospital list is empty
            } else {
                List<DocumentSnapshot> documents = value.getDocuments();
                for (DocumentSnapshot document : documents) {
                    GeneralTimelineItem timelineItem = document.toObject(GeneralTimelineItem.class);
                    // Compares the new item with the items already added in this delivery. For
                    // example, events at 09:00 and 17:00 on the same date leave the 17:00 one with
                    // show_date false. mergeAndSort recomputes show_date on the merged list, so
                    // this value only lasts until the merge.
                    for (TimelineListItem item : new ArrayList<>(hospitalTemplatesList)) {
                        if (item instanceof GeneralTimelineItem) {
                            if (Utils.getFullDateFromDate(((GeneralTimelineItem) item).timestamp).equals(Utils.getFullDateFromDate(timelineItem.timestamp))) {
                                timelineItem.show_date = false;
                            }
                        }
                    }
                    // Marks the item's origin, so merged rows can still be told apart after both
                    // lists are combined.
                    timelineItem.user_defined = false;
                    hospitalTemplatesList.add(timelineItem);
                }
            }
            mergeAndSort(hospitalTemplatesList, userCreatedLists);
        });

        userEventsListener = userEventsQuery.addSnapshotListener((value, error) -> {
            if (value != null) userCreatedLists.clear();
            if (value == null || value.isEmpty() || value.getDocuments().isEmpty()) {
                //if user created list is empty
            } else {
                List<DocumentSnapshot> documents = value.getDocuments();
                for (DocumentSnapshot document : documents) {
                    GeneralTimelineItem item = document.toObject(GeneralTimelineItem.class);
                    for (TimelineListItem listItem : new ArrayList<>(userCreatedLists)) {
                        if (listItem instanceof GeneralTimelineItem) {
                            if (Utils.getFullDateFromDate(((GeneralTimelineItem) listItem).timestamp).equals(Utils.getFullDateFromDate(item.timestamp))) {
                                item.show_date = false;
                            }
                        }
                    }
                    // Marks the item as user-created; the hospital listener sets false instead.
                    item.user_defined = true;
                    userCreatedLists.add(item);
                }
            }
            // Both listeners merge, even when their snapshot is empty, so either list's latest
            // delivery reaches the screen with the other list as collected so far.
            mergeAndSort(hospitalTemplatesList, userCreatedLists);
        });

    }


    /**
     * Called by both listeners with their current lists. The result depends only on the two lists
     * passed in, not on which listener called.
     */
    public void mergeAndSort(List<TimelineListItem> templateList, List<TimelineListItem> userList) {
        progressBar.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.VISIBLE);
        // User items go first. Collections.sort is stable, so for items the comparator treats as
        // equal, user items stay ahead of hospital ones.
        List<TimelineListItem> mergedItems = new ArrayList<TimelineListItem>(userList);
        mergedItems.addAll(templateList);
        Collections.sort(mergedItems, new TimelineByTimestamp());
        // Each merge rebuilds the shown list from both lists.
        mTimelineEvents.clear();

        // Both lists are empty, either because nothing is stored yet or because neither query has
        // delivered data. The empty-state layout is shown.
        if (Utils.isListNullOrEmpty(mergedItems)) {
            recyclerView.setVisibility(View.GONE);
            rlEmpty.setVisibility(View.VISIBLE);
        } else {
            try {
                recyclerView.setVisibility(View.VISIBLE);
                rlEmpty.setVisibility(View.GONE);
                for (TimelineListItem listItem : mergedItems) {
                    // Both listeners only add GeneralTimelineItem objects. Any other type would
                    // throw, landing in the catch below.
                    GeneralTimelineItem item = (GeneralTimelineItem) listItem;
                    //set Item's show_date value to false if its date is already being displayed,
                    //afresh on each merge, as the items before it may have changed
                    item.show_date = true;
                    // Checks only the items already placed in this merge; headers are skipped by
                    // the instanceof test. The first item of each date keeps show_date true, and
                    // later items on that date get false.
                    for (TimelineListItem tListItem : new ArrayList<>(mTimelineEvents)) {
                        if (tListItem instanceof GeneralTimelineItem) {
                            if (Utils.getFullDateFromDate(((GeneralTimelineItem) tListItem).timestamp).equals(Utils.getFullDateFromDate(item.timestamp))) {
                                item.show_date = false;
                            }
                        }
                    }
                    // The header holds the number of months between Utils.getLpd() and the item's
                    // date. Whether a month gets only one header depends on how HeaderTimelineItem
                    // defines equals.
                    HeaderTimelineItem headerTimelineItem = new HeaderTimelineItem();
                    headerTimelineItem.setMonth(Utils.monthsBetweenDates(Utils.getLpd(), new Date(item.timestamp)));
                    if (!mTimelineEvents.contains(headerTimelineItem)) {
                        mTimelineEvents.add(headerTimelineItem);
                    }
                    mTimelineEvents.add(item);
                    // Schedules three jobs for the item's date through DateUtils. This runs for
                    // every item on every merge, so each snapshot delivery schedules them again.
                    DateUtils.addJobForTheEventPrev(item, new Date(item.timestamp), mContext);
                    DateUtils.addJobForTheEventMorn(item, new Date(item.timestamp), mContext);
                    DateUtils.addJobForTheEventNextDay(item, new Date(item.timestamp), mContext);
                }
                // The new adapter wraps mTimelineEvents itself, the same list that the next merge
                // clears and refills.
                recyclerAdapter = new TimelineRecyclerAdapter(getActivity(), mTimelineEvents);
                recyclerView.setAdapter(recyclerAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }


    /**
     * Logs the tap with event type test and the current title, then opens the editor for a test
     * event. A JSON failure only skips the analytics; the activity still starts.
     */
    public void labTestFabClicked() {
        try {
            JSONObject json = new JSONObject();
            json.put("event_added_by", "patient");
            json.put("event_type", "test");
            json.put("anc_tip_title", title);
            AnalyticsHelper.getInstance().sendEventData("TAP_ADD_ANC_EVENT", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        startActivity(new Intent(getActivity(), AddEditTimelineActivity.class).putExtra("event", TimelineRecyclerAdapter.TYPE_TEST));
    }

    /**
     * Same flow as labTestFabClicked, with event type appointment and the appointment editor type.
     */
    public void appointmentFabClicked() {
        try {
            JSONObject json = new JSONObject();
            json.put("event_added_by", "patient");
            json.put("event_type", "appointment");
            json.put("anc_tip_title", title);
            AnalyticsHelper.getInstance().sendEventData("TAP_ADD_ANC_EVENT", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(getActivity(), AddEditTimelineActivity.class).putExtra("event", TimelineRecyclerAdapter.TYPE_APPOINTMENT));
    }

    /**
     * Same flow as labTestFabClicked, with event type activity and the activity editor type.
     */
    public void activityFabClicked() {

        try {
            JSONObject json = new JSONObject();
            json.put("event_added_by", "patient");
            json.put("event_type", "activity");
            json.put("anc_tip_title", title);
            AnalyticsHelper.getInstance().sendEventData("TAP_ADD_ANC_EVENT", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(getActivity(), AddEditTimelineActivity.class).putExtra("event", TimelineRecyclerAdapter.TYPE_ACTIVITY));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so events saved in AddEditTimelineActivity appear when the user
        // returns. The new load detaches the old listeners first.
        loadTimelineEvents();
        // Collapses the menu that was left open when one of its buttons launched the editor.
        closeFab();
    }

    /**
     * Does nothing if the menu is already closed, so it is safe to call on every resume.
     */
    private void closeFab() {
        if (isFabOpen) {
            mTint.setVisibility(View.GONE);
            fabAddEvent.startAnimation(fabRotateBack);
            fabActivity.startAnimation(fabClose);
            fabAppointment.startAnimation(fabClose);
            fabLabTest.startAnimation(fabClose);
            tvActivity.startAnimation(fabClose);
            tvAppointment.startAnimation(fabClose);
            tvLabTest.startAnimation(fabClose);
            fabActivity.setClickable(false);
            fabAppointment.setClickable(false);
            fabLabTest.setClickable(false);
            isFabOpen = false;
        }
    }

    /**
     * Toggles the menu. Opening shows the tint, rotates the add button forward, animates in the
     * three buttons and labels, and makes them clickable. Closing reverses each step.
     */
    private void animateFab() {
        if (isFabOpen) {
            mTint.setVisibility(View.GONE);
            fabAddEvent.startAnimation(fabRotateBack);
            fabActivity.startAnimation(fabClose);
            fabAppointment.startAnimation(fabClose);
            fabLabTest.startAnimation(fabClose);
            tvActivity.startAnimation(fabClose);
            tvAppointment.startAnimation(fabClose);
            tvLabTest.startAnimation(fabClose);
            fabActivity.setClickable(false);
            fabAppointment.setClickable(false);
            fabLabTest.setClickable(false);
            tvActivity.setClickable(false);
            tvAppointment.setClickable(false);
            tvLabTest.setClickable(false);
            isFabOpen = false;
        } else {
            mTint.setVisibility(View.VISIBLE);
            fabAddEvent.startAnimation(fabRotateForward);
            fabActivity.startAnimation(fabOpen);
            fabAppointment.startAnimation(fabOpen);
            fabLabTest.startAnimation(fabOpen);
            tvActivity.startAnimation(fabOpen);
            tvAppointment.startAnimation(fabOpen);
            tvLabTest.startAnimation(fabOpen);
            fabActivity.setClickable(true);
            fabAppointment.setClickable(true);
            fabLabTest.setClickable(true);
            tvActivity.setClickable(true);
            tvAppointment.setClickable(true);
            tvLabTest.setClickable(true);
            isFabOpen = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The home button is consumed with no action, so the superclass never handles it.
            case android.R.id.home:
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners call mergeAndSort, which touches views, so they must be detached before
        // those views are gone.
        removeListeners();
        // Recycles the cards, which removes their report listeners.
        recyclerView.setAdapter(null);
    }

    /**
     * Each handle is checked for null because none exists before the first load.
     */
    private void removeListeners() {
        if (hospitalEventsListener != null) hospitalEventsListener.remove();
        if (userEventsListener != null) userEventsListener.remove();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not run onResume. The action bar, header and data are
        // therefore refreshed here when the fragment becomes visible again.
        if (!hidden) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Care Plan");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
            setUpSwitcher();
            loadTimelineEvents();

        }
    }


}
