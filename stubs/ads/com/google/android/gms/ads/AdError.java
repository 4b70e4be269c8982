// Stand-in for the ad SDK (no ads are served): only what this app calls, so that its code runs.
package com.google.android.gms.ads;

public class AdError {
}
