/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. When the user holds an
 * access token, a refreshed token is registered with the backend through Retrofit. It is then kept
 * in QuareTro and, if a Firebase user is signed in, saved against that user. Incoming data
 * messages are routed by their doctor_id and action_url keys to one of three chat notification
 * builders in PBNotificationManager. Anything else becomes a generic notification from
 * sendNotification, which opens DoctorConsultationChatActivity and can show a downloaded image.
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
import android.util.Log;

import androidx.core.app.NotificationCompat;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.chat.DoctorConsultationChatActivity;
import com.quaretro.models.FcmTokenRequest;
import com.quaretro.models.FcmTokenResponse;
import com.quaretro.models.NotificationState;
import com.quaretro.network.RetrofitManager;
import com.quaretro.util.Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when the FCM token is updated. Sends the new token to the server
     * if the user is logged in.
     */
    @Override
    public void onNewToken(final String refreshedToken) {
        super.onNewToken(refreshedToken);

        final QuareTro kit = QuareTro.getInstance();

        // A null or empty access token means no logged-in session, so the new token is not sent
        // anywhere and the FCM token stored in QuareTro stays unchanged.
        if (!Utils.isNullOrEmpty(kit.getAccessToken())) {
            String deviceId = kit.getDeviceId();

            FcmTokenRequest fcmTokenRequest = new FcmTokenRequest(deviceId, refreshedToken, kit.getUserId());
            // enqueue runs the request asynchronously. Retrofit calls onResponse for any HTTP
            // reply, including error status codes, so the token is stored locally whenever the
            // server answered at all. onFailure is called only on network or conversion errors.
            RetrofitManager.getInstance().getPatientKitWebService().fcmToken(fcmTokenRequest).enqueue(new Callback<FcmTokenResponse>() {
                @Override
                public void onResponse(Call<FcmTokenResponse> call, Response<FcmTokenResponse> response) {
                    kit.setFcmToken(refreshedToken);
                    Log.e("FCM", refreshedToken);
                    // This step is skipped unless a Firebase user is signed in on
                    // QuareTro.firebaseApp.
                    if (FirebaseAuth.getInstance(QuareTro.firebaseApp).getUid() != null) {
                        final HashMap<String,String> map = new HashMap<>();
                        map.put("fcm_token", refreshedToken);
                        Utils.saveFirebaseUidFCMToken(map);
                    }

                }

                @Override
                public void onFailure(Call<FcmTokenResponse> call, Throwable t) {

                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Checks run in this order and each match returns: sales_chat with a doctor_id, then
            // leads_chat, then any remaining doctor_id, then a generic notification. For example,
            // doctor_id "5" with action_url "leads_chat" fails this first test and goes to the
            // leads branch.
            if (!Utils.isNullOrEmpty(remoteMessage.getData().get("doctor_id")) && "sales_chat".equalsIgnoreCase(remoteMessage.getData().get("action_url"))) {
                NotificationState notificationState = new NotificationState();
                notificationState.body = remoteMessage.getData().get("body");
                notificationState.sender_user_name = remoteMessage.getData().get("sender_user_name");
                // sender_user_id, doctor_id and user_id must hold decimal numbers. If a key is
                // missing or not numeric, Long.parseLong throws NumberFormatException and no
                // notification is shown.
                notificationState.sender_user_id = Long.parseLong(remoteMessage.getData().get("sender_user_id"));
                notificationState.doctor_id = Long.parseLong(remoteMessage.getData().get("doctor_id"));
                notificationState.user_id = Long.parseLong(remoteMessage.getData().get("user_id"));
                PBNotificationManager.createSalesChatNotification(this, notificationState);
                return;
            }
            if ("leads_chat".equalsIgnoreCase(remoteMessage.getData().get("action_url"))) {
                NotificationState notificationState = new NotificationState();
                notificationState.body = remoteMessage.getData().get("body");
                notificationState.sender_user_name = remoteMessage.getData().get("sender_user_name");
                // Only the sender's id is parsed here, so a leads message needs no doctor_id or
                // user_id.
                notificationState.sender_user_id = Long.parseLong(remoteMessage.getData().get("sender_user_id"));
                PBNotificationManager.createLeadsChatNotification(this, notificationState);
                return;
            }
            // Reached for any doctor_id whose action_url is neither sales_chat nor leads_chat,
            // including a message with no action_url.
            if (!Utils.isNullOrEmpty(remoteMessage.getData().get("doctor_id"))) {
                NotificationState notificationState = new NotificationState();
                notificationState.body = remoteMessage.getData().get("body");
                notificationState.sender_user_name = remoteMessage.getData().get("sender_user_name");
                notificationState.sender_user_id = Long.parseLong(remoteMessage.getData().get("sender_user_id"));
                notificationState.user_id = Long.parseLong(remoteMessage.getData().get("user_id"));
                notificationState.doctor_id = Long.parseLong(remoteMessage.getData().get("doctor_id"));
                PBNotificationManager.createDoctorPatientChatNotification(this, notificationState.doctor_id, notificationState);
                return;
            }

            // When the message also carries a notification payload, its title and body are used
            // and any image_url or action_url in the data is not read.
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), null, null);
            } else {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                // Any of these keys may be absent, which leaves a null title or body. A null or
                // empty image_url skips the picture.
                String imageUrl = remoteMessage.getData().get("image_url");
                String title = remoteMessage.getData().get("title");
                String message = remoteMessage.getData().get("body");
                String actionUrl = remoteMessage.getData().get("action_url");

                sendNotification(title, message, imageUrl, actionUrl);
            }

        }
    }

    /**
     * Builds and posts one notification on the cradle_default channel. Tapping it opens
     * DoctorConsultationChatActivity with no extras.
     */
    private void sendNotification(String title, String messageBody, String imageUrl, String actionUrl) {
        Intent intent = new Intent(this, DoctorConsultationChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and notification id 0 are fixed, so each generic notification replaces
        // any earlier one still showing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Plays the raw resource named jingle from this app's own package.
        Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/jingle");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "cradle_default")
                .setSmallIcon(R.drawable.attach_gallery)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentIntent(pendingIntent);

        if (imageUrl != null && !imageUrl.isEmpty()) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            try {
                // Picasso's get() downloads the bitmap synchronously, on the background thread
                // that onMessageReceived runs on. If it throws IOException, the big-picture style
                // is still applied, without a picture or summary, and it replaces the big-text
                // style set above.
                bigPictureStyle.bigPicture(Picasso.with(getApplicationContext()).load(imageUrl).get());
                bigPictureStyle.setSummaryText(messageBody);
            } catch (IOException e) {
                e.printStackTrace();
            }
            notificationBuilder.setStyle(bigPictureStyle);
        }

        // The accent colour is only set on Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.colorPrimaryLight));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification is shown only on an existing channel, so the channel is
        // created right before notify. Re-creating an existing channel keeps the importance it
        // already has.
        createChannelForOreo(notificationManager, "cradle_default");
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Does nothing below API 26, where channels do not exist. channelName serves as both the
     * channel id and its visible name.
     */
    private void createChannelForOreo(NotificationManager notificationManager, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelName, channelName, importance);
            mChannel.setDescription("Notifications from Apollo Cradle App");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
