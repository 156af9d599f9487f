package com.google.android.gms.common.api;

import android.os.Bundle;

/** Stand-in for Play Services' connection callbacks: connected, suspended. */
public interface h {
    void a_(Bundle bundle);

    void a(int cause);
}
