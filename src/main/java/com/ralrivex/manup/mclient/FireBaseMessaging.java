/*
 * Receives Firebase Cloud Messaging messages and, for each one that carries a notification
 * payload, posts a system notification that opens SelectDealerActivity when tapped.
 * onMessageReceived pulls the title and body and hands them to addNotification. addNotification
 * builds the notification with the platform builder on API 16 and above and with
 * NotificationCompat below that. Every notification uses id 1, so a new message replaces the one
 * already shown.
 */
package com.ralrivex.manup.mclient;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FireBaseMessaging extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Data-only messages have no notification part and are ignored.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String messageBody = remoteMessage.getNotification().getBody();

            Log.e("TAGsddsfs", "onMessageReceived: " + messageBody);
            addNotification(title, messageBody);
        }
    }

    @SuppressLint("WrongConstant")
    private void addNotification(String title, String msg) {

        if (Build.VERSION.SDK_INT > 15) {
            Notification.Builder mBuilder =

                    new Notification.Builder(getBaseContext())

                            .setContentTitle("mClient Notification")

                            .setContentText(title + "\n" + msg)

                            .setStyle(new Notification.BigTextStyle().bigText(msg))

                            .setDefaults(Notification.DEFAULT_ALL)

                            .setPriority(Notification.PRIORITY_HIGH);


            if (Build.VERSION.SDK_INT > 20) {
                // setVisibility exists from API 21 on.
                mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            // Both branches set the same icon; only API 21 and above also get the white accent
            // color.
            if (Build.VERSION.SDK_INT >= 21) {
                mBuilder.setSmallIcon(R.drawable.mclient_n);
                mBuilder.setColor(getResources().getColor(R.color.white));
            } else {
                mBuilder.setSmallIcon(R.drawable.mclient_n);
            }
            Intent pintent = new Intent(getBaseContext(), SelectDealerActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and updates
            // its extras.
            mBuilder.setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, pintent, PendingIntent.FLAG_UPDATE_CURRENT));
            // This replaces the DEFAULT_ALL set in the builder chain, so only the default sound
            // remains and the vibration and light defaults are dropped.
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setAutoCancel(true);
            NotificationManager mNotifyMgr =

                    (NotificationManager) getBaseContext().getSystemService(Service.NOTIFICATION_SERVICE);

            mNotifyMgr.notify(1, mBuilder.build());
        } else {
            // Unlike the branch above, this one uses the incoming title as the heading.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.mclient_n)
                    .setContentTitle(title)
                    .setContentText(msg);

            Intent pintent1 = new Intent(getBaseContext(), SelectDealerActivity.class);
            builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, pintent1, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setAutoCancel(true);
            NotificationManager manager = (NotificationManager) getBaseContext().getSystemService(Service.NOTIFICATION_SERVICE);
            // The same id 1 is used here, so this notification also replaces any earlier one.
            manager.notify(1, builder.build());
        }
    }
}
