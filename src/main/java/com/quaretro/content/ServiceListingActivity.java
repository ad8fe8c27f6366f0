/*
 * Lists the current hospital group's services as a live list backed by Firestore. onCreate builds
 * the query and the PostAdapter, onStart starts the adapter listening for snapshots, and onStop
 * stops it, so updates arrive only while the screen is visible. The Up button closes the activity.
 */
package com.quaretro.content;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsConstants;
import com.quaretro.analytics.AnalyticsHelper;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

/**
 * The hospital group's services: the sdk_feed posts marked is_service, shown by PostAdapter in
 * service mode (price and "Book Now").
 */
public class ServiceListingActivity extends BaseActivity {

    private PostAdapter postAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_listing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has to run first so that the title and the Up arrow go to the
        // layout's toolbar.
        getSupportActionBar().setTitle("Services");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setStatusBarColor(R.color.colorPrimaryDark);
        AnalyticsHelper.getInstance().getMixPanel(this).track(AnalyticsConstants.VIEW_SERVICE_LISTING_SCREEN);

        // The same feed as the home screen's articles, with is_service true instead of false.
        Query query = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("sdk_feed")
                .whereEqualTo("hospital_group_id", Long.valueOf(QuareTro.getInstance().getHospGroupId()))
                .whereEqualTo("is_service", true)
                .orderBy("timestamp", Query.Direction.ASCENDING);
        // The query above compares hospital_group_id as a Long, and Firestore equality is
        // type-sensitive, so a document that stores the id as a string would not match. Each
        // document in the snapshot is mapped to FeedModel. No lifecycle owner is set, so listening
        // depends entirely on the onStart and onStop calls below.
        FirestoreRecyclerOptions<FeedModel> options = new FirestoreRecyclerOptions.Builder<FeedModel>()
                .setQuery(query, FeedModel.class)
                .build();

        RecyclerView recyclerView = findViewById(R.id.service_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // As on the home feed: ascending query, reversed layout, so the newest sits on top.
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        postAdapter = new PostAdapter(options, this, true);
        recyclerView.setAdapter(postAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // postAdapter is assigned in onCreate, which always runs before onStart. Starting here and
        // stopping in onStop keeps the snapshot listener attached only while the screen is
        // visible.
        postAdapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching the listener here stops updates from being pushed to a screen that is no
        // longer shown.
        postAdapter.stopListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home id is the toolbar's Up arrow enabled in onCreate. finish returns to
            // whatever screen lies beneath this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
