/*
 * Implements a JSON-RPC capture client on top of an RpcTransport, turning calls into rendered
 * requests and transport replies into listener or callback events. connect sends an openclient
 * request built from the appkey plus the SDK version; a successful result stores the returned
 * handle, subscribes this object to the transport for polling and notifications, then reports
 * onConnected. Device and property calls reuse one shared even request-id counter and wrap the
 * caller's callback so unparseable or failed replies arrive as an RpcResponse carrying error
 * -32500. disconnect sends close when connected, and either way ends in onTransportClosed, which
 * clears clientHandle, unsubscribes and reports onDisconnected.
 */
package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;
import com.belvomex.utils.StringUtils;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.String.format;

/**
 * Plays three roles: the public client API, the transport's notification and failure listener, and
 * the source of polling requests the transport sends after subscribe.
 */
public abstract class BaseRpcClient implements RpcClient, RpcTransport.Listener, RpcPollingRequestGenerator {

  private static final Logger log = Logger.getLogger(BaseRpcClient.class.getName());

  private final RpcTransport transport;
  /**
   * Receives every connection, notification and error event; each one is delivered on whatever
   * thread invokes the transport callbacks.
   */
  @Nonnull private final RpcClient.Listener listener;
  private final RpcFormatter formatter;
  /**
   * Set from the openclient result and used by close and by every polling request;
   * onTransportClosed does not reset it.
   */
  private int handle;
  /**
   * Copy of the openclient handle used for device and property calls; isConnected reads it, and
   * onTransportClosed sets it back to 0.
   */
  private int clientHandle;
  /**
   * Holds the id of the latest openclient request so its reply can be recognised in the callback;
   * the two fields below keep the latest close and polling ids.
   */
  private int REQID_OPEN;
  private int REQID_CLOSE;
  private int REQID_WAIT;

  private int requestCounter;

  /**
   * Steps by 2 and wraps past 999, so ids stay even within 2..998: starting from 2 the sequence is
   * 4, 6, …, 998, then 1000 exceeds 999 and yields 2.
   */
  private int getNextRequestId() {
    requestCounter += 2;
    if (requestCounter > 999) {
      requestCounter = 2;
    }
    return requestCounter;
  }

  protected BaseRpcClient(RpcTransport transport, RpcFormatter formatter, @Nonnull Listener listener) {
    this.listener = listener;
    this.transport = transport;
    this.formatter = formatter;
    // Starting at 2 makes the first id handed out 4.
    requestCounter = 2;
  }

  @Override
  public void connect(AppKey appKey, String sdkVersion) {
    log.fine(format("connect() called with: appKey = [%s]", appKey));

    // If the appkey provided is incomplete then throw an IllegalArgumentException
    if (appKey.isIncomplete()) {
      log.severe(
          "\uD83D\uDE2F\n****************************************************************************\n"
              + "******************       __  ____             __    __    ******************\n"
              + "******************      / / / / /_     ____  / /_  / /    ******************\n"
              + "******************     / / / / __ \\   / __ \\/ __ \\/ /     ******************\n"
              + "******************    / /_/ / / / /  / /_/ / / / /_/      ******************\n"
              + "******************    \\____/_/ /_/   \\____/_/ /_(_)       ******************\n"
              + "****************************************************************************\n"
              + "*                                                                          *\n"
              + "* Action required!                                                         *\n"
              + "*                                                                          *\n"
              + "* The Capture client needs a valid appkey to connect to the service.       *\n"
              + "* Please visit https://www.vendor.example/appkey to generate an appkey     *\n"
              + "* for your app.                                                            *\n"
              + "*                                                                          *\n"
              + "*                              End of message                              *\n"
              + "****************************************************************************");
      throw new IllegalArgumentException("Missing appkey");
    }

    REQID_OPEN = getNextRequestId();
    RpcRequest request =
        new RpcRequest.Builder()
            .setMethod("openclient")
            .setId(REQID_OPEN)
            .setParams(getConnectionParams(appKey, sdkVersion))
            .build();
    transport.send(
        formatter.renderRpcRequest(request),
        new RpcTransport.Callback() {
          @Override
          public void onResponse(@Nonnull String message) {
            try {
              final RpcResponse response = formatter.parseRpcResponse(message);
              // An unparseable reply is reported as a connection failure with the generic -32500
              // code.
              if (response == null) {
                connectionFailure(new RpcError(-32500));
              } else if (REQID_OPEN == ((Integer) response.getId()).intValue()) {
                log.fine(format("Received REQID_OPEN = %d response", REQID_OPEN));
                if (response.getResult() != null) {
                  JSONObject result = response.getResult();
                  // handle must be stored before subscribe, because the transport builds polling
                  // requests from getPollingRequest, which reads handle.
                  handle = result.optInt("handle");
                  transport.subscribe(BaseRpcClient.this, BaseRpcClient.this);
                  // clientHandle is set only after subscribing, so isConnected turns true just
                  // before onConnected fires.
                  clientHandle = handle;
                  listener.onConnected(clientHandle);
                } else {
                  // A reply without a result is treated as a failed open and its error is logged
                  // and forwarded.
                  RpcError error = response.getError();
                  log.severe(
                      StringUtils.format(
                          "Unable to open Capture client. Caused by error %d: %s",
                          error.getCode(), error.getMessage()));
                  // -93: the service rejected the appkey
                  if (error.getCode() == -93) {
                    log.severe(
                        "\uD83D\uDE2F\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n"
                            + ":::::::::::::::::::::::::::::::              :::::::::::::::::::::::::::::::\n"
                            + ":::::::::::::::::::::::::::::::  Attention!  :::::::::::::::::::::::::::::::\n"
                            + "::::::::::::::::::::::::::::::: ^^^^^^^^^^^^ :::::::::::::::::::::::::::::::\n"
                            + "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n");
                    log.severe(
                        "Please make sure the following matches your appkey from the developer portal:");
                    log.severe(StringUtils.format("%s", appKey.toJsonObject().toString(2)));
                    // An appId with no colon gets an extra hint that the platform prefix may be
                    // missing.
                    if (!appKey.getAppId().contains(":")) {
                      log.severe(
                          "Is your appId missing its platform prefix? The value should match the\n"
                              + "pattern \"<platform>:<applicationId>\"");
                    }
                    connectionFailure(error);
                  } else {
                    connectionFailure(error);
                  }
                }
              }
            } catch (JSONException e) {
              // A JSONException from reading the result escapes the callback unchecked instead of
              // being reported to the listener.
              throw sneakyThrow(e);
            }
          }

          @Override
          public void onError() {
            connectionFailure(new RpcError(-32500));
          }
        });
  }

  private JsonObject getConnectionParams(AppKey appKey, String sdkVersion) {
    // Sends the appkey's JSON fields as the openclient params, adding sdkversion; if that put
    // fails, the params go out without it.
    JSONObject paramObj = appKey.toJsonObject();
    log.fine("getConnectionParams : sdkversion " + sdkVersion);
    try {
      paramObj.put("sdkversion", sdkVersion);
    } catch (JSONException e) {
      // nothing to do here
    }
    return new JsonObjectWrapper(paramObj);
  }

  @Override
  public void disconnect() {
    try {
      log.fine("disconnect() called");
      // When not connected no close request is sent, but local teardown still runs so the listener
      // always receives onDisconnected.
      if (isConnected()) {
        REQID_CLOSE = getNextRequestId();
        RpcRequest request =
            new RpcRequest.Builder()
                .setMethod("close")
                .setId(REQID_CLOSE)
                .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
                .build();
        // Both a reply and a transport error end in the same teardown; the reply body is not
        // inspected.
        transport.send(
            formatter.renderRpcRequest(request),
            new RpcTransport.Callback() {
              @Override
              public void onResponse(@Nonnull String message) {
                onTransportClosed();
              }

              @Override
              public void onError() {
                onTransportClosed();
              }
            });
      } else {
        onTransportClosed();
      }
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void openDevice(final String guid, final RpcRequest.Callback callback) {
    log.fine(format("openDevice() called with: guid = [%s], callback = [%s]", guid, callback));
    // The device is opened under the client handle, so this needs a completed connect; before
    // that, clientHandle is 0.
    final int id = getNextRequestId();

    JSONObject params = new JSONObject();
    try {
      params.put("handle", clientHandle);
      params.put("guid", guid);
    } catch (JSONException e) {
      // nothing to do here
    }

    final RpcRequest rpcRequest =
        new RpcRequest.Builder()
            .setId(id)
            .setMethod("opendevice")
            .setParams(new JsonObjectWrapper(params))
            .build();

    transport.send(formatter.renderRpcRequest(rpcRequest), wrap(callback));
  }

  @Override
  public void closeDevice(int handle, RpcRequest.Callback callback) {
    log.fine(format("closeDevice() called with: handle = [%s], callback = [%s]", handle, callback));
    JSONObject params = new JSONObject();
    try {
      params.put("handle", handle);
    } catch (JSONException e) {
      // nothing to do here
    }

    final RpcRequest rpcRequest =
        new RpcRequest.Builder()
            .setId(getNextRequestId())
            .setMethod("close")
            .setParams(new JsonObjectWrapper(params))
            .build();
    transport.send(formatter.renderRpcRequest(rpcRequest), wrap(callback));
  }

  @Override
  public void getProperty(Property property, RpcRequest.Callback callback) {
    log.fine(format("getProperty() called with: property = [%s], callback = [%s]", property, callback));
    // Without a device handle, the property is read from the client handle itself; setProperty
    // does the same for writes.
    getDeviceProperty(clientHandle, property, callback);
  }

  @Override
  public void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
    log.fine(format("getDeviceProperty() called with: handle = [%s], property = [%s], callback = [%s]", handle, property, callback));
    // The id is taken before rendering, so every property request consumes one counter step even
    // if sending later fails.
    String message = createPropertyRequest("getproperty", getNextRequestId(), handle, property);
    transport.send(message, wrap(callback));
  }

  @Override
  public void setProperty(Property property, RpcRequest.Callback callback) {
    log.fine(format("setProperty() called with: property = [%s], callback = [%s]", property, callback));
    setDeviceProperty(clientHandle, property, callback);
  }

  @Override
  public void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
    log.fine(format("setDeviceProperty() called with: handle = [%s], property = [%s], callback = [%s]",
            handle, property, callback));
    String message = createPropertyRequest("setproperty", getNextRequestId(), handle, property);
    transport.send(message, wrap(callback));
  }

  @Override
  public void getDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
    // do nothing in this base class
  }

  @Override
  public void setDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
    // do nothing in this base class
  }

  @Override
  public boolean isConnected() {
    // Connection is judged only by a nonzero clientHandle, which the openclient reply sets and
    // onTransportClosed clears.
    return clientHandle != 0;
  }

  @Override
  public void transportReceivedNotification(String json) {
    try {
      log.finest(format("transportReceivedNotification() called with: notificationBody = [%s]", json));
      // A null parse result, or a reply with neither error nor result, is dropped silently.
      RpcResponse response = formatter.parseRpcResponse(json);
      if (response != null) {
        RpcError error = response.getError();
        JSONObject result = response.getResult();
        if (error != null) {
          // error code 1 is not reported to the listener
          if (error.getCode() != 1)
          {
            log.severe("ERR: " + error);
            listener.onError(error);
          }
        } else if (result != null) {
          log.fine("Notification received from transport");
          // Requires an int handle and an event object in the result; either missing throws a
          // JSONException, which is rethrown unchecked.
          Notification event =
              Notification.create(result.getInt("handle"), Event.valueOf(result.getJSONObject("event")));
          listener.onNotification(event);
        }
      }
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void transportConnectionFailure() {
    log.fine("transportConnectionFailure() called");
    // A transport-level failure is reported with the same -32500 code used for unparseable
    // replies.
    connectionFailure(new RpcError(-32500));
  }

  private void connectionFailure(RpcError rpcError) {
    listener.onConnectionFailure(rpcError);
  }

  private void onTransportClosed() {
    log.fine("onTransportClosed() called");
    // Clearing the handle before notifying means the listener already sees isConnected as false
    // inside onDisconnected.
    clientHandle = 0;
    transport.unsubscribe();
    listener.onDisconnected();
  }

  private String createPropertyRequest(
      String method, int id, int deviceHandle, Property property) {
    // A failing put is ignored, so the request may be sent with a handle or property missing.
    JSONObject params = new JSONObject();
    try {
      params.put("handle", deviceHandle);
      params.put("property", property.toJsonObject());
    } catch (JSONException e) {
      // nothing to do here
    }
    RpcRequest rpcRequest =
        new RpcRequest.Builder()
            .setId(id)
            .setMethod(method)
            .setParams(new JsonObjectWrapper(params))
            .build();
    return formatter.renderRpcRequest(rpcRequest);
  }

  private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {
    return new RpcTransport.Callback() {
      @Override
      public void onResponse(String responseBody) {
        // Parsing happens here so callers only ever receive RpcResponse objects, never raw
        // strings.
        RpcResponse response = formatter.parseRpcResponse(responseBody);
        // A body the formatter cannot parse is reported like a transport error.
        if (response == null) {
          onError();
          return;
        }
        log.finer(response.toJsonString());
        callback.onResponse(response);
      }

      @Override
      public void onError() {
        // Transport failures become a normal response carrying error -32500, so callers handle
        // success and failure through onResponse alone.
        callback.onResponse(
            new RpcResponse.Builder().setError(new RpcError(-32500)).build());
      }
    };
  }

  @Override
  public String getPollingRequest() {
    try {
      // Each poll consumes a fresh id and overwrites REQID_WAIT, and it targets handle from the
      // last openclient reply.
      REQID_WAIT = getNextRequestId();
      RpcRequest rpcRequest =
          new RpcRequest.Builder()
              .setId(REQID_WAIT)
              .setMethod("waitforcaptureevent")
              .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
              .build();
      return formatter.renderRpcRequest(rpcRequest);
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without wrapping or declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the checked exception is thrown as is; the
    // RuntimeException return type lets callers write throw sneakyThrow(e) and satisfy the
    // compiler.
    throw (T) thrown;
  }
}
