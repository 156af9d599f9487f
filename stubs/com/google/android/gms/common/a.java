package com.google.android.gms.common;

/** Stand-in for Play Services' connection result, handed to a failed connection's callback. */
public class a {
}
