package com.android.facebook;

import android.content.Context;

/** Stand-in for the ad SDK (not served): it loads no ads. */
public class ads {
    public static void get(Context context) {
    }
}
