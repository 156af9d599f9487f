package com.google.android.gms.wearable;

/** Stand-in for Play Services' wearable node, a paired watch, known by its id (a). */
public class k {
    private final String id;

    public k(String id) {
        this.id = id;
    }

    public String a() {
        return id;
    }
}
