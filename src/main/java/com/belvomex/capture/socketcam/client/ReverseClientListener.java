/*
 * Callbacks ReverseClient depends on: it reports connection state changes and errors here and
 * passes data source status updates and state lookups from its engines through to this listener.
 */
package com.belvomex.capture.socketcam.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.ConnectionState;

import java.util.HashMap;

public interface ReverseClientListener {

	void onConnectionStateChange(ConnectionState connectionState);

	void onError(CaptureError err);

	boolean setDataSourceStatus(final int sessionId, final int sourceId, final int status);

	int getDataSourceStatus(final int sessionId, int sourceId);

	HashMap<String, Integer> getDataSourceStates(int sessionId);

	HashMap<String, Integer> getDataSourceStates(String deviceGuid);

}
