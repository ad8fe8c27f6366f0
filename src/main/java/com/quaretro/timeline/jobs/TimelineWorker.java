/*
 * Runs as a WorkManager job that turns its input Data into one tappable notification. startWork
 * reads the title, text, key and type values and builds an intent that reopens
 * ViewTimelineActivity on the timeline fragment for that key. It wraps the intent in a
 * PendingIntent and posts the notification on the "Reminders" channel, after making sure that
 * channel exists. The work is reported as succeeded once startWork has run.
 */
package com.quaretro.timeline.jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import quaretro.com.quaretro.R;

import com.quaretro.timeline.ViewTimelineActivity;
import com.google.common.util.concurrent.ListenableFuture;

public class TimelineWorker extends ListenableWorker{


    public TimelineWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {

        // Build and show the timeline reminder notification from the input data.
        Data data = getInputData();

        if(data!=null){
            String title = data.getString("title");
            String time = data.getString("time");
            String message = data.getString("text");
            String timelineKey = data.getString("key");
            // A missing "type" reads as false; the value is forwarded unchanged as the "type"
            // extra.
            Boolean eventType = data.getBoolean("type", false);

            Uri defaultSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/" + "receive_notif");
            Intent resultIntent = new Intent(getApplicationContext(), ViewTimelineActivity.class);
            // If ViewTimelineActivity is already in the task, the activities above it are closed
            // instead of a new copy being stacked on top.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("fragment", "timeline");
            resultIntent.putExtra("key", timelineKey);
            resultIntent.putExtra("type", eventType);

            // Keeps the low 28 bits of the clock, so the request code is a non-negative int that
            // changes from call to call. With FLAG_UPDATE_CURRENT, a PendingIntent that reused a
            // code would have its extras replaced, so distinct codes keep each notification
            // pointing at its own key.
            int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
            PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), requestCode,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id given to the constructor is replaced by setChannelId below, so the
            // notification is posted on "Reminders"; auto-cancel removes it once it is tapped.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "cradle_default")
                            .setSmallIcon(R.drawable.attach_gallery)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setSound(defaultSound)
                            .setChannelId("Reminders")
                            .setContentIntent(pending)
                            .setAutoCancel(true);

            //set up big text style
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            // Big text lets the full message expand instead of being cut to a single line.
            bigTextStyle.bigText(message);
            mBuilder.setStyle(bigTextStyle);

            //set color on notification for version >= LOLLIPOP
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // setColor needs a resolved color int, not a resource id, so the resource is
                // looked up first.
                int color = getApplicationContext().getResources().getColor(R.color.appColor);
                mBuilder.setColor(color);
            }


            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 26 and above a notification is not shown unless its channel exists, so the
            // channel is created before notify; creating an existing channel again keeps the
            // user's settings for it.
            createChannelForOreo(mNotificationManager, "Reminders");
            // The truncated clock value is used as the notification id, so reminders posted at
            // different moments usually get different ids and stack instead of replacing each
            // other.
            mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
        }

        // Indicate whether the work finished successfully with the Result
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(Result.success()));
    }

    private void createChannelForOreo(NotificationManager notificationManager, String channelId) {
        // Channels exist only from API 26; on older versions this method does nothing and the
        // builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
            // The channel name equals its id, so the user sees "Reminders" in the notification
            // settings.
            CharSequence name = channelId; // The user-visible name of the channel.
            String description = "Notifications from Maple Care App"; // The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

}
