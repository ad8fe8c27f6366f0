/*
 * Shows a symptom tracker with one ViewPager tab per day counted back from Utils.getLpd(), and
 * saves one day's selections to the patient's Firestore document
 * patients/<userId>/tracker/symptom. onCreate asks SymptomsPresenter for the symptom list, and
 * showContent receives it and builds the tabs. onSymptomSelected, the OnSymptomSelectListener
 * callback, stores the chosen day and map and enables Save. onSaveClick reads the document, then
 * updates that day's field or creates the document. On a successful write, sendSymptomLog sends an
 * analytics event and may post a notification message into the doctor's chat.
 */
package com.quaretro.vitals;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.models.ChatListItem;
import com.quaretro.models.ChatMessage;
import com.quaretro.models.Symptoms;
import com.quaretro.util.DateUtils;
import com.quaretro.util.Utils;
import com.quaretro.views.DepthPageTransformer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SymptomsActivity extends BaseActivity implements UIUpdateListener, OnSymptomSelectListener {
	Toolbar                        mToolbar;
	TextView tvsympMonth;

	ViewPager                      mPager;
	SmartTabLayout                 mTabLayout;
	ProgressBar                    determinateBar;
	Button                         btnSave;
	/**
	 * Holds the last selection from onSymptomSelected; onSaveClick and sendSymptomLog read mapData
	 * and day, a millisecond time turned into a Date.
	 */
	HashMap<String, Boolean> mapData;
	long day;
	private SymptomsTrackerAdapter           mAdapter;
	private SymptomsPresenter                symptomsPresenter;
	private ArrayList<Symptoms>              symptomResponse;
	private final static String COLLECTION_MESSAGES = "messages";
	private final static String COLLECTION_CC = "connected_care";
	private final static String COLLECTION_PATIENTS = "patients";
	/**
	 * Each day's selections are one field of this document, named by
	 * Utils.getDateTimeStampFromDate for that day.
	 */
	private DocumentReference collectionRef;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_symptoms);
		initUI();

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The presenter is bound to this activity before the fetch, whose result comes back
		// through showContent.
		symptomsPresenter = new SymptomsPresenter();
		symptomsPresenter.bindView(this);
		fetchSelectedSymptoms();
		// Save stays disabled until onSymptomSelected supplies a day and its selections.
		btnSave.setEnabled(false);
		// Builds the same document path that SymptomsAdapter writes to.
		long userId = QuareTro.getInstance().getUserId();
		collectionRef = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_PATIENTS)
				.document(String.valueOf(userId)).collection("tracker").document("symptom");

		AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_SYMPTOMS_DETAIL_SCREEN");

	}


	private void initUI() {
		mToolbar = findViewById(R.id.toolbar);
		mPager = findViewById(R.id.pager);
		mTabLayout = findViewById(R.id.viewpagertab);
		tvsympMonth=findViewById(R.id.tvsympMonth);
		determinateBar = findViewById(R.id.determinateBar);
		btnSave = findViewById(R.id.save_tags);
		btnSave.setOnClickListener(view -> onSaveClick(view));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void showContent(Object data) {
		// With null data the progress bar stays visible and no tabs are built.
		if (data != null) {
			determinateBar.setVisibility(View.GONE);

			// Unchecked cast: the presenter must deliver an ArrayList<Symptoms>, or this throws
			// ClassCastException.
			symptomResponse = (ArrayList<Symptoms>) data;
			updateSymptomTracker();
		}
	}

	private void fetchSelectedSymptoms() {
		symptomsPresenter.fetchPatientSymptomList();
		// The bar is hidden again in showContent once data arrives.
		determinateBar.setVisibility(View.VISIBLE);
	}

	private void updateSymptomTracker() {
		// Each tab is a number of days before today; the last tab is today
		final ArrayList<Integer> tabTitles = new ArrayList<>();
		Date todayDate = new Date();
		// This is the number of whole days since Utils.getLpd(). Tab titles run from 0 to days-1
		// days back, and today has its tab even within the first day.
		int days = getDayFromDate(todayDate);
		// Worked example: days = 3 gives 0, 1, 2. Days of 0 or less gives only 0.
		for (int index = 0; index < Math.max(days, 1); index++)
			tabTitles.add(index);

		// Descending order puts the oldest day first and today (0) last, so [0,1,2] becomes
		// [2,1,0].
		Collections.sort(tabTitles,Collections.<Integer>reverseOrder());


		mAdapter = new SymptomsTrackerAdapter(getSupportFragmentManager(), symptomResponse, tabTitles);
		mPager.setAdapter(mAdapter);
		mPager.setPageTransformer(true, new DepthPageTransformer());
		mTabLayout.setViewPager(mPager);

		Calendar cal = Calendar.getInstance();
		// After the reverse sort the last title is always 0, so this adds no days and the label
		// shows the current month.
		cal.add(Calendar.DATE, tabTitles.get(tabTitles.size()-1));
		SimpleDateFormat format = new SimpleDateFormat("MMM");
		tvsympMonth.setText(format.format(cal.getTime()));

		// Opens on the last tab, which is today.
		mPager.setCurrentItem(tabTitles.size()-1);

		// Keeps up to four pages on each side of the current one alive rather than rebuilding them
		// on swipe.
		mPager.setOffscreenPageLimit(4);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Calendar cal = Calendar.getInstance();
				// Shifts back by the tab's day count. With titles [2,1,0], position 0 gives the
				// month of the date two days ago.
				cal.add(Calendar.DATE, - tabTitles.get(position));
				SimpleDateFormat format = new SimpleDateFormat("MMM");
				tvsympMonth.setText(format.format(cal.getTime()));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private int getDayFromDate(Date todayDate) {
		Date lpd = Utils.getLpd();
		// DAYS.convert truncates toward zero, so 36 hours gives 1. A last period date in the
		// future gives zero or a negative count, which updateSymptomTracker raises to one tab.
		long diff =todayDate.getTime() - lpd.getTime();
		int dayCount = (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

		return dayCount;
	}

	@Override
	public void showLoading(boolean show) {

	}

	@Override
	public void showError(Throwable e) {

	}


	/**
	 * The document is read first because a Firestore update fails on a missing document. If it is
	 * missing, set creates it with this day's entry. The map is only filled in the create branch.
	 */
	public void onSaveClick(View view) {
		HashMap<String, Map<String, Boolean>> map = new HashMap<>();
		collectionRef.get()
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						if (task.getResult().exists()) {
							// The loader is shown only after the read succeeds, so the read itself
							// runs without it.
							Utils.showLoader(true, this, "Please Wait...");
							Log.d("FIRESTORE", task.getResult().getData().toString());
							// Replaces only the field for this day with mapData and leaves other
							// days' fields in place.
							collectionRef.update(String.valueOf(Utils.getDateTimeStampFromDate(new Date(day))), mapData)
									.addOnSuccessListener(v -> {
										Utils.hideLoader();
										Log.e("FIRESTORE", "On Success");
										// Marks the symptom as logged on the app instance before
										// the analytics event and chat notification go out.
										QuareTro.getInstance().setSymptomLogged(true);
										sendSymptomLog(mapData);
										showSnackBar("Symptoms saved successfully");
									})
									.addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(@NonNull Exception e) {
											Utils.hideLoader();
											showSnackBar("Symptoms could not be saved! Please try again");
											try {
												// The failure event carries the symptom names and
												// the day in "MMM d, yyyy" form, such as "Mar 5,
												// 2021".
												JSONObject symptomsObject = new JSONObject();
												symptomsObject.put("tracked_symptoms", mapData.keySet());
												symptomsObject.put("tracked_date", DateUtils.getDateInFormat(new Date(day), "MMM d, yyyy"));
												AnalyticsHelper.getInstance().sendEventData("SAVE_SYMPTOMS_FAILURE", symptomsObject);
											} catch (JSONException ex) {
												ex.printStackTrace();
											}

										}
									});
						} else {

							// The document does not exist yet, so this set writes one whose only
							// field is this day.
							map.put(String.valueOf(Utils.getDateTimeStampFromDate(new Date(day))),mapData);
							Utils.showLoader(true, this, "Please Wait...");
							collectionRef.set(map)
									.addOnSuccessListener(v -> {
										Utils.hideLoader();
										Log.e("FIRESTORE", "On Success");
										QuareTro.getInstance().setSymptomLogged(true);
										sendSymptomLog(mapData);
										showSnackBar("Symptoms saved successfully");
									})
									.addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(@NonNull Exception e) {
											Utils.hideLoader();
											showSnackBar("Symptoms could not be saved! Please try again");
											try {
												JSONObject symptomsObject = new JSONObject();
												symptomsObject.put("tracked_symptoms", mapData.keySet());
												symptomsObject.put("tracked_date", DateUtils.getDateInFormat(new Date(day), "MMM d, yyyy"));
												AnalyticsHelper.getInstance().sendEventData("SAVE_SYMPTOMS_FAILURE", symptomsObject);
											} catch (JSONException ex) {
												ex.printStackTrace();
											}

										}
									});
						}
					} else {
						// Nothing was written: Save stays enabled for another try.
						showSnackBar("Symptoms could not be saved! Please try again");
						return;
					}
					// Runs as soon as the read succeeds, while the write above may still be
					// pending. Save stays disabled until another selection arrives.
					Utils.hideLoader();
					btnSave.setEnabled(false);
				});

	}

	/**
	 * Sends SAVE_SYMPTOMS_SUCCESS built from the stored fields. If a doctor chat id is set, it
	 * also writes a Notification-type ChatMessage to connected_care/<chatId>/messages.
	 */
	private void sendSymptomLog(HashMap<String, Boolean> mapData) {
		QuareTro instance = QuareTro.getInstance();
		try {
			JSONObject symptomsObject = new JSONObject();
			symptomsObject.put("tracked_symptoms", this.mapData.keySet());
			symptomsObject.put("tracked_date", DateUtils.getDateInFormat(new Date(this.day), "MMM d, yyyy"));
			AnalyticsHelper.getInstance().sendEventData("SAVE_SYMPTOMS_SUCCESS", symptomsObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With no doctor chat id, only the analytics event is sent.
		if (!Utils.isNullOrEmpty(instance.getDoctorChatId())) {
			ChatMessage message = null;

			String chatText = instance.getUserName() + " has logged Symptoms";
			// Strips trailing <br> tags and whitespace, so "Ann has logged Symptoms<br/> " becomes
			// "Ann has logged Symptoms".
			chatText = chatText.replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");
			message = new ChatMessage(chatText, instance.getDoctorName(), instance.getDoctorId());
			message.listItemType = ChatListItem.Notification;


			String refPath = "/" + COLLECTION_CC + "/" + instance.getDoctorId() + "/" + COLLECTION_PATIENTS +
					"/" + instance.getUserId() + "/" + COLLECTION_MESSAGES + "/";

			// push().getKey() only creates a unique key on the client and writes nothing to the
			// Realtime Database. The key becomes the Firestore message document id and
			// message.key.
			String pushKey = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference()
					.child(refPath).push().getKey();

			message.timestamp = new Date().getTime();
			message.key = pushKey;
			message.sourceType = "log";
			message.environment = getString(R.string.ENV);
			message.chatId = QuareTro.getInstance().getDoctorChatId();

			final ChatMessage finalMessage = message;
			FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC)
					.document(QuareTro.getInstance().getDoctorChatId()).collection(COLLECTION_MESSAGES)
					.document(pushKey)
					.set(finalMessage)
					.addOnSuccessListener(v -> setLastReadChat(QuareTro.getInstance().getDoctorChatId(), finalMessage))
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
						}
					});
		}


	}

	/**
	 * Fills the given message in place: a new push key under refPath in ref, the current time,
	 * alarm text and sourceType "alarm". It then stores it the same way sendSymptomLog does.
	 */
	private void sendAlarmText(ChatMessage message, String refPath, DatabaseReference ref) {
		message.key = ref.child(refPath).push().getKey();
		message.timestamp = new Date().getTime();
		String chatText = "Alarming symptoms logged by " + QuareTro.getInstance().getUserName();
		chatText = chatText.replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");
		message.alarmText = chatText;
		message.sourceType = "alarm";
		message.environment = getString(R.string.ENV);
		message.chatId = QuareTro.getInstance().getDoctorChatId();

		FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC)
				.document(QuareTro.getInstance().getDoctorChatId()).collection(COLLECTION_MESSAGES)
				.document(message.key)
				.set(message)
				.addOnSuccessListener(v -> setLastReadChat(QuareTro.getInstance().getDoctorChatId(), message))
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
					}
				});

	}

	/**
	 * Merge overwrites only last_message and keeps the chat room's other fields.
	 */
	private void setLastReadChat(String chatId, ChatMessage msg) {
		Map<String, Object> chatRoom = new HashMap<>();
		chatRoom.put("last_message", msg);

		FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC)
				.document(chatId)
				.set(chatRoom, SetOptions.merge());

	}

	@Override
	public void onSymptomSelected(HashMap<String, Boolean> mapData, long day) {
		// Keeps the caller's map by reference, so later changes the caller makes to it show up in
		// a save.
		this.mapData = mapData;
		this.day = day;
		btnSave.setEnabled(true);

	}
}
