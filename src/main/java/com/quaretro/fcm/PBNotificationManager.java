/*
 * Builds and posts the three kinds of chat notification that MyFirebaseMessagingService routes
 * here: doctor chat, sales chat and leads chat. Each method fills in a placeholder body when none
 * came and skips the notification when the sender is the current user from QuareTro. Otherwise it
 * builds an intent for the matching chat screen with the chat's ids and names as extras, a
 * time-based PendingIntent request code, a sound, a colour and a channel. All three post under the
 * same notification id, so a new chat notification of any kind replaces the one before. The leads
 * method first reads the user's support chat line from Firestore and posts only once that read
 * succeeds.
 */
package com.quaretro.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.FirestoreHelper;
import com.quaretro.chat.DoctorConsultationChatActivity;
import com.quaretro.chat.SalesConsultationChatActivity;
import com.quaretro.chat.SupportChatActivity;
import com.quaretro.models.ChatGroup;
import com.quaretro.models.Mother;
import com.quaretro.models.NotificationState;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;

public class PBNotificationManager {

    public static void createDoctorPatientChatNotification(Context context, Long doctor_id, NotificationState notificationState) {

        // A message with no text, such as an attachment, is shown with the fixed body "image/pdf".
        if (StringUtils.isNullOrEmpty(notificationState.body)) {
            notificationState.body = "image/pdf";
        }
        Mother pregnancy = new Mother();
        pregnancy.current_week = -1;
        pregnancy.day = -1;
        pregnancy.due_date = 0L;
        pregnancy.name = notificationState.title;
        pregnancy.user_id = notificationState.user_id;
        pregnancy.doctor_id = notificationState.doctor_id;
        pregnancy.patient_chat_id = notificationState.chat_id;
        if (Utils.isNullOrEmpty(notificationState.body))
            notificationState.body = "image/pdf";

        // A message echoed back to its own sender, where sender_user_id matches the logged-in
        // user's id, produces no notification.
        if (notificationState.sender_user_id != QuareTro.getInstance().getUserId()) {
            Intent intent = new Intent(context, DoctorConsultationChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("doctor_id", notificationState.doctor_id);
            intent.putExtra("doctor_name", notificationState.sender_user_name);

            // Masking with 0xfffffff keeps the low 28 bits of the clock, so the request code is a
            // non-negative int below 268435456. A different code for each notification keeps
            // FLAG_UPDATE_CURRENT from rewriting the extras of an older pending intent.
            int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
            // Plays the raw resource named receive_notif, also used by the sales and leads
            // notifications.
            Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/receive_notif");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "doctor_chat")
                    .setSmallIcon(R.drawable.attach_gallery)
                    .setContentTitle(notificationState.sender_user_name)
                    .setContentText(notificationState.body)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationState.body))
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationState.body))
                    .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setColor(context.getResources().getColor(R.color.appColor));
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannelForOreo(notificationManager, "doctor_chat");
            // Id 10001 is shared by all three methods, so a sales or leads notification replaces a
            // doctor chat one and the other way round.
            notificationManager.notify(10001, notificationBuilder.build());
        }

    }

    /**
     * Follows the same flow as the doctor chat notification but opens
     * SalesConsultationChatActivity on the sales channel. The doctor_id extra is whatever the
     * caller parsed from the message.
     */
    public static void createSalesChatNotification(Context context, NotificationState notificationState) {

        if (Utils.isNullOrEmpty(notificationState.body))
            notificationState.body = "image/pdf";

        if (notificationState.sender_user_id != QuareTro.getInstance().getUserId()) {
            Intent intent = new Intent(context, SalesConsultationChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("doctor_id", notificationState.doctor_id);
            intent.putExtra("doctor_name", notificationState.sender_user_name);

            int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
            Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/receive_notif");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "sales")
                    .setSmallIcon(R.drawable.attach_gallery)
                    .setContentTitle(notificationState.sender_user_name)
                    .setContentText(notificationState.body)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationState.body))
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setColor(context.getResources().getColor(R.color.appColor));
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannelForOreo(notificationManager, "sales");
            notificationManager.notify(10001, notificationBuilder.build());
        }

    }

    /**
     * Unlike the other two methods, the intent target cannot be built from the message alone. Its
     * hospital and chat ids come from the user's support chat document in Firestore.
     */
    public static void createLeadsChatNotification(Context context, NotificationState notificationState) {

        if (Utils.isNullOrEmpty(notificationState.body))
            notificationState.body = "image/pdf";

        if (notificationState.sender_user_id != QuareTro.getInstance().getUserId()) {
            try {
                // The body is copied into a final local before the asynchronous read, so the
                // listener uses the text as it stood when the message arrived.
                final String body = notificationState.body;
                // The notification is posted only inside the success listener. The document must
                // exist, convert to a Mother and hold at least one chat group, otherwise nothing
                // is shown, and a failed read shows nothing either. The surrounding try covers
                // only starting the query, not code that runs later in the listener.
                FirestoreHelper.getInstance().getSupportChatLine(QuareTro.getInstance().getUserId()).get()
                        .addOnSuccessListener(documentSnapshot -> {
                            if (documentSnapshot.exists()) {
                                Mother mother = documentSnapshot.toObject(Mother.class);
                                if (mother != null && !Utils.isListNullOrEmpty(mother.chat_groups)) {
                                    // Only the first chat group supplies the hospital id, hospital
                                    // name and chat id extras.
                                    ChatGroup chatGroup = mother.chat_groups.get(0);
                                    Intent intent = new Intent(context, SupportChatActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("hospital_id", chatGroup.hospital_id);
                                    intent.putExtra("hospital_name", chatGroup.hospital_name);
                                    intent.putExtra("chat_id", chatGroup.chat_id);

                                    int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
                                    Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/receive_notif");
                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "leads")
                                            .setSmallIcon(R.drawable.attach_gallery)
                                            .setContentTitle(notificationState.sender_user_name)
                                            .setContentText(body)
                                            .setAutoCancel(true)
                                            .setSound(defaultSoundUri)
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                                            .setContentIntent(pendingIntent);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        // Leads notifications use colorPrimaryLight where the
                                        // other two use appColor.
                                        notificationBuilder.setColor(context.getResources().getColor(R.color.colorPrimaryLight));
                                    }

                                    NotificationManager notificationManager =
                                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    createChannelForOreo(notificationManager, "leads");
                                    notificationManager.notify(10001, notificationBuilder.build());
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * A channel named webinar gets low importance and any other name gets high, which covers the
     * three names used in this class. For a channel id that already exists, the platform keeps the
     * importance it was first given.
     */
    private static void createChannelForOreo(NotificationManager notificationManager, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            if (channelName.equalsIgnoreCase("webinar")) {
                importance = NotificationManager.IMPORTANCE_LOW;
            }
            NotificationChannel mChannel = new NotificationChannel(channelName, channelName, importance);
            mChannel.setDescription("Notifications from PregBuddy App");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

}
