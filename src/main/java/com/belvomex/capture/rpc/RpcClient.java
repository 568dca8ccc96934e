/*
 * Defines the client operations: connecting with an appkey, disconnecting, opening and closing
 * devices, and reading or writing properties on the client or on a device handle. Results arrive
 * asynchronously through RpcRequest.Callback, while connection lifecycle, notifications and errors
 * go to the Listener.
 */
package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.troy.PropertyError;

import java.util.EventListener;

public interface RpcClient {

  void connect(AppKey appKey, String sdkVersion);

  void disconnect();

  void openDevice(String guid, RpcRequest.Callback callback);

  void closeDevice(int handle, RpcRequest.Callback callback);

  void getProperty(Property property, RpcRequest.Callback callback);

  void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

  void getDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback);

  void setProperty(Property property, RpcRequest.Callback callback);

  void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

  void setDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback);

  boolean isConnected();

  /**
   * Receives onConnected with the handle from a successful open, onConnectionFailure for failed
   * opens or transport loss, and onError for error notifications.
   */
  interface Listener extends EventListener {
    void onConnected(int clientHandle);

    void onDisconnected();

    void onNotification(Notification event);

    void onError(RpcError rpcError);

    void onConnectionFailure(RpcError rpcError);
  }
}
