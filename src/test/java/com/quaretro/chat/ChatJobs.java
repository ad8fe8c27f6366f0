package com.quaretro.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.quaretro.QuareTro;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Map;

/** What the chat and records tests share: waiting on the main looper, picking a file, reading rows. */
public final class ChatJobs {

    private ChatJobs() {
    }

    public static FirebaseFirestore store() {
        return FirebaseFirestore.getInstance(QuareTro.firebaseApp);
    }

    /** A signed-in kit user with a connected doctor whose chat is chatId (unique per test: the store lives on). */
    public static void signedIn(long userId, String chatId) {
        QuareTro kit = QuareTro.getInstance();
        kit.setLoggedIn(true);
        kit.setUserId(userId);
        kit.setUserName("Meera Iyer");
        kit.setDoctorId(301);
        kit.setDoctorName("Asha Rao");
        kit.setDoctorAcceptStatus(1);
        kit.setDoctorChatId(chatId);
    }

    /** A file the kit's FileProvider hands out, as a picker would: a content Uri with name and size. */
    public static Uri pickable(String name, long size, Bitmap image) throws Exception {
        // FileProvider keeps its roots per process; each test has its own files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.quaretro.fileprovider", PackageManager.GET_META_DATA));
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        if (image != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // the host's MediaStore.getBitmap decodes no pixels: it makes a bitmap of the size hinted for the Uri
            Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.quaretro.fileprovider", file);
            ShadowBitmapFactory.provideWidthAndHeightHints(uri, image.getWidth(), image.getHeight());
            return uri;
        } else {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.write("%PDF-1.4\n".getBytes());
                out.setLength(size);
            }
        }
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.quaretro.fileprovider", file);
    }

    /** Width and height of the image kept at a storage download URL. */
    public static int[] storedSize(String url) throws Exception {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        byte[] image = Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath());
        BitmapFactory.decodeByteArray(image, 0, image.length, size);
        return new int[]{size.outWidth, size.outHeight};
    }

    /** Taps an option of the attach sheet, answers the picker it started with uri, and confirms the share. */
    public static void attach(Activity activity, int option, String type, Uri uri, boolean confirm) {
        View sheet = ShadowDialog.getLatestDialog().findViewById(option);
        sheet.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertTrue(Intent.ACTION_GET_CONTENT.equals(picker.getAction()) && type.equals(picker.getType()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        if (confirm) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /** The row views of a list, laid out. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
