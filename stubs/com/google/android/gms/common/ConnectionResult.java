// Stand-in for Play services com.google.android.gms.common.ConnectionResult (not served by any registry): only passed to onConnectionFailed, which the stand-in LocationClient never calls.
package com.google.android.gms.common;

public final class ConnectionResult {
}
