/*
 * Runs a JSON-RPC client session over an RpcTransport. connect sends an open request built from
 * the app key, capture handle, scope, property ids and SDK version, and handleResponse matches the
 * reply by request id. From that reply it stores the client handle, may save an SDK token,
 * subscribes this object to the transport and calls onConnected. Afterwards the transport can pull
 * wait requests from getPollingRequest and push notifications into transportReceivedNotification,
 * which hands get/set property requests to the listener. The client answers those through
 * getDeviceProperty/setDeviceProperty. All requests share one odd-numbered id counter, and
 * mClientHandle being nonzero is what marks the session as open.
 */
package com.belvomex.capture.socketcam.rpc;

import android.content.Context;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.capture.socketcam.utilities.Utilities;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles at once: the client API callers use, the listener for transport notifications,
 * and the source of the polling requests the transport sends once subscribed.
 */
public class SocketCamRpcClient implements TroyRpcClient, RpcTransport.Listener, RpcPollingRequestGenerator {

    public static final String TAG = "SocketCamRpcClient";

    private static final String METHOD_TROY_OPEN_REVERSE_CLIENT = "troyopenreverseclient";
    private static final String METHOD_TROY_CLOSE = "troyclose";
    private static final String METHOD_TROY_WAIT_REQUEST = "troywaitforrequest";
    private static final String METHOD_TROY_OPEN_DEVICE = "troyopendevice";
    private static final String METHOD_TROY_GET_PROPERTY_REQUEST = "troygetpropertyrequest";
    private static final String METHOD_TROY_GET_PROPERTY_RESPONSE = "troygetpropertyresponse";
    private static final String METHOD_TROY_SET_PROPERTY_REQUEST = "troysetpropertyrequest";
    private static final String METHOD_TROY_SET_PROPERTY_RESPONSE = "troysetpropertyresponse";
    private static final String METHOD_TROY_DATA_EVENT = "troynotifyevent";

    private final RpcFormatter mRpcFormatter;
    private final RpcTransport mRpcTransport;
    private final TroyRpcClientListener mTroyListener;
    /**
     * Server-assigned handle from the open response; zero means not connected, and
     * onTransportClosed sets it back to zero.
     */
    private int mClientHandle;
    /**
     * Fixed at construction; sent as "capturehandle" when connecting and used as the handle for
     * getProperty and setProperty, unlike the device calls.
     */
    private int mCaptureClientHandle;
    private ExtensionScope mExtensionScope;
    /**
     * Id of the most recent open request, kept so handleResponse can tell the open reply apart
     * from other replies.
     */
    private int REQID_TROY_OPEN;
    private int REQID_TROY_CLOSE;
    private int REQID_TROY_WAIT;
    /**
     * Starts at 1, and getNextRequestId adds 2 before returning, so the first id issued is 3.
     */
    private int mRequestCounter;
    /**
     * Held weakly, so get() returns null once the context has been collected; that null is passed
     * on as is.
     */
    private WeakReference<Context> mContext;

    private SocketCamRpcClient(RpcFormatter formatter,
                               RpcTransport transport,
                               TroyRpcClientListener listener,
                               int captureClientHandle,
                               ExtensionScope extensionScope,
                               WeakReference<Context> context) {
        mRpcFormatter = formatter;
        mRpcTransport = transport;
        mTroyListener = listener;
        mCaptureClientHandle = captureClientHandle;
        mExtensionScope = extensionScope;
        mRequestCounter = 1;
        mContext = context;
    }

    /**
     * called when a notification is received
     *
     * @param jsonString the notification content in JSON format
     */
    @Override
    public void transportReceivedNotification(String jsonString) {
        // Notifications that cannot be parsed are dropped without reporting anything.
        RpcResponse response = mRpcFormatter.parseRpcResponse(jsonString);

        if (response == null) {
            return;
        }

        RpcError error = response.getError();
        JSONObject result = response.getResult();

        if (error != null) {
            // Code 1 returns before logging and never reaches the listener. Code -11 first clears
            // the session through onTransportClosed and then falls through, so the listener gets
            // onDisconnected followed by onError.
            if (error.getCode() == 1) {
                // do nothing
                return;
            } else if (error.getCode() == -11) {
                onTransportClosed();
            }

            Log.e(TAG, "SocketCam: ❗️ ERR: " + error.getCode());
            mTroyListener.onError(error);

            return;
        }

        // A result needs both "method" and "params". If either is missing, getString or
        // getJSONObject throws, the exception is logged and nothing is dispatched.
        if (result != null) {
            try {

                String method = result.getString("method");
                JSONObject params = result.getJSONObject("params");

                switch (method) {
                    /* get property request */
                    case METHOD_TROY_GET_PROPERTY_REQUEST:
                        mTroyListener.onGetPropertyRequest(params);
                        break;
                    /* set property request */
                    case METHOD_TROY_SET_PROPERTY_REQUEST:
                        mTroyListener.onSetPropertyRequest(params);
                        break;
                    // Any other notification method is only logged and not forwarded.
                    default:
                        Log.d(TAG, "SocketCam: Unkown method");
                }
            } catch (JSONException e) {
                handleJsonError(e);
            }
        }
    }

    @Override
    public void transportConnectionFailure() {

    }

    @Override
    public void connect(AppKey appKey, String productKey) {
        Log.d(TAG, "SocketCam: Connect reverse client");
        // Precondition: an incomplete app key stops connect with an exception before any id is
        // consumed or anything is sent.
        if (appKey.isIncomplete()) {
            throw new IllegalArgumentException("Missing appkey");
        }

        // Stored so that handleResponse can recognise the matching reply.
        REQID_TROY_OPEN = getNextRequestId();
        RpcRequest rpcRequest = new RpcRequest.Builder()
                .setMethod(METHOD_TROY_OPEN_REVERSE_CLIENT)
                .setId(REQID_TROY_OPEN)
                .setParams(getConnectionParam(appKey)).build();

        String json = mRpcFormatter.renderRpcRequest(rpcRequest);

        // Replies go to handleResponse. A transport-level failure is reported to the listener as a
        // connection failure carrying code -32500.
        mRpcTransport.send(json, new RpcTransport.Callback() {
            @Override
            public void onResponse(String jsonString) {
                handleResponse(jsonString);
            }

            @Override
            public void onError() {
                handleConnectionFailure(new RpcError(-32500));
            }
        });
    }

    @Override
    public boolean isConnected() {
        return mClientHandle != 0;
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "SocketCam: disconnect");
        String json = null;
        // When connected, the session is closed only after the server reply or a transport error
        // arrives, and both paths end the same way. When not connected, the local teardown runs
        // immediately.
        if (isConnected()) {
            try {
                REQID_TROY_CLOSE = getNextRequestId();

                RpcRequest rpcRequest = new RpcRequest.Builder()
                        .setMethod("close").setId(REQID_TROY_CLOSE)
                        .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + mClientHandle + "}")))
                        .build();
                json = mRpcFormatter.renderRpcRequest(rpcRequest);

            } catch (JSONException e) {
                handleJsonError(e);
                // Clears the stored close id when the request could not be built.
                REQID_TROY_CLOSE = 0;
            }

            mRpcTransport.send(json, new RpcTransport.Callback() {
                @Override
                public void onResponse(String jsonString) {
                    onTransportClosed(); /* even in error, close the connection */
                }

                @Override
                public void onError() {
                    onTransportClosed(); /* even in error, close the connection */
                }
            });
        } else {
            onTransportClosed();
        }
    }

    @Override
    public void getProperty(Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: getProperty()" + " : handle = " + mClientHandle + " property = " + property + " callback = " + callback);

        // Targets the capture handle given at construction, not the session handle. The raw reply
        // is adapted by wrap, so the callback always receives an RpcResponse.
        String request = createPropertyRequest("getproperty", getNextRequestId(), mCaptureClientHandle, property);
        mRpcTransport.send(request, wrap(callback));
    }

    @Override
    public void setProperty(Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: setProperty()" + " : handle = " + mClientHandle + " property = " + property + " callback = " + callback);

        String request = createPropertyRequest("setproperty", getNextRequestId(), mCaptureClientHandle, property);
        mRpcTransport.send(request, wrap(callback));
    }

    @Override
    public void openDevice(String guid, RpcRequest.Callback callback) {

    }

    @Override
    public void openDevice(String guid, int deviceType, String deviceName, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: openDevice");
        Integer requestId = getNextRequestId();

        // Uses the session handle from the open reply; before connect completes this is 0.
        JSONObject params = new JSONObject();
        try {
            params.put("handle", mClientHandle);
            params.put("guid", guid);
            params.put("type", deviceType);
            params.put("name", deviceName);
        } catch (JSONException e) {
            handleJsonError(e);
        }

        String json = mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(requestId)
                .setMethod(METHOD_TROY_OPEN_DEVICE)
                .setParams(new JsonObjectWrapper(params)).build());
        mRpcTransport.send(json, wrap(callback));
    }

    @Override
    public void closeDevice(int handle, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: closeDevice : handle :" + handle);
        JSONObject params = new JSONObject();
        try {
            params.put("handle", handle);
        } catch (JSONException e) {
            handleJsonError(e);
        }

        // Sent with the device handle the caller passes, not the session handle.
        String json = mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(getNextRequestId())
                .setMethod(METHOD_TROY_CLOSE)
                .setParams(new JsonObjectWrapper(params)).build());
        mRpcTransport.send(json, wrap(callback));
    }

    @Override
    public void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: getDeviceProperty");

        // Sends the answer to a server-initiated get-property request with no error field; the
        // transport outcome goes to troyGetSetResponse.
        sendGetOrSetPropertyResponse(METHOD_TROY_GET_PROPERTY_RESPONSE, handle, property, null, callback);
    }

    @Override
    public void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: setDeviceProperty");

        sendGetOrSetPropertyResponse(METHOD_TROY_SET_PROPERTY_RESPONSE, handle, property, null, callback);
    }

    /**
     * Wraps the event in a notify-event request addressed to the given device handle.
     */
    public void sendData(int deviceHandle, Event event, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: sendData" + " : troyEvent " + event);
        String req = createTroyDataEvent(deviceHandle, event);
        Log.d(TAG, "SocketCam: sendData : req " + req);
        mRpcTransport.send(req, troySendDataResponse(callback));
    }

    /**
     * Shared by both pairs of get/set overloads. Passing a null error leaves the "error" key out
     * of the params.
     */
    private void sendGetOrSetPropertyResponse(String method, int handle, Property property, PropertyError error,
                                              RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: sendGetOrSetPropertyResponse : method = " + method);
        String request = createTroyPropertyRequest(method, getNextRequestId(), handle, property, error);
        mRpcTransport.send(request, troyGetSetResponse(callback));
    }

    @Override
    public void getDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
        // Same answer as the overload above, except that the PropertyError is added to the params
        // under "error".
        Log.d(TAG, "SocketCam: getDeviceProperty return not_supported_error");

        sendGetOrSetPropertyResponse(METHOD_TROY_GET_PROPERTY_RESPONSE, handle, property, error, callback);
    }

    @Override
    public void setDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: setDeviceProperty return not_supported_error");

        sendGetOrSetPropertyResponse(METHOD_TROY_SET_PROPERTY_RESPONSE, handle, property, error, callback);
    }

    /**
     * Builds params with handle, property and an optional error, then renders them under the given
     * method and id.
     */
    private String createTroyPropertyRequest(String method, int reqId, int handle, Property property,
                                             PropertyError error) {
        JSONObject param = new JSONObject();
        try {
            param.put("handle", handle);
            param.put("property", property.toJsonObject());
            if (error != null) {
                param.put("error", error.toJsonObject());
            }
        } catch (JSONException e) {
            handleJsonError(e);
        }

        RpcRequest rpcRequest = new RpcRequest.Builder()
                .setId(reqId)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(param))
                .build();
        return mRpcFormatter.renderRpcRequest(rpcRequest);
    }

    /**
     * Each call takes a fresh id, so every event sent gets its own request id.
     */
    private String createTroyDataEvent(int handle, Event troyEvent) {
        Log.d(TAG, "SocketCam: createTroyDataEvent");
        JSONObject param = new JSONObject();
        try {
            param.put("handle", handle);
            param.put("event", troyEvent.toJsonObject());
        } catch (JSONException e) {
            handleJsonError(e);
        }

        RpcRequest rpcRequest = new RpcRequest.Builder()
                .setId(getNextRequestId())
                .setMethod(METHOD_TROY_DATA_EVENT)
                .setParams(new JsonObjectWrapper(param))
                .build();
        return mRpcFormatter.renderRpcRequest(rpcRequest);
    }

    /**
     * @return a sequential transaction id in steps of 2 and comprised between 1 and 999
     */
    private int getNextRequestId() {
        // Ids step by 2 and wrap back to 1. For example, a counter of 997 yields 999, and the next
        // call computes 1001, which is over the cap, so it returns 1. Ids therefore cycle through
        // the 500 odd values from 1 to 999.
        final int REQ_ID_MAX = 999;
        mRequestCounter = mRequestCounter + 2;
        if (mRequestCounter > REQ_ID_MAX) {
            mRequestCounter = 1;
        }
        return mRequestCounter;
    }

    /**
     * Reports the failure to the listener; the session handle is left unchanged.
     */
    private void handleConnectionFailure(RpcError error) {
        Log.d(TAG, "SocketCam: handleConnectionFailure : error code : " + error.getCode() + " message : " + error.getMessage());
        mTroyListener.onConnectionFailure(error);
    }

    private void handleJsonError(JSONException e) {
        Log.e(TAG, "SocketCam: JSONException", e);
    }

    @Override
    public String getPollingRequest() {
        // Builds a wait-for-request call carrying the current session handle. Returns null only
        // when the params JSON cannot be built.
        try {
            RpcRequest pollingRequest = new RpcRequest.Builder()
                    .setId(getNextRequestId())
                    .setMethod(METHOD_TROY_WAIT_REQUEST)
                    .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + mClientHandle + "}")))
                    .build();

            return mRpcFormatter.renderRpcRequest(pollingRequest);
        } catch (JSONException e) {
            handleJsonError(e);
        }

        return null;
    }

    private void handleResponse(String jsonString) {
        Log.d(TAG, "SocketCam: handleResponse : " + jsonString);
        // A null body is ignored without reporting a failure.
        if (jsonString == null) {
            return;
        }

        RpcResponse response = mRpcFormatter.parseRpcResponse(jsonString);
        // An unparsable body is a connection failure; responses other than the open response are
        // ignored here.
        if (response == null) {
            handleConnectionFailure(new RpcError(-32500));
        } else if (REQID_TROY_OPEN == (int) (response.getId())) {
            JSONObject result = response.getResult();
            Log.d(TAG, "SocketCam: open troy response : result " + result);
            if (result != null) {
                // optInt yields 0 when "handle" is absent, which leaves isConnected() false even
                // though onConnected still follows.
                mClientHandle = result.optInt("handle");

                JSONObject propertyJsonObject = result.optJSONObject("property");
                if (propertyJsonObject != null) {
                    Property property = Property.valueOf(propertyJsonObject);
                    // property carrying the SDK token
                    if (property != null && property.id == -2141913085) {
                        String sdkToken = property.getString();
                        Utilities.setSdkToken(mContext.get(), sdkToken);
                    }
                }

                // subscribe the listener to the notifications
                mRpcTransport.subscribe(this, this);
                mTroyListener.onConnected(mClientHandle);

            } else {
                // With no result, the reply's error is logged and passed to the listener as a
                // connection failure.
                RpcError error = response.getError();

                Log.e(TAG, "SocketCam: Unable to open Capture client. Caused by error code = " + error.getCode() + " message = " + error.getMessage());
                // Code -93 is logged, then reported as a connection failure like any other code.
                if (error.getCode() == -93) {
                    Log.e(TAG, "SocketCam: App key does not match the one from portal");
                }
                handleConnectionFailure(error);
            }
        }
    }

    private void onTransportClosed() {
        Log.d(TAG, "SocketCam: onTransportClosed");
        // Clearing the handle first makes isConnected() false before the listener hears
        // onDisconnected.
        mClientHandle = 0;
        mRpcTransport.unsubscribe();
        mTroyListener.onDisconnected();
    }

    /**
     * Starts from the app key's own JSON and adds the capture handle, scope, requested property
     * ids and SDK version. Any exception is logged, and the partly filled object is still returned
     * and sent.
     */
    private JsonObject getConnectionParam(AppKey appKey) {
        Log.d(TAG, "SocketCam: getConnectionParam");
        JSONObject jsonObject = appKey.toJsonObject();
        try {

            jsonObject.put("capturehandle", mCaptureClientHandle);
            jsonObject.put("scope", mExtensionScope);
            JSONArray propertyIdsJsonArray = new JSONArray(getPropertyIDList());
            jsonObject.put("propertyIDs", propertyIdsJsonArray);
            jsonObject.put("sdkversion", Utilities.getSdkVersion(mContext.get()));
        } catch (JSONException e) {
            handleJsonError(e);
        } catch (Exception e) {
            Log.e(TAG, "SocketCam: Exception creating connection param", e);
        }
        Log.d(TAG, "SocketCam: params : " + jsonObject);
        return new JsonObjectWrapper(jsonObject);
    }

    /**
     * Property ids requested at connect time; there is currently one entry.
     */
    private ArrayList getPropertyIDList() {
        ArrayList list = new ArrayList();
        list.add(Integer.valueOf(-2147352569));
        return list;
    }

    /**
     * An unparsable reply goes through onError, so a bad body and a transport failure both reach
     * the caller as a response built from RpcError(-32500) rather than as an exception.
     */
    private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String jsonString) {
                RpcResponse response = mRpcFormatter.parseRpcResponse(jsonString);
                if (response == null) {
                    onError();
                    return;
                }
                Log.d(TAG, "SocketCam: wrap : onResponse : " + response.toJsonString());
                callback.onResponse(response);
            }

            @Override
            public void onError() {
                RpcError error = new RpcError(-32500);
                callback.onResponse(new RpcResponse.Builder().setError(error).build());
            }
        };

    }

    /**
     * Gives the outcome of a property response only to the log.
     */
    private RpcTransport.Callback troyGetSetResponse(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String jsonString) {
                Log.d(TAG, "SocketCam: troyGetSetResponse success");
            }

            @Override
            public void onError() {
                Log.e(TAG, "SocketCam: troyGetSetResponse error");
            }
        };
    }

    /**
     * Gives the outcome of sendData only to the log.
     */
    private RpcTransport.Callback troySendDataResponse(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String jsonString) {
                Log.d(TAG, "SocketCam: send data success");
            }

            @Override
            public void onError() {
                Log.e(TAG, "SocketCam: send data error");
            }
        };
    }

    /**
     * Same shape as createTroyPropertyRequest without the error field, but any JSON exception is
     * dropped without logging.
     */
    private String createPropertyRequest(String method, int requestId, int handle, Property property) {
        JSONObject params = new JSONObject();

        try {
            params.put("handle", handle);
            params.put("property", property.toJsonObject());
        } catch (JSONException e) {
        }

        RpcRequest rpcRequest = new RpcRequest.Builder()
                .setId(requestId)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(params))
                .build();
        return mRpcFormatter.renderRpcRequest(rpcRequest);
    }

    /**
     * Collects the construction arguments; every setter returns the builder so calls can be
     * chained.
     */
    public static class Builder {
        private RpcFormatter mFormatter;
        private HttpRpcTransport mTransport;
        private TroyRpcClientListener mListener;
        private int mCaptureClientHandle;
        private ExtensionScope mExtensionScope;
        private WeakReference<Context> mContext;

        public Builder setTransport(HttpRpcTransport transport) {
            mTransport = transport;
            return this;
        }

        public Builder setFormatter(RpcFormatter formatter) {
            mFormatter = formatter;
            return this;
        }

        public Builder setListener(TroyRpcClientListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setCaptureClientHandle(int captureClientHandle) {
            mCaptureClientHandle = captureClientHandle;
            return this;
        }

        public Builder setExtensionScope(ExtensionScope extensionScope) {
            mExtensionScope = extensionScope;
            return this;
        }

        public Builder setContext(WeakReference<Context> context) {
            mContext = context;
            return this;
        }

        /**
         * Fills in a BasicRpcFormatter and a default HTTP transport when none was set. The
         * listener, scope and context stay null if never set, and the capture handle defaults to
         * 0.
         */
        public SocketCamRpcClient build() {
            if (mFormatter == null) {
                mFormatter = new BasicRpcFormatter();
            }
            if (mTransport == null) {
                mTransport = new HttpRpcTransport.Builder().build();
            }
            return new SocketCamRpcClient(mFormatter, mTransport, mListener, mCaptureClientHandle, mExtensionScope, mContext);
        }
    }
}
