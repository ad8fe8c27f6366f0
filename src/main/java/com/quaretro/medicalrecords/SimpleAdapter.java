/*
 * Binds a list of medical reports into RecyclerView tiles of two kinds, chosen per row by
 * getItemViewType: a report with an image URL becomes an image tile, and any other report becomes
 * a PDF tile. Image tiles load their picture through Glide and open PreviewActivity on tap. PDF
 * tiles, when tapped while a connection exists, download the file from Firebase Storage into a
 * temporary file and hand it to a PDF viewer through FileProvider and a chooser. The adapter keeps
 * its own copy of the list, so within the shown code only addItem and removeItem change the rows.
 */
package com.quaretro.medicalrecords;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.quaretro.AppConstants;
import com.quaretro.QuareTro;
import com.quaretro.models.Reports;
import com.quaretro.util.NetworkUtil;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.SimpleViewHolder> {

    private final Context mContext;
    /**
     * Own copy of the reports; changes made to the caller's list after construction never reach
     * it.
     */
    private final List<Reports> mItems;
    private int mCurrentItemId = 0;

    public SimpleAdapter(Context context, ArrayList<Reports> reportsArrayList) {
        mContext = context;
        mItems = new ArrayList<>(reportsArrayList);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(mContext).inflate(R.layout.item, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {

        // Holders are recycled between the two tile kinds, so each branch sets its own background
        // colour and PDF label visibility rather than relying on the holder's earlier state.
        int viewType = getItemViewType(position);
        // 2 = image report, 3 = PDF report
        if (viewType == 2) {
            holder.image.setBackgroundColor(mContext.getColor(R.color.transparent));
            holder.tvPdf.setVisibility(View.GONE);
            holder.title.setText("You");
            Reports item = mItems.get(position);
            // Whatever title was set just above is replaced here: "You" when the report's
            // messageUserId equals the signed-in user's id, otherwise "Care Team".
            if (QuareTro.getInstance().getUserId() == item.messageUserId) {
                holder.title.setText("You");
            } else {
                holder.title.setText("Care Team");
            }
            Glide.with(mContext).load(item.imageUrl)
                    .thumbnail(0.1f).placeholder(R.drawable.preloader).into(holder.image);
            holder.image.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, PreviewActivity.class);
                intent.putExtra("ImageURL", item.imageUrl);
                mContext.startActivity(intent);
            });
        } else if (viewType == 3) {
            Reports item = mItems.get(position);
            holder.image.setBackgroundColor(mContext.getColor(R.color.indian_red));
            holder.tvPdf.setVisibility(View.VISIBLE);
            if (QuareTro.getInstance().getUserId() == item.messageUserId) {
                holder.title.setText("You");
            } else {
                holder.title.setText("Care Team");
            }
            holder.image.setOnClickListener(v -> {
                int status = NetworkUtil.getConnectivityStatus(mContext);
                // Tapping while offline does nothing: no loader is shown and no message appears.
                if (status != AppConstants.NO_INTERNET_CONNECTED_STATE) {
                    Utils.showLoader(true, mContext, "Fetching document, Please wait...");
                    StorageReference storageRef;
                    // Reports without a timestamp live in the legacy storage bucket
                    if (item.timestamp == 0)
                        storageRef = FirebaseStorage.getInstance("gs://YOUR_STORAGE_BUCKET").getReferenceFromUrl(item.fileUrl);
                    else
                        storageRef = FirebaseStorage.getInstance(QuareTro.firebaseApp).getReferenceFromUrl(item.fileUrl);
                    try {
                        // createTempFile puts a random part between fileName and ".pdf", so each
                        // tap downloads to a new file in the app's external files directory, or in
                        // the default temp directory when that directory is unavailable.
                        final File localFile = File.createTempFile(item.fileName, ".pdf", mContext.getExternalFilesDir(null));
                        storageRef.getFile(localFile).addOnSuccessListener(taskSnapshot -> {
                            Utils.hideLoader();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The authority must match a FileProvider declared for the app, and
                            // the file's folder must be among that provider's configured paths;
                            // otherwise getUriForFile throws IllegalArgumentException.
                            Uri photoURI = FileProvider.getUriForFile(mContext,
                                    "com.quaretro.fileprovider",
                                    localFile);
                            intent.setDataAndType(photoURI, "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Without the read grant, the chosen viewer app could not open the
                            // content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent openFileIntent = Intent.createChooser(intent, "Open File");
                            mContext.startActivity(openFileIntent);
                        }).addOnFailureListener(exception -> {
                            exception.printStackTrace();
                            Toast.makeText(mContext, "Download failed.Please try again", Toast.LENGTH_LONG).show();
                            Utils.hideLoader();
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.hideLoader();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Any non-empty imageUrl makes an image tile (2), even when fileUrl is also set; a null or
        // empty imageUrl makes a PDF tile (3). For example, imageUrl "" with a fileUrl gives 3.
        if (!StringUtils.isNullOrEmpty(mItems.get(position).imageUrl))
            return 2;
        else
            return 3;
    }

    /**
     * Inserts a second reference to the item at position just before it, so rows position and
     * position+1 then show the same report; an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public void addItem(int position) {
        mCurrentItemId++;
        mItems.add(position, mItems.get(position));
        notifyItemInserted(position);
    }

    /**
     * An index outside 0..size-1 throws IndexOutOfBoundsException before the RecyclerView is
     * notified.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the tile's image, title and PDF label views once, so binding avoids repeated
     * findViewById calls.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        public final ImageView image;
        public final TextView title;
        public final TextView tvPdf;

        public SimpleViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            tvPdf = view.findViewById(R.id.tvPdf);
        }

    }
}
