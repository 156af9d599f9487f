package com.google.android.gms.wearable;

/** Stand-in for Play Services' wearable message: the node it comes from or goes to, its path and payload. */
public class j {
    public final String node;
    private final String path;
    private final byte[] data;

    public j(String node, String path, byte[] data) {
        this.node = node;
        this.path = path;
        this.data = data;
    }

    public String a() {
        return path;
    }

    public byte[] b() {
        return data;
    }
}
