// Stand-in for Play services com.google.android.gms.common.GooglePlayServicesClient (not served by any registry): the connection callbacks.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client that connects to Play services, and the callbacks of that connection.
 */
public interface GooglePlayServicesClient {

	void connect();

	void disconnect();

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
