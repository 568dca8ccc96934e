/*
 * Callback that receives scanned data as a string.
 */
package com.belvomex.capture.socketcam.client;

public interface TroyEventListener {

    void onDataScanned(String data);

}
