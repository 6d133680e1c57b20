// Stand-in for Firebase's FirebaseMessagingService: a plain Service whose onMessageReceived the
// push host (the tests) calls with a RemoteMessage; not the real library.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
