package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Play Services' wearable listener service: the wearable layer calls a(k) when a
 * node connects, b(k) when it disconnects and a(j) for each message; each does nothing here.
 */
public class s extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void a(k node) {
    }

    public void b(k node) {
    }

    public void a(j messageEvent) {
    }
}
