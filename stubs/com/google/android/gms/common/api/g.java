package com.google.android.gms.common.api;

import android.content.Context;

/** Stand-in for Play Services' API client builder: takes the API and callbacks, builds an f. */
public class g {
    public g(Context context) {
    }

    public g a(Object api) {
        return this;
    }

    public g a(h callbacks) {
        return this;
    }

    public g a(i listener) {
        return this;
    }

    public f b() {
        return new f();
    }
}
