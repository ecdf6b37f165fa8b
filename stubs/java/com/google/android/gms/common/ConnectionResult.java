// Stand-in for Google Play services (com.google.android.gms:play-services-base), which needs the
// Play services app on the device: only what the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
