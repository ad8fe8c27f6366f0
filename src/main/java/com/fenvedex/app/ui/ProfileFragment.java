/*
 * Shows the signed-in user's stored profile, offers logout, and uploads a picked image as the
 * profile picture. onViewCreated binds the views through initUI and fills them from the values
 * TestApp keeps. Tapping the initial or the image opens a picker, and onActivityResult checks the
 * file size and asks for confirmation. Then onConfirmShare, putImageInStorage and getImageData
 * decode, resize, compress and upload the image to Firebase Storage. On success the download URL
 * is saved back to TestApp, and onViewCreated shows it on later visits. Logout clears both
 * preference stores and restarts at AuthActivity in a fresh task.
 */
package com.fenvedex.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvedex.app.R;
import com.fenvedex.app.TestApp;
import com.fenvedex.app.Utils;
import com.fenvedex.app.model.LoginResponse;
import com.bumptech.glide.Glide;
import com.quaretro.QuareTro;
import com.quaretro.chat.BaseFragment;
import com.quaretro.util.ImageUtils;
import com.quaretro.util.StringUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ProfileFragment extends BaseFragment implements UIUpdateListener {

    /**
     * View fields are null until initUI runs from onViewCreated, so nothing may touch them
     * earlier.
     */
    TextView name, contact, lpd, edd, patientId;
    TextView userInitial;
    Button logout;
    SwipeRefreshLayout swipeRefreshLayout;
    ProgressDialog progressBar;
    private LoginResponse profile;
    /**
     * Request code for the picker; onActivityResult forwards any OK result, and only
     * onConfirmShare checks for this code.
     */
    private static final int REQUEST_IMAGE = 0;
    /**
     * Root used both for the database key path and for the storage path, so the two stay side by
     * side.
     */
    private static String PATH_UPLOAD = "";
    ImageView user_image;
    /**
     * Set only by the upload's download-URL success listener.
     */
    private Uri downloadUrl;

    public ProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Profile");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        // initUI reads getView(), which is only non-null after onCreateView has returned, and must
        // run before the setText calls below.
        initUI();
        name.setText(TestApp.getInstance().getUserName());
        userInitial.setText(StringUtils.getInitial(TestApp.getInstance().getUserName()));
        patientId.setText("NA");
        contact.setText(TestApp.getInstance().getContactNo());
        lpd.setText(TestApp.getInstance().getLastPeriodDate());
        // The due date is derived from the same stored last period date shown in lpd.
        edd.setText(Utils.getDueDate(TestApp.getInstance().getLastPeriodDate(), 0, getActivity()));
        // The picture kept from the last upload, if any.
        String profilePic = TestApp.getInstance().getProfilePic();
        // With a stored URL the initial is hidden and Glide loads the picture; otherwise the
        // layout's default visibility is kept.
        if (!StringUtils.isNullOrEmpty(profilePic)) {
            userInitial.setVisibility(View.GONE);
            user_image.setVisibility(View.VISIBLE);
            Glide.with(this).load(profilePic).into(user_image);
        }
    }

    /**
     * Looks up every view from the inflated layout and wires the clicks. Both the initial and the
     * image open the picker, so a picture can be set whether or not one exists.
     */
    private void initUI() {
        name = getView().findViewById(R.id.name);
        userInitial = getView().findViewById(R.id.user_initial);
        patientId = getView().findViewById(R.id.patientID);
        lpd = getView().findViewById(R.id.lpd);
        edd = getView().findViewById(R.id.edd);
        contact = getView().findViewById(R.id.contact);
        logout = getView().findViewById(R.id.logout);
        logout.setOnClickListener(v -> onLogoutClick());
        user_image = getView().findViewById(R.id.user_image);
        userInitial.setOnClickListener(this::onProfileImageClick);
        user_image.setOnClickListener(this::onProfileImageClick);
    }

    /**
     * Cleared in onDetach so the fragment holds no listener after detaching.
     */
    OnButtonClickListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void showContent(Object content) {
        // The content is ignored; the method only dismisses the progress dialog if it is showing.
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
    }

    public void onLogoutClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm Logout");
        builder.setMessage("Are you sure you want to Log Out?")
                .setCancelable(true)
                .setPositiveButton("Yes", (dialog, id) -> {
                    // Both preference stores are cleared and the logged-in flag is reset before
                    // the auth screen starts, so it opens logged out.
                    TestApp.getInstance().clearPrefs();
                    QuareTro.getInstance().clearPrefs();
                    QuareTro.getInstance().setLoggedIn(false);
                    // A new task without the logged-in screens, so Back from the auth screen
                    // does not return to them.
                    startActivity(new Intent(getActivity(), AuthActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    getActivity().finish();
                })
                .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onProfileImageClick(View view) {
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which the
        // size query and the bitmap decoding both need.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ADD/EDIT", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // A cancelled pick returns a code other than RESULT_OK and does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri selectedImageUri = data.getData();
                // A null projection returns all columns, including the OpenableColumns display
                // name and size read below.
                Cursor returnCursor = getActivity().getContentResolver().query(selectedImageUri, null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                // The cursor must be moved onto its single row before any getString or getLong
                // call.
                returnCursor.moveToFirst();
                String displayName = returnCursor.getString(nameIndex);
                long size = returnCursor.getLong(sizeIndex);
                returnCursor.close();

                // 3 * 1048576 = 3,145,728 bytes. A 3,200,000-byte file is rejected, a
                // 3,000,000-byte one goes on. The check uses the original file, before any
                // resizing or recompression.
                if (size > 3 * 1048576) {
                    Toast.makeText(getActivity(), "File size cannot be greater than 3 MB", Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Confirm Upload");
                builder.setMessage("Are you sure you want to upload?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", (dialog, id) -> {
                            // The requestCode captured here is what onConfirmShare compares with
                            // REQUEST_IMAGE.
                            onConfirmShare(selectedImageUri, requestCode, displayName);
                        })
                        .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void onConfirmShare(Uri mediaUri, int requestCode, String mediaName) {
        if (requestCode == REQUEST_IMAGE) {
            // push() only creates a reference with a new unique key; nothing is written to the
            // database here. The key names the storage folder.
            DatabaseReference newChannelRef = FirebaseDatabase.getInstance().getReference().child(PATH_UPLOAD).child("messages").push();
            String channelId = newChannelRef.getKey();// generated from Firebase
            // The final object path is PATH_UPLOAD/key/lastPathSegment, built in getImageData.
            StorageReference photoRef = FirebaseStorage.getInstance().getReference(PATH_UPLOAD).child(channelId);

            // Upload file to Firebase Storage
            putImageInStorage(photoRef, mediaUri, channelId);
        }
    }

    private void putImageInStorage(StorageReference storageReference, Uri uri, String key) {
        try {
            // Decodes the full image into memory. An IOException is printed and the upload never
            // starts.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            bitmap = ImageUtils.resize(bitmap, 800, 800);
            // JPEG quality 20 out of 100. The picker URI's last path segment becomes the object
            // name, not the display name read earlier.
            getImageData(bitmap, 20, storageReference, false, uri.getLastPathSegment(), key);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Compresses the bitmap to JPEG and uploads it under the given storage reference.
     */
    public void getImageData(Bitmap bitmap, int quality, StorageReference storageReference, final boolean isImage, String lastPathSegment, String key){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // The whole compressed JPEG sits in memory as one byte array, which putBytes sends in a
        // single upload.
        byte[] data = baos.toByteArray();

        final StorageReference ref = storageReference.child(lastPathSegment);
        UploadTask uploadTask = ref.putBytes(data);

        // This failure listener covers the upload itself. The one chained after the success
        // listener covers only the download-URL request.
        uploadTask.addOnFailureListener(e -> {
            Log.w("upload", "Image upload task was not successful.");

            e.printStackTrace();

        }).addOnSuccessListener(taskSnapshot -> ref.getDownloadUrl().addOnSuccessListener(uri -> {
            downloadUrl = uri;
            // The URL is kept with the app's stored user, so the screen shows it when opened again.
            if(!StringUtils.isNullOrEmpty(downloadUrl.toString())){
                TestApp.getInstance().setProfilePic(downloadUrl.toString());
                userInitial.setVisibility(View.GONE);
                user_image.setVisibility(View.VISIBLE);
                Glide.with(this).load(downloadUrl.toString()).into(user_image);
            }else {
                userInitial.setVisibility(View.VISIBLE);
                user_image.setVisibility(View.GONE);
            }
        })).addOnFailureListener(e -> {
            e.printStackTrace();

        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again after being hidden, the action bar title and colour are
        // set again, as in onViewCreated.
        if (!hidden) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Profile");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        }
    }

    @Override
    public void showError(Throwable e) {
    }

    @Override
    public void showLoading(boolean pullToRefresh) {
    }

    /**
     * Type of mListener.
     */
    public interface OnButtonClickListener {
        public void onLogoutButtonClick();
    }
}
