/*
 * Stand-in for the image picker (com.esafirm.imagepicker), which isn't served here. It picks
 * through the system's content picker (ACTION_GET_CONTENT for images) and hands back the chosen
 * images as local files: a picked content:// image is copied into the app's cache folder so that
 * its path can be opened as a File. The folder/toolbar/theme/camera options style the library's
 * own screen, which the system picker replaces: they are kept but change nothing.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    public static final int RC_IMAGE_PICKER = 553;
    private static final String TAG = "ImagePicker";

    /** Where picked content is copied to; set by create(). */
    private static Context sAppContext;

    private final Activity activity;
    private ReturnMode returnMode = ReturnMode.NONE;
    private boolean includeVideo;
    private boolean single;
    private boolean enableLog;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        sAppContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    /**
     * Stored here but used only in start()'s log line. In the library, ReturnMode.ALL makes its
     * own picker screen finish as soon as an image is chosen, while other modes wait for the user
     * to confirm.
     */
    public ImagePicker returnMode(ReturnMode returnMode) {
        this.returnMode = returnMode;
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
        return this;
    }

    public ImagePicker single() {
        this.single = true;
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker enableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    /** Opens the system picker; the result comes back to the activity under RC_IMAGE_PICKER. */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (includeVideo) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single);
        if (enableLog) {
            Log.d(TAG, "start: single=" + single + ", video=" + includeVideo + ", returnMode=" + returnMode);
        }
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The chosen images, in the order picked; empty when nothing could be read. */
    public static List<Image> getImages(Intent data) {
        List<Image> images = new ArrayList<>();
        if (data == null) return images;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                addImage(images, clip.getItemAt(i).getUri());
            }
        } else {
            addImage(images, data.getData());
        }
        return images;
    }

    public static Image getFirstImageOrNull(Intent data) {
        List<Image> images = getImages(data);
        return images.isEmpty() ? null : images.get(0);
    }

    private static void addImage(List<Image> images, Uri uri) {
        if (uri == null) return;
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            File file = new File(uri.getPath());
            images.add(new Image(file.getAbsolutePath()));
            return;
        }
        if (sAppContext == null) return;
        String name = displayName(uri);
        File dir = new File(sAppContext.getCacheDir(), "picked_images");
        dir.mkdirs();
        File copy = new File(dir, System.currentTimeMillis() + "_" + name);
        try (InputStream in = sAppContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "could not read " + uri, e);
            return;
        }
        images.add(new Image(copy.getAbsolutePath()));
    }

    private static String displayName(Uri uri) {
        try (Cursor cursor = sAppContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0)).getName();
            }
        }
        String last = uri.getLastPathSegment();
        return last == null ? "image.jpg" : new File(last).getName();
    }
}
