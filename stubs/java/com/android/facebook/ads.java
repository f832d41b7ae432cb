/* Stand-in for the ad SDK (not served): it loads no ads. */
package com.android.facebook;

import android.content.Context;

public class ads {
    public static void get(Context context) {
    }
}
