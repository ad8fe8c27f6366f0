/*
 * Binds a list of Reports to thumbnail rows for a RecyclerView. For each row, onBindViewHolder
 * decides picture or PDF from imageUrl and sets the tap action. A PDF tap goes through openPdf,
 * which shows a loader and downloads the file from Firebase Storage into a temp file. It then
 * offers that file to viewer apps through a FileProvider URI. The list is held by reference and
 * replaced through setData.
 */
package com.quaretro.timeline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.quaretro.QuareTro;
import com.quaretro.misc.ImageViewActivity;
import com.quaretro.models.Reports;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The report strip of a care-plan event. An image report shows its picture and opens it full
 * screen; a PDF report shows its file name and, when tapped, downloads the file and hands it to a
 * PDF viewer.
 */
public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ReportViewHolder> {

    private final Context mContext;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private ArrayList<Reports> mReports;

    public ImagesAdapter(Context context, ArrayList<Reports> reports) {
        mContext = context;
        mReports = reports;
    }

    /**
     * Callers follow this with notifyDataSetChanged().
     */
    public void setData(ArrayList<Reports> reports) {
        mReports = reports;
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_thumbnail, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        Reports report = mReports.get(position);
        // A report with an image URL is a picture; any other is a PDF.
        if (!StringUtils.isNullOrEmpty(report.imageUrl)) {
            // Rows are recycled, so each branch resets what the other one sets. The PDF label is
            // hidden here and the image is cleared below; otherwise a row's old content would stay
            // visible.
            holder.tvPdf.setVisibility(View.GONE);
            // thumbnail(0.1f) shows a version at a tenth of the size while the full image loads.
            Glide.with(mContext).load(report.imageUrl).thumbnail(0.1f).into(holder.image);
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, ImageViewActivity.class);
                intent.putExtra("ImageURL", report.imageUrl);
                mContext.startActivity(intent);
            });
        } else {
            holder.image.setImageDrawable(null);
            holder.tvPdf.setVisibility(View.VISIBLE);
            // A null or empty file name shows as "PDF".
            holder.tvPdf.setText(StringUtils.isNullOrEmpty(report.fileName) ? "PDF" : report.fileName);
            holder.itemView.setOnClickListener(v -> openPdf(report));
        }
    }

    private void openPdf(Reports report) {
        Utils.showLoader(true, mContext, "Fetching document, Please wait...");
        try {
            // Each tap makes a new temp file such as report…pdf. If getExternalFilesDir returns
            // null, createTempFile falls back to the default temp directory. An IOException from
            // it lands in the catch below.
            File localFile = File.createTempFile("report", ".pdf", mContext.getExternalFilesDir(null));
            FirebaseStorage.getInstance(QuareTro.firebaseApp).getReferenceFromUrl(report.fileUrl).getFile(localFile)
                    .addOnSuccessListener(taskSnapshot -> {
                        Utils.hideLoader();
                        // The authority must match a FileProvider declared for the app whose paths
                        // cover this directory, or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(mContext, "com.quaretro.fileprovider", localFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf");
                        // Gives the chosen viewer read access to this one content URI only.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mContext.startActivity(Intent.createChooser(intent, "Open File"));
                    }).addOnFailureListener(e -> {
                        // On failure the loader is hidden and the error is only logged, so the
                        // user sees nothing open.
                        Utils.hideLoader();
                        e.printStackTrace();
                    });
        } catch (IOException e) {
            Utils.hideLoader();
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mReports != null ? mReports.size() : 0;
    }

    static class ReportViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView tvPdf;

        ReportViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            tvPdf = view.findViewById(R.id.tvPdf);
        }
    }
}
