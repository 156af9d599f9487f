package com.google.android.gms.wearable;

import com.google.android.gms.common.api.f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Play Services' wearable layer and the watch: the API key (f), the connected
 * nodes (d) and message sending (a). It keeps the nodes a test says are connected and each
 * message sent, for a test to read back.
 */
public class o {
    public static final Object f = new Object();
    public static final List<k> nodes = new CopyOnWriteArrayList<>();
    public static final List<j> sent = new CopyOnWriteArrayList<>();

    /** The connected nodes, seen only through a connected client. */
    public static List<k> d(f client) {
        return client.connected ? new ArrayList<>(nodes) : Collections.<k>emptyList();
    }

    public static void a(f client, String node, String path, byte[] data) {
        sent.add(new j(node, path, data));
    }
}
