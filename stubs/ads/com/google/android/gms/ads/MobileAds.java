// Stand-in for the ad SDK (no ads are served): only what this app calls, so that its code runs.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Nothing to set up: the stand-in has no ad service to reach. */
    public static void initialize(Context context) {
    }
}
