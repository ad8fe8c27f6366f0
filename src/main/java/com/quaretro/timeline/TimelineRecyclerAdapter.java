/*
 * Binds a mixed list of month headers and event cards to a RecyclerView, choosing each row's
 * layout and holder from the item's own type. Event cards are filled from the item's timestamp,
 * event type, time string and author flag. Each card also opens a Firestore snapshot listener on
 * its event's reports subcollection; the listener refills the item's report list and rebuilds a
 * horizontal image strip inside the card. The holder keeps that listener registration so that a
 * later bind or onViewRecycled can remove it. Tapping a card wraps the item with Parceler and
 * opens ViewTimelineActivity.
 */
package com.quaretro.timeline;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.models.GeneralTimelineItem;
import com.quaretro.models.HeaderTimelineItem;
import com.quaretro.models.Reports;
import com.quaretro.models.TimelineListItem;
import com.quaretro.util.Utils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.parceler.Parcels;

public class TimelineRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The event_type values of an event card (0 activity, 1 appointment, 2 test).
     */
    public static final int TYPE_ACTIVITY = 0;
    public static final int TYPE_APPOINTMENT = 1;
    public static final int TYPE_TEST = 2;

    /**
     * Holds the caller's list by reference, so the caller's changes show here once the adapter is
     * notified; a null list counts as empty in getItemCount.
     */
    private ArrayList<TimelineListItem> mTimelineItems;

    private Context context;

    public TimelineRecyclerAdapter(Context context, ArrayList<TimelineListItem> mTimelineItems) {
        this.context = context;
        this.mTimelineItems = mTimelineItems;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View view;

        // viewType is the value getItemViewType returned, which is the item's own getType(), so
        // headers get HeaderViewHolder and events get GeneralViewHolder.
        switch (viewType) {

            case TimelineListItem.TYPE_HEADER: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_card_layout, parent, false);
                vh = new HeaderViewHolder(view);
                break;
            }

            case TimelineListItem.TYPE_GENERAL: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.display_activity_timeline, parent, false);
                vh = new GeneralViewHolder(view);
                break;
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {

            case TimelineListItem.TYPE_HEADER: {
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                HeaderTimelineItem item = (HeaderTimelineItem) mTimelineItems.get(position);
                // Joins the month number with Utils' week range for it; for example, month 3 gives
                // "MONTH 3 " followed by whatever Utils.getWeekRangeTimeLine(3) returns.
                headerViewHolder.mTitle.setText("MONTH " + item.getMonth() + " " + Utils.getWeekRangeTimeLine(item.getMonth()));
                headerViewHolder.mMonthRange.setText(Utils.getDateRangeTimeline(item.getMonth()));
                break;
            }

            case TimelineListItem.TYPE_GENERAL: {
                final GeneralViewHolder generalViewHolder = (GeneralViewHolder) holder;
                final GeneralTimelineItem item = (GeneralTimelineItem) mTimelineItems.get(position);
                // Each bind starts from a fresh empty list, which the snapshot listener below
                // fills; the detail screen gets whatever the listener has added by the time the
                // card is tapped.
                item.reports = new ArrayList<>();
                // INVISIBLE rather than GONE keeps the date column's space, so cards that hide
                // their date still line up with dated cards.
                if (!item.show_date) {
                    generalViewHolder.llDate.setVisibility(View.INVISIBLE);
                } else {
                    generalViewHolder.llDate.setVisibility(View.VISIBLE);
                }
                generalViewHolder.mDate.setText(getDateFromDate(item.getTimestamp()));
                generalViewHolder.mMonth.setText(getMonthFromDate(item.getTimestamp()));
                generalViewHolder.mEventDate.setText(getFullDateFromDate(item.getTimestamp()));
                generalViewHolder.mEventTime.setText(getTimeFromDate(item.getTimestamp()));


                // The author flag picks the Firestore segment: a care-team event (user_defined
                // false) is read from "hospital_defined", and a user event from "user_defined".
                getReports(generalViewHolder, item, !item.user_defined ? "hospital_defined" : "user_defined");

                // An event_type outside 0 to 2 matches no case, so the icon, background and name
                // keep whatever this recycled holder showed before.
                switch (item.event_type) {
                    case TYPE_ACTIVITY: //Activity
                        generalViewHolder.mEventType.setImageResource(R.drawable.ic_activity_icon);
                        generalViewHolder.mBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        generalViewHolder.mEventName.setText("Activity: " + item.getTitle());
                        break;

                    case TYPE_APPOINTMENT:
                        generalViewHolder.mEventType.setImageResource(R.drawable.ic_appt_icon);
                        generalViewHolder.mBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        generalViewHolder.mEventName.setText("Appointment: " + item.getTitle());
                        break;

                    case TYPE_TEST: //Test
                        generalViewHolder.mEventType.setImageResource(R.drawable.ic_test_icon);
                        generalViewHolder.mBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        generalViewHolder.mEventName.setText("Test: " + item.getTitle());
                        break;

                }

                if (item.user_defined) {
                    generalViewHolder.mEventCreatedBy.setText("Created by you");
                } else {
                    generalViewHolder.mEventCreatedBy.setText("Created by care team");
                }

                // Compares formatted "MMMM dd, yyyy" strings, so any two instants on the same
                // calendar day in the default time zone match; for example, 09:00 and 23:59 on one
                // day both count as today.
                if (getFullDateFromDate(item.timestamp).equalsIgnoreCase(getFullDateFromDate((new Date()).getTime()))) {
                    generalViewHolder.mDate.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    generalViewHolder.mMonth.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    generalViewHolder.mToday.setVisibility(View.VISIBLE);
                } else {
                    generalViewHolder.mDate.setTextColor(context.getResources().getColor(R.color.dark_grey));
                    generalViewHolder.mMonth.setTextColor(context.getResources().getColor(R.color.dark_grey));
                    generalViewHolder.mToday.setVisibility(View.GONE);
                }


                // The time row shows only for events that have not yet passed (timestamp at or
                // after now) and that carry a non-empty time string; past events always hide it.
                if (item.timestamp >= new Date().getTime()) {
                    if (item.time != null && !item.time.isEmpty()) {
                        generalViewHolder.mEventTime.setVisibility(View.VISIBLE);
                    } else {
                        generalViewHolder.mEventTime.setVisibility(View.GONE);
                    }
                } else {
                    generalViewHolder.mEventTime.setVisibility(View.GONE);
                }

                break;
            }
        }

    }

    /**
     * Listens to patients/{userId}/timeline/{segment}/events/{item.key}/reports. The callback runs
     * on every change to the subcollection and rebuilds the image strip each time. A holder
     * listens for its current item only: the listener of its earlier item is removed on rebinding
     * and recycling.
     */
    private void getReports(GeneralViewHolder generalViewHolder, GeneralTimelineItem item, String segment) {

        if (generalViewHolder.reportsListener != null) generalViewHolder.reportsListener.remove();
        // The user id is converted with String.valueOf to form the document id, and the returned
        // registration is stored in the holder so the next bind or recycle can remove it.
        generalViewHolder.reportsListener = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document(String.valueOf(QuareTro.getInstance().getUserId())).collection("timeline").document(segment).collection("events").document(item.key).collection("reports").addSnapshotListener((snapshots, e) -> {
            // A null snapshot (the error case) and an empty subcollection both hide the image
            // strip.
            if (snapshots != null && !snapshots.isEmpty()) {

                // Each callback delivers the whole subcollection, so the list is cleared first;
                // without this, every change would append duplicates.
                item.reports.clear();

                for (DocumentSnapshot snapshot : snapshots.getDocuments()) {
                    Reports report = snapshot.toObject(Reports.class);
                    item.reports.add(report);

                }

                if (item.reports != null && !item.reports.isEmpty()) {
                    setAdapter(item, generalViewHolder);
                } else {
                    generalViewHolder.imagesRv.setVisibility(View.GONE);
                }

            } else {
                generalViewHolder.imagesRv.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a new ImagesAdapter and layout manager on each call, which means on every snapshot
     * change; the horizontal layout is reversed and stacked from the end.
     */
    private void setAdapter(GeneralTimelineItem item, GeneralViewHolder holder) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        layoutManager.setStackFromEnd(true);
        ImagesAdapter adapter = new ImagesAdapter(context, item.reports);
        holder.imagesRv.setVisibility(View.VISIBLE);
        holder.imagesRv.setHasFixedSize(true);
        holder.imagesRv.setAdapter(adapter);
        holder.imagesRv.setLayoutManager(layoutManager);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only event holders carry a listener; header holders pass through untouched.
        if (holder instanceof GeneralViewHolder && ((GeneralViewHolder) holder).reportsListener != null) {
            ((GeneralViewHolder) holder).reportsListener.remove();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mTimelineItems.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mTimelineItems != null ? mTimelineItems.size() : 0;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView mTitle, mMonthRange;

        HeaderViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mMonthRange = view.findViewById(R.id.month_range);
        }

    }

    private class GeneralViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView mDate, mMonth, mEventName, mEventTime, mEventDate, mToday, mEventCreatedBy;
        ImageView mEventType;
        View mBackground;
        RecyclerView imagesRv;
        LinearLayout llDate;
        ListenerRegistration reportsListener;

        GeneralViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mDate = view.findViewById(R.id.date);
            mMonth = view.findViewById(R.id.month);
            mToday = view.findViewById(R.id.today);
            mEventType = view.findViewById(R.id.iv_event_type);
            mEventName = view.findViewById(R.id.tv_event_name);
            mEventDate = view.findViewById(R.id.tv_event_date);
            mEventTime = view.findViewById(R.id.tv_event_time);
            mEventCreatedBy = view.findViewById(R.id.tv_event_createdby);
            mBackground = view.findViewById(R.id.content_container);
            llDate = view.findViewById(R.id.llDate);
            imagesRv = view.findViewById(R.id.images_rv);
        }

        @Override
        public void onClick(View v) {
            // Looks up the item by layout position at click time, so the item is whatever row the
            // card currently shows, including the reports the listener has loaded.
            GeneralTimelineItem item = (GeneralTimelineItem) mTimelineItems.get(getLayoutPosition());

            Intent intent = new Intent(context, ViewTimelineActivity.class);
            // ViewTimelineActivity reads this "timeline" extra when it is not given a "key" extra.
            intent.putExtra("timeline", Parcels.wrap(item));
            context.startActivity(intent);
        }
    }

    /**
     * Formats with the default locale and time zone; "dd" is the two-digit day, for example day 5
     * gives "05".
     */
    private String getDateFromDate(long milliSeconds) {
        Date date = new Date(milliSeconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
        return dateFormat.format(date);
    }

    /**
     * "MMM" gives the short month name in the default locale.
     */
    private String getMonthFromDate(long milliSeconds) {
        Date date = new Date(milliSeconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
        return dateFormat.format(date);
    }

    /**
     * Also serves as the same-day key in onBindViewHolder, because it carries no time of day.
     */
    private String getFullDateFromDate(long milliSeconds) {
        Date date = new Date(milliSeconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
        return dateFormat.format(date);
    }

    /**
     * "hh:mm a" is a 12-hour clock; for example, 14:30 gives "02:30" plus the locale's PM marker.
     */
    private String getTimeFromDate(long milliSeconds) {
        Date date = new Date(milliSeconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        return dateFormat.format(date);
    }

    /**
     * Parses a "hh:mm a" string into milliseconds for that time of day on the epoch day in the
     * default zone, and returns 0 when parsing fails.
     */
    private long getTimeFromDate(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        try {
            return dateFormat.parse(time).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
