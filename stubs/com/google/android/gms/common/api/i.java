package com.google.android.gms.common.api;

import com.google.android.gms.common.a;

/** Stand-in for Play Services' connection-failed listener. */
public interface i {
    void a(a result);
}
