/*
 * Lets a patient browse and add health records (scans, prescriptions and reports), shown in a
 * two-column grid under a section header. onCreate wires the views, then registers a live
 * Firestore query on patients/<userId>/reports. Each non-empty snapshot refills the shared list
 * and rebuilds the adapters, and an empty one brings back the placeholder. Tapping a mini floating
 * button stores the document type and opens a bottom sheet that launches a picker for an image or
 * a PDF. onActivityResult checks the size and asks for confirmation, then onConfirmShare uploads
 * to Firebase Storage and writes a Reports record to Firestore plus metadata to the Realtime
 * Database. The new Firestore record reaches the screen through the same snapshot listener.
 */
package com.quaretro.medicalrecords;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.models.FileMetaData;
import com.quaretro.models.Reports;
import com.quaretro.util.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

public class HealthRecordsActivity extends BaseActivity {

    /**
     * Picker request codes that are carried into onConfirmShare, where REQUEST_IMAGE takes the
     * bitmap path and any other code uploads the raw file.
     */
    private static final int REQUEST_IMAGE = 0;
    private static final int REQUEST_DOCUMENT = 1;
    private static final String COLLECTION_MESSAGES = "messages";
    private static final String COLLECTION_CC = "connected_care";
    /**
     * Path prefix "connected_care/<userId>", set in onCreate and used for both Realtime Database
     * and Storage writes; being static, it holds the user of whichever instance ran onCreate last.
     */
    public static String MESSAGES_CHILD;
    RecyclerView recyclerViewRecords;
    FloatingActionButton fabAddScan, fab, fabAddReports, fabAddPrescription;
    TextView tvAddScan, tvAddReports, tvAddPrescriptions;
    Animation fabOpen, fabClose, fabRotateForward, fabRotateBack;
    /**
     * Whether the mini buttons are expanded; closeFab and animateFab both read and flip it.
     */
    boolean isFabOpen = false;
    View mTint;
    /**
     * Backing list for SimpleAdapter; it is replaced from the intent in onCreate, then cleared and
     * refilled by every snapshot callback.
     */
    private ArrayList<Reports> reports = new ArrayList<>();
    /**
     * Type label set by the last tapped add button and copied into each record written after an
     * upload, so it must be set before the picker opens.
     */
    String documentType;
    private TextView tvEmptyTitle, tvEmptySubtitle;
    private RelativeLayout rlEmpty;
    private ImageView ivEmpty;
    private SimpleAdapter mAdapter;
    /**
     * Handle to the live reports query, kept so onDestroy can detach it.
     */
    private ListenerRegistration reportsRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_records);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Built before any upload can run, since onConfirmShare and both put methods read it.
        MESSAGES_CHILD = COLLECTION_CC + "/" + QuareTro.getInstance().getUserId();
        // Replaces the field's initial empty list with the one passed in the "reports" extra; the
        // first snapshot callback clears and refills this same list object.
        reports = Parcels.unwrap(getIntent().getParcelableExtra("reports"));
        mTint = findViewById(R.id.tint);
        fabAddScan = findViewById(R.id.fab_scans);
        fabAddReports = findViewById(R.id.fab_reports);
        fab = findViewById(R.id.fab);
        fabAddPrescription = findViewById(R.id.fab_prescriptions);
        tvAddScan = findViewById(R.id.tv_scans);
        tvAddReports = findViewById(R.id.tv_reports);
        tvAddPrescriptions = findViewById(R.id.tv_prescriptions);
        rlEmpty = findViewById(R.id.layout_empty);
        ivEmpty = findViewById(R.id.ivEmpty);
        tvEmptyTitle = findViewById(R.id.tvEmptytitle);
        tvEmptySubtitle = findViewById(R.id.tvEmptysubtitle);
        // The placeholder starts visible and stays until a snapshot brings at least one record.
        rlEmpty.setVisibility(View.VISIBLE);

        recyclerViewRecords = findViewById(R.id.recyclerViewRecords);

        fabOpen = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        fabClose = AnimationUtils.loadAnimation(this, R.anim.fab_close);

        fabRotateForward = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward);
        fabRotateBack = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward);

        fab.setOnClickListener(view -> {
            animateFab();
        });

        ivEmpty.setImageDrawable(getResources().getDrawable(R.drawable.reports));
        tvEmptyTitle.setText("Haven't added records yet? \n Start adding your records");
        tvEmptySubtitle.setText("These records help the doctor to track your health.");

        fabAddScan.setOnClickListener(view -> scanFabClicked());

        fabAddPrescription.setOnClickListener(view -> prescriptionFabClicked());

        fabAddReports.setOnClickListener(view -> reportsFabClicked());

        recyclerViewRecords.setHasFixedSize(true);
        // SimpleAdapter supplies the record cells, while the sectioned adapter, built with the
        // section layout and its text id, is the one the RecyclerView is given.
        recyclerViewRecords.setLayoutManager(new GridLayoutManager(this, 2));
        mAdapter = new SimpleAdapter(HealthRecordsActivity.this, reports);

        // One section at position 0 with the fixed title "2019"; this list and the typed array
        // below are captured by the snapshot listener and reused for every rebuilt adapter.
        List<SectionedGridRecyclerViewAdapter.Section> sections =
                new ArrayList<>();

//Sections
        sections.add(new SectionedGridRecyclerViewAdapter.Section(0, "2019"));

//Add your adapter to the sectionAdapter
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        SectionedGridRecyclerViewAdapter mSectionedAdapter = new
                SectionedGridRecyclerViewAdapter(HealthRecordsActivity.this, R.layout.section, R.id.section_text, recyclerViewRecords, mAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));

//Apply this adapter to the RecyclerView
        recyclerViewRecords.setAdapter(mSectionedAdapter);

        // Live query of the user's records, newest first by timestamp. The callback runs on every
        // remote change as well as once at start, until onDestroy removes it.
        reportsRegistration = FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                .collection("patients")
                .document(String.valueOf(QuareTro.getInstance().getUserId()))
                .collection("reports")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener((queryDocumentSnapshots, e) -> {
                    // Cleared first so each snapshot replaces the list instead of appending to it.
                    reports.clear();
                    // Records show only when the snapshot exists and holds at least one document;
                    // otherwise the placeholder returns and the grid hides, which also covers an
                    // error callback where the snapshot is null.
                    if (queryDocumentSnapshots != null && !queryDocumentSnapshots.isEmpty() && !Utils.isListNullOrEmpty(queryDocumentSnapshots.getDocuments())) {
                        rlEmpty.setVisibility(View.GONE);
                        recyclerViewRecords.setVisibility(View.VISIBLE);
                        for (DocumentSnapshot snapshot : queryDocumentSnapshots.getDocuments()) {
                            Reports reportObject = snapshot.toObject(Reports.class);
                            reports.add(reportObject);
                        }
                        // New adapters are built on every change rather than notifying the old
                        // ones, so mAdapter ends up referring to the adapter currently attached.
                        mAdapter = new SimpleAdapter(HealthRecordsActivity.this, reports);
                        SectionedGridRecyclerViewAdapter sectionedAdapter = new
                                SectionedGridRecyclerViewAdapter(HealthRecordsActivity.this, R.layout.section, R.id.section_text, recyclerViewRecords, mAdapter);
                        sectionedAdapter.setSections(sections.toArray(dummy));

//Apply this adapter to the RecyclerView
                        recyclerViewRecords.setAdapter(sectionedAdapter);
                    } else {
                        rlEmpty.setVisibility(View.VISIBLE);
                        recyclerViewRecords.setVisibility(View.GONE);
                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow, enabled in onCreate, closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Detaches the snapshot listener so it stops updating views of this destroyed activity.
        reportsRegistration.remove();
        super.onDestroy();
    }


    /**
     * Collapses the menu only when it is open, so the add handlers can call it whatever the state.
     */
    private void closeFab() {
        if (isFabOpen) {
            mTint.setVisibility(View.GONE);
            fab.startAnimation(fabRotateBack);
            fabAddScan.startAnimation(fabClose);
            fabAddReports.startAnimation(fabClose);
            fabAddPrescription.startAnimation(fabClose);
            tvAddScan.startAnimation(fabClose);
            tvAddReports.startAnimation(fabClose);
            tvAddPrescriptions.startAnimation(fabClose);
            fabAddScan.setClickable(false);
            fabAddReports.setClickable(false);
            fabAddPrescription.setClickable(false);
            isFabOpen = false;
        }
    }

    /**
     * Toggles the mini buttons and their labels between shown and hidden; clickability is switched
     * together with the animation so collapsed buttons take no taps.
     */
    private void animateFab() {

        if (isFabOpen) {
            mTint.setVisibility(View.GONE);
            fab.startAnimation(fabRotateBack);
            fabAddScan.startAnimation(fabClose);
            fabAddReports.startAnimation(fabClose);
            fabAddPrescription.startAnimation(fabClose);
            tvAddScan.startAnimation(fabClose);
            tvAddReports.startAnimation(fabClose);
            tvAddPrescriptions.startAnimation(fabClose);
            fabAddScan.setClickable(false);
            fabAddReports.setClickable(false);
            fabAddPrescription.setClickable(false);
            tvAddScan.setClickable(false);
            tvAddReports.setClickable(false);
            tvAddPrescriptions.setClickable(false);
            isFabOpen = false;
        } else {
            mTint.setVisibility(View.VISIBLE);
            fab.startAnimation(fabRotateForward);
            fabAddScan.startAnimation(fabOpen);
            fabAddReports.startAnimation(fabOpen);
            fabAddPrescription.startAnimation(fabOpen);
            tvAddScan.startAnimation(fabOpen);
            tvAddReports.startAnimation(fabOpen);
            tvAddPrescriptions.startAnimation(fabOpen);
            fabAddScan.setClickable(true);
            fabAddReports.setClickable(true);
            fabAddPrescription.setClickable(true);
            tvAddScan.setClickable(true);
            tvAddReports.setClickable(true);
            tvAddPrescriptions.setClickable(true);
            isFabOpen = true;
        }
    }

    /**
     * Sets documentType to "scan" before the picker opens, since the upload callbacks read it when
     * writing the record.
     */
    public void scanFabClicked() {
        documentType = "scan";
        closeFab();
        // Inflated without a parent because the bottom sheet dialog becomes the view's container.
        View bottomSheetView = getLayoutInflater().inflate(R.layout.layout_report_attach, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(HealthRecordsActivity.this);
        dialog.setContentView(bottomSheetView);
        dialog.show();
        bottomSheetView.findViewById(R.id.add_image).setOnClickListener(view1 -> {
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a
            // stream, which the size query and upload rely on.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // REQUEST_IMAGE sends the pick through resizing and JPEG encoding; the sheet is
            // dismissed once the picker is launched.
            startActivityForResult(intent, REQUEST_IMAGE);
            dialog.dismiss();
        });
        bottomSheetView.findViewById(R.id.add_file).setOnClickListener(view1 -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            // REQUEST_DOCUMENT sends the picked PDF through the raw file upload.
            startActivityForResult(intent, REQUEST_DOCUMENT);
            dialog.dismiss();
        });

    }

    /**
     * Same flow as scanFabClicked, but records are tagged "prescription".
     */
    public void prescriptionFabClicked() {
        documentType = "prescription";
        closeFab();
        View bottomSheetView = getLayoutInflater().inflate(R.layout.layout_report_attach, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(HealthRecordsActivity.this);
        dialog.setContentView(bottomSheetView);
        dialog.show();
        bottomSheetView.findViewById(R.id.add_image).setOnClickListener(view1 -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
            dialog.dismiss();
        });
        bottomSheetView.findViewById(R.id.add_file).setOnClickListener(view1 -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            startActivityForResult(intent, REQUEST_DOCUMENT);
            dialog.dismiss();
        });

    }

    /**
     * Same flow as scanFabClicked, but records are tagged "report".
     */
    public void reportsFabClicked() {
        documentType = "report";
        closeFab();
        View bottomSheetView = getLayoutInflater().inflate(R.layout.layout_report_attach, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(HealthRecordsActivity.this);
        dialog.setContentView(bottomSheetView);
        dialog.show();
        bottomSheetView.findViewById(R.id.add_image).setOnClickListener(view1 -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
            dialog.dismiss();
        });
        bottomSheetView.findViewById(R.id.add_file).setOnClickListener(view1 -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            startActivityForResult(intent, REQUEST_DOCUMENT);
            dialog.dismiss();
        });

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty picks do nothing; requestCode is only carried forward to pick the
        // upload path after confirmation.
        if (resultCode == RESULT_OK && data != null) {
            final Uri uri = data.getData();
            // Reads the OpenableColumns display name and byte size from the first row of the
            // content query.
            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);

            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();
            String nameOfFile = cursor.getString(nameIndex);

            long size = cursor.getLong(sizeIndex);
            // The limit is 1024*1024*20 = 20,971,520 bytes, so a 21,000,000-byte file is refused
            // with a toast and never uploaded.
            if (size > (1024 * 1024 * 20)) {
                Toast.makeText(this, "File size cannot be greater than 20 MB", Toast.LENGTH_LONG).show();
                return;
            }
            // Nothing uploads until the user taps Yes; Cancel just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm Share");
            builder.setMessage("Are you sure you want to share this?")
                    .setCancelable(true)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onConfirmShare(uri, requestCode, nameOfFile);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shows a loader that the upload callbacks hide, then chooses the image or file path by
     * request code.
     */
    private void onConfirmShare(Uri uri, int requestCode, String nameOfFile) {
        if (requestCode == REQUEST_IMAGE) {
            Utils.showLoader(false, this, "Uploading image, Please wait...");
            // push().getKey() only generates a unique key on the client under messages without
            // writing data; the key names the Storage folder MESSAGES_CHILD/<key>.
            String key = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(MESSAGES_CHILD).child(COLLECTION_MESSAGES).push().getKey();
            StorageReference storageReference =
                    FirebaseStorage.getInstance(QuareTro.firebaseApp)
                            .getReference(MESSAGES_CHILD)
                            .child(key);
            // The key is passed on so the image metadata lands under images/<key>, matching the
            // Storage folder.
            putImageInStorage(storageReference, uri, key);

        } else {

            Utils.showLoader(false, this, "Uploading file, Please wait...");
            String key = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(MESSAGES_CHILD).child(COLLECTION_MESSAGES).push().getKey();
            StorageReference storageReference =
                    FirebaseStorage.getInstance(QuareTro.firebaseApp)
                            .getReference(MESSAGES_CHILD)
                            .child(key);
            // Files are stored directly at MESSAGES_CHILD/<key>; the display name travels into the
            // record and metadata.
            putFileInStorage(storageReference, uri, nameOfFile);
        }
    }

    /**
     * Scales a bitmap down to fit maxWidth by maxHeight while keeping its aspect ratio; bitmaps
     * already within bounds, and non-positive limits, return the input unchanged, so nothing is
     * enlarged.
     */
    private static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float ratioBitmap = (float) width / (float) height;

            // Shrink along the side that exceeds its limit the most, keeping the aspect ratio
            if (height > maxHeight || width > maxWidth) {
                // Excess is how far a side overshoots as a fraction of its limit. For 1200x600
                // into 800x800, widthExcess is 0.5 and heightExcess 0, so height becomes 800 / 2.0
                // = 400, giving 800x400. For 600x1600, heightExcess is 1.0, so width becomes 800 *
                // 0.375 = 300, giving 300x800.
                float heightExcess = height > maxHeight ? (height - maxHeight) / (float) maxHeight : 0.0f;
                float widthExcess = width > maxWidth ? (width - maxWidth) / (float) maxWidth : 0.0f;
                if (heightExcess > widthExcess) {
                    maxWidth = (int) ((float) maxHeight * ratioBitmap);
                } else {
                    maxHeight = (int) ((float) maxWidth / ratioBitmap);
                }
                // The true flag turns on filtering, which smooths the downscaled pixels.
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
            }
            return bitmap;
        } else {
            return bitmap;
        }
    }


    /**
     * Uploads the picked file unchanged and fetches its download URL, and only then writes the
     * Firestore record and the pdf metadata node, so both hold a usable URL. The failure listener
     * sits on the upload task and shows a toast and hides the loader.
     */
    private void putFileInStorage(final StorageReference storageReference, Uri uri, final String nameOfFile) {
        storageReference.putFile(uri).addOnSuccessListener(taskSnapshot -> storageReference.getDownloadUrl().addOnSuccessListener(downloadUri -> {
            final String uriPdf = downloadUri.toString();
            final long now = new Date().getTime();
            // A second push key, separate from the Storage folder key, names both the Firestore
            // document and the pdf/<keyPdf> node, tying the two together.
            String keyPdf = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(MESSAGES_CHILD).push().getKey();
            Reports report = new Reports();
            report.fileUrl = uriPdf;
            report.fileName = nameOfFile;
            report.timestamp = now;
            report.key = keyPdf;
            report.document_type = documentType;
            report.source = "health_drive";
            report.messageUserId = QuareTro.getInstance().getUserId();
            // Writing under patients/<userId>/reports fires the snapshot listener in onCreate,
            // which shows the new record; the loader is hidden only when this write succeeds.
            FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                    .collection("patients")
                    .document(String.valueOf(QuareTro.getInstance().getUserId()))
                    .collection("reports")
                    .document(report.key)
                    .set(report)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Utils.hideLoader();
                            Log.e("Report", "added successfully");
                        }
                    });
            // Its timestamp is taken anew, so it can differ slightly from report.timestamp.
            FileMetaData file = new FileMetaData(uriPdf, new Date().getTime());
            file.setName(nameOfFile);
            FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(MESSAGES_CHILD).child("pdf").child(keyPdf).setValue(file);
        })).addOnFailureListener(e -> {
            Toast.makeText(getApplicationContext(), "Upload failed.Please try again", Toast.LENGTH_LONG).show();
            Utils.hideLoader();
        });
    }

    /**
     * Decodes the picked image, shrinks it to fit 800x800, and re-encodes it as JPEG at quality
     * 100. The bytes are uploaded to <folder key>/<last path segment of the picked URI>. On
     * success it writes metadata to the Realtime Database and a Reports entry to Firestore.
     */
    private void putImageInStorage(StorageReference storageReference, Uri uri, final String key) {


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // A decoding error, or any exception thrown before the upload starts, goes to the
            // catch below, which hides the loader without a toast.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            bitmap = resize(bitmap, 800, 800);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();
            // Named after the picked URI's last path segment, inside the per-upload key folder.
            final StorageReference imageReference = storageReference.child(uri.getLastPathSegment());
            // Upload failures show a toast and hide the loader; success goes on to fetch the
            // download URL.
            imageReference.putBytes(data).addOnFailureListener(e -> {
                Toast.makeText(getApplicationContext(), "Upload failed.Please try again", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                Utils.hideLoader();
            }).addOnSuccessListener(taskSnapshot -> imageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    long imageTimeMillis = new Date().getTime();
                    final String imageUrl = uri.toString();
                    FileMetaData imageMetaData = new FileMetaData(imageUrl, imageTimeMillis);
                    // Metadata is keyed by the same folder key used in the Storage path.
                    FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(MESSAGES_CHILD).child("images").child(key).setValue(imageMetaData);

                    // The Firestore record gets a new push id; the later "images" write goes to
                    // the same folder key node as above.
                    String reportKey = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(MESSAGES_CHILD).push().getKey();
                    Reports report = new Reports();
                    report.imageUrl = imageUrl;
                    report.timestamp = imageTimeMillis;
                    report.key = reportKey;
                    report.document_type = documentType;
                    report.source = "health_drive";
                    report.messageUserId = QuareTro.getInstance().getUserId();
                    // Same record layout as the file path, but with imageUrl instead of fileUrl
                    // and no fileName; the loader is hidden once this write succeeds.
                    FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                            .collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()))
                            .collection("reports")
                            .document(report.key)
                            .set(report).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Utils.hideLoader();
                            Log.e("Report", "added successfully");
                        }
                    });
                    FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(MESSAGES_CHILD).child("images").child(key).setValue(imageMetaData);
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.hideLoader();
        }


    }
}
