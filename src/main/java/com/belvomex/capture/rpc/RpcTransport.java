package com.belvomex.capture.rpc;

import java.util.EventListener;

import javax.annotation.Nonnull;

/**
 * Carries rendered request strings to the service and delivers polled notifications to a
 * subscriber.
 */
public interface RpcTransport {

  void send(@Nonnull String request, @Nonnull Callback callback);

  /**
   * Polling uses the generator to build each request and forwards results to the listener.
   */
  void subscribe(RpcPollingRequestGenerator pollingRequestGenerator, Listener listener);

  void unsubscribe();

  interface ConnectionFailureListener extends EventListener {
    void transportConnectionFailure();
  }

  /**
   * Notification listeners also receive connection failures.
   */
  interface Listener extends ConnectionFailureListener {
    void transportReceivedNotification(String notificationBody);
  }

  /** RPC transport message response callback. */
  interface Callback {
    /**
     * Called when message has successfully been transferred to the Device.
     * @param responseBody the response message
     */
    void onResponse(@Nonnull String responseBody);

    /**
     * Called if the message failed to transfer to the Device.
     */
    void onError();
  }
}
