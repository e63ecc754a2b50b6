/*
 * Handles incoming SMS broadcasts. Each raw PDU in the extras is parsed, and its sender is checked
 * with DBHelper.CheckSender. For a recognised sender, SaveMessage stores the text and its return
 * value labels a notification that opens SelectDealerActivity. The ctx field carries the
 * receiver's context from onReceive into addNotification. Every notification uses id 1, so each
 * new message replaces the previous notification.
 */
package com.ralrivex.manup.mclient;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class IncomingSms extends BroadcastReceiver {

    final SmsManager sms = SmsManager.getDefault();

    /**
     * Set at the start of every onReceive, before addNotification reads it.
     */
    Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("asdasd", "in Receiver. intent.getAction():"+intent.getAction());

        Bundle bundle = intent.getExtras();

        ctx = context;

        if (bundle != null) {
            try {

                // Each part of a multipart SMS arrives as its own PDU and is saved and announced
                // separately here.
                Object[] pdus = (Object[]) bundle.get("pdus");

                for (int i = 0; i < pdus.length; i++) {

                    SmsMessage SMessage = SmsMessage
                            .createFromPdu((byte[]) pdus[i]);

                    String phoneNumber = SMessage.getDisplayOriginatingAddress();

                    String message = SMessage.getDisplayMessageBody();

                    Log.e("asdsdasdasd", "onReceive: " + phoneNumber );

                    // A new helper is created for each PDU.
                    DBHelper db = new DBHelper(context);
                    String cn = db.CheckSender(phoneNumber);
                    Log.e("TAG", "onReceive: " + cn );

                    // This is a reference comparison with the "" literal, not a content check;
                    // when it passes, SaveMessage's return value becomes the name shown in the
                    // notification.
                    if (cn!="") {
                        addNotification(db.SaveMessage(cn, phoneNumber, message), message);
                    }


                }

            } catch (Exception e) {

                // Any failure, including a bundle without "pdus", is only logged, and the rest of
                // that broadcast's PDUs are skipped.
                Log.e("SmsReceiver", "Exception smsReceiver" +e);

            }

        }

    }

    @SuppressLint("WrongConstant")
    private void addNotification(String pNumber, String Message) {

        // Above API 15 the framework builder is used with a big-text style showing the full
        // message; otherwise the compat builder shows the label as the title and the message as
        // the text.
        if (Build.VERSION.SDK_INT > 15) {
            Notification.Builder builder = new Notification.Builder(ctx);
            builder.setContentTitle("mClient Notification")
                    .setContentText("New Message from " + pNumber)
                    .setSmallIcon(R.drawable.mclient)
                    .setStyle(new Notification.BigTextStyle().bigText(Message))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
            // Lock-screen visibility exists only from API 21.
            if (Build.VERSION.SDK_INT > 20) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            Intent notificationIntent = new Intent(ctx, SelectDealerActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating it each
            // time instead of creating a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            // This second setDefaults replaces DEFAULT_ALL, leaving only the default sound.
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each notification replace the one before it.
            notificationManager.notify(1, builder.build());
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(R.drawable.mclient)
                    .setContentTitle(pNumber)
                    .setContentText(Message);

            Intent notificationIntent = new Intent(ctx, SelectDealerActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            builder.setDefaults(Notification.DEFAULT_SOUND);


            builder.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, builder.build());
        }
    }

}
