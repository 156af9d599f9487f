package com.google.android.gms.common.api;

/** Stand-in for Play Services' API client: connects (b) and disconnects (c), and nothing else. */
public class f {
    public volatile boolean connected;

    public void b() {
        connected = true;
    }

    public void c() {
        connected = false;
    }
}
