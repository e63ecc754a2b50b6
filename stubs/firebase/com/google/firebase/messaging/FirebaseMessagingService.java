// Stand-in for Firebase's push-message service, whose sender is Google's push service and cannot be
// reached here: a plain Service whose onMessageReceived the push service (here, a caller) invokes.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
