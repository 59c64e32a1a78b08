/*
 * Creates a DefaultHttpClient through its default constructor; the Context argument is not stored,
 * and no setting is changed.
 */
package com.gardera.ineltec.conn;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Client for an https base URL. The https scheme of DefaultHttpClient checks the server against
 * the platform's trusted certificates.
 */
class SSLHttpClient extends DefaultHttpClient {

	SSLHttpClient(Context context) {
		super();
	}
}
