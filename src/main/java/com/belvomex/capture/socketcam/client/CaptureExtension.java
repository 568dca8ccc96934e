/*
 * Links an application's Capture client handle to SocketCam by running a ReverseClient, which
 * forwards scope requests and reports connection state back through this class. The Builder checks
 * the context and client handle, reads an AppKey from manifest meta-data when none is given, and
 * stores the result as a static instance that is reused for the same handle. One static broadcast
 * receiver on the application context reacts to connection-state intents by restarting or
 * disconnecting that static instance. Data source states are kept per device name in an in-memory
 * map backed by shared preferences, and device names for client handles come from the
 * ReverseClient.
 */
package com.belvomex.capture.socketcam.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.socketcam.utilities.DataSourceSharedPreference;
import com.belvomex.capture.socketcam.utilities.Utilities;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.SocketCamDevice;
import com.belvomex.capture.types.DataSource;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 SocketCam capture extension is built around the Capture SDK to enable Capture to be used with SocketCam.

 The application builds a CaptureExtension instance and provides the client handle obtained by
 opening Capture and the context. The CaptureExtension creates a reverse client that connects to the
 Capture Android service host, and forwards requests to the provided ExtensionScope.

 The application receives extension state notifications through the Listener.
 The CaptureExtension can be stopped, which disconnects the reverse client.
 */
public class CaptureExtension implements ReverseClientListener {

    public static final String TAG = "CaptureExtension";

    private static final String KEY_DEV_ID = "com.belvomex.capture.DEVELOPER_ID";
    private static final String KEY_APPKEY = "com.belvomex.capture.APP_KEY";
    /**
     * The static instance returned by getInstance and used by the broadcast receiver. Each build
     * with a different client handle replaces it.
     */
    private static CaptureExtension mInstance;
    /**
     * Registered at most once, by the first constructor call, and then shared by every later
     * instance.
     */
    private static ConnectionStateReceiver mConnectionStateReceiver;
    /**
     * Cache of data source states keyed by device name; each inner map is keyed by the data source
     * id as a decimal string. Entries are loaded from shared preferences on first use, and updates
     * change these same map objects.
     */
    Map<String, HashMap<String, Integer>> deviceDataSourceMap = new HashMap<>();
    private ReverseClient mReverseClient;
    private WeakReference<Context> mContextWeakRef;
    private int mClientHandle;
    private ExtensionScope mExtensionScope;
    private Listener mListener;
    private Configuration mConfiguration;
    private CustomViewListener mCustomViewListener;
    /**
     * Set by start() and cleared by stop(). A restart triggered by a broadcast takes effect only
     * while this is true.
     */
    private boolean isStarted = false ;


    private CaptureExtension(WeakReference<Context> contextWeakRef,
                             Configuration configuration,
                             int clientHandle,
                             ExtensionScope extensionScope,
                             Listener listener,
                             CustomViewListener customViewListener) {
        mContextWeakRef = contextWeakRef;
        mConfiguration = configuration;
        mClientHandle = clientHandle;
        mExtensionScope = extensionScope;
        mListener = listener;
        mCustomViewListener = customViewListener;
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvomex.capture.android.INTENT_CAPTURE_CONNECTION_STATE");
        // One receiver on the application context serves every instance, as it uses getInstance().
        if (mConnectionStateReceiver == null) {
            mConnectionStateReceiver = new ConnectionStateReceiver();
            // From API level TIRAMISU the overload that takes RECEIVER_EXPORTED is used, so
            // broadcasts sent by another app can reach the receiver. The weak reference must still
            // resolve here, since get() is dereferenced directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                contextWeakRef.get().getApplicationContext().registerReceiver(mConnectionStateReceiver,intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                contextWeakRef.get().getApplicationContext().registerReceiver(mConnectionStateReceiver,intentFilter);
            }
        }
    }

    /**
     * Adopts the handle from the broadcast and calls start(), which builds a new ReverseClient
     * unless the current one already uses that handle.
     */
    private void restart(int clientHandle) {
        Log.d(TAG, "SocketCam: restart : isStarted = " + isStarted + " mClientHandle = " + mClientHandle);
        if ( isStarted ) {
            mClientHandle = clientHandle ;
            start() ;
        }
    }

    /**
     * The start method should be called in the context of onStart method in activity life cycle
     */
    public void start() {
        // isStarted is set even when the existing ReverseClient is reused, so a later broadcast
        // can still restart it.
        isStarted = true ;
        Log.d(TAG, "SocketCam: start : creating reverse client : client handle = " + mClientHandle);
        if (mReverseClient != null
            && mReverseClient.getClientHandle() == mClientHandle ){
            // if the existing ReverseClient is already created for this client handle don't create a new one.
            Log.d(TAG, "SocketCam: start : use existing mReverseClient");
            return;
        }
        // The new client gets this instance as its listener before connect(), so state changes
        // raised while connecting reach onConnectionStateChange.
        mReverseClient = new ReverseClient(mContextWeakRef, mConfiguration, mClientHandle, mExtensionScope, mCustomViewListener);
        mReverseClient.setListener(this);
        mReverseClient.connect();
    }

    /**
     * Leaves isStarted unchanged. After a disconnect from the broadcast receiver, a later status-3
     * broadcast can therefore reconnect; only stop() also clears isStarted.
     */
    private void disconnectReverseClient() {
        Log.d(TAG, "SocketCam: stop");
        if ( mReverseClient == null ) {
            return ;
        }
        mReverseClient.disconnect();
        mReverseClient = null ;
    }

    /**
     * Stops the CaptureExtension and disconnects its reverse client.
     */
    public void stop() {
        // disconnect and shutdown the reverse client
        isStarted = false ;
        disconnectReverseClient();
    }

    /**
     * The getInstance static method returns the last built CaptureExtension instance.
     * @return The current CaptureExtension instance, or null if there is no current instance.
     */
    public static CaptureExtension getInstance() {
        if (mInstance == null) {
            Log.e(TAG, "CaptureExtension instance is null");
        }
        return mInstance;
    }

    // -----------------------------------------------------------------------------------
    //                 Handler for Scope methods
    // -----------------------------------------------------------------------------------
    @Override
    public boolean setDataSourceStatus(int dataSource, int dataSourceState, int clientHandle) {
        // Writes through to shared preferences for the device behind the handle, and returns true
        // whenever no exception is thrown.
        updateDataSourceStatus(dataSource, dataSourceState, getDeviceName(clientHandle));
        return true;
    }

    /**
     * A data source with no recorded state reads as DataSource.STATUS_ENABLED. For example, data
     * source 5 with no key "5" in the device's map gives STATUS_ENABLED.
     */
    @Override
    public int getDataSourceStatus(int dataSource, int clientHandle) {
        HashMap<String, Integer> dataSourceStates = getDataSourceStates(getDeviceName(clientHandle));
        if (dataSourceStates.containsKey(String.valueOf(dataSource))) {
            return dataSourceStates.get(String.valueOf(dataSource));
        }
        return DataSource.STATUS_ENABLED;
    }

    public HashMap<String, Integer> getDataSourceStates(int dataSource, int clientHandle) {
        return getDataSourceStates(getDeviceName(clientHandle));
    }

    @Override
    public HashMap<String, Integer> getDataSourceStates(int clientHandle) {
        return getDataSourceStates(getDeviceName(clientHandle));
    }

    /**
     * Looks in the in-memory map first, then in shared preferences with an empty map as the
     * default. The loaded map is cached, so later reads and updates share one map object per
     * device name.
     */
    @Override
    public HashMap<String, Integer> getDataSourceStates(String deviceName) {
        if (deviceDataSourceMap.get(deviceName) != null) {
            return deviceDataSourceMap.get(deviceName);
        }

        // Read data from shared preferences.
        DataSourceSharedPreference dataSourceSharedPreferences = new DataSourceSharedPreference(mContextWeakRef.get());
        HashMap<String, Integer> dataSourceStates = dataSourceSharedPreferences.get(deviceName, new HashMap<>());
        deviceDataSourceMap.put(deviceName, dataSourceStates);
        return dataSourceStates;
    }

    /**
     * Changes the cached map in place and then stores the whole map, so every state recorded for
     * the device is written back together. For example, data source 5 set to 1 is stored under key
     * "5".
     */
    private void updateDataSourceStatus(int dataSource, int dataSourceState, String deviceName) {
        HashMap<String, Integer> dataSourceStates = getDataSourceStates(deviceName);

        dataSourceStates.put(String.valueOf(dataSource), dataSourceState);

        // update shared preferences
        new DataSourceSharedPreference(mContextWeakRef.get()).set(deviceName, dataSourceStates);
    }

    /**
     * Throws Error, not an Exception, for a handle the ReverseClient does not know, so catch
     * (Exception) blocks do not stop it. mReverseClient must be non-null, which holds only after
     * start() and before any disconnect.
     */
    private String getDeviceName(int clientHandle) {

        SocketCamDevice socketCamDevice = mReverseClient.getSocketCamDevice(clientHandle);
        if (socketCamDevice == null) {
            throw new Error("Not registered device handle");
        }
        return socketCamDevice.getDeviceName();
    }

    /**
     * Same lookup and same Error as getDeviceName, but returns the device type.
     */
    public int getDeviceType(int clientHandle) {
        SocketCamDevice socketCamDevice = mReverseClient.getSocketCamDevice(clientHandle);
        if (socketCamDevice == null) {
            throw new Error("Not registered device handle");
        }
        return socketCamDevice.getDeviceType();
    }
    // -----------------------------------------------------------------------------------
    //                  ReverseClientListener callbacks
    // -----------------------------------------------------------------------------------
    @Override
    public void onConnectionStateChange(ConnectionState connectionState) {
        // Callbacks from the ReverseClient are dropped when the Builder was given no listener.
        if (mListener == null) {
            return;
        }
        mListener.onExtensionStateChanged(connectionState);
    }

    @Override
    public void onError(CaptureError error) {
        if (mListener == null) {
            return;
        }
        mListener.onError(error);
    }

    // -----------------------------------------------------------------------------------
    //           ConnectionStateReceiver notifications from the Capture Android host
    // -----------------------------------------------------------------------------------
    public static class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0, so an intent without a status disconnects. Status 3
            // restarts with the broadcast's handle, 0 disconnects, and any other value is ignored.
            int status = intent.getIntExtra("EXTRA_STATUS", 0);
            int clientHandle = intent.getIntExtra("EXTRA_CLIENT_HANDLE", 0);
            Log.d(TAG, "ConnectionStateReceiver onReceive : status = " + status);
            switch (status) {
                case 3: {
                    // Acts on the static instance, so only the most recently built extension is
                    // affected.
                    CaptureExtension.getInstance().restart(clientHandle);
                    break;
                }
                case 0: {
                    CaptureExtension.getInstance().disconnectReverseClient();
                    break;
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------
    //                Capture Extension Interface definitions
    // -----------------------------------------------------------------------------------
    public interface Listener {
        void onExtensionStateChanged(ConnectionState state);

        void onError(CaptureError error);
    }

    public interface CustomViewListener {
        /**
         * The onViewReady method notifies that the custom view is ready.
         * @param clientHandle the handle the view is ready for
         */
        void onViewReady(int clientHandle);
    }

    // -----------------------------------------------------------------------------------
    //                        CaptureExtension Builder
    // -----------------------------------------------------------------------------------
    public static class Builder {
        /**
         * Stays 0 when setClientHandle is never called, and build() treats 0 as invalid.
         */
        private int mClientHandle;
        private ExtensionScope mExtensionScope;
        private AppKey mAppKey;
        /**
         * Only a weak reference to the given context is kept.
         */
        private WeakReference<Context> mContextWeakRef;
        private Listener mListener;
        private CustomViewListener mCustomViewListener;

        public Builder setContext(Context context) {
            mContextWeakRef = new WeakReference<>(context);
            return this;
        }

        public Builder setClientHandle(int clientHandle) {
            mClientHandle = clientHandle;
            return this;
        }

        public Builder setExtensionScope(ExtensionScope extensionScope) {
            mExtensionScope = extensionScope;
            return this;
        }

        public Builder setAppKey(AppKey appKey) {
            mAppKey = appKey;
            return this;
        }

        public Builder setListener(Listener listener) {
            mListener = listener;
            return this;
        }

        public Builder setCustomViewListener(CustomViewListener customViewListener) {
            mCustomViewListener = customViewListener;
            return this;
        }

        public CaptureExtension build() {

            // Context is required while building CaptureExtension
            if (mContextWeakRef == null) {
                // Without a listener a missing context throws. With a listener it reports
                // CaptureError -589 and build returns null.
                if (mListener == null) {
                    throw new RuntimeException("Context is required while building CaptureExtension");
                } else {
                    CaptureError error = new CaptureError(-589,
                            "Context is required while building CaptureExtension");
                    mListener.onError(error);
                    return null;
                }
            }

            // Client handle is required while building CaptureExtension
            if (mClientHandle == 0) {
                // With a listener, a handle of 0 is reported as error -590, and building then
                // carries on with handle 0.
                if (mListener == null) {
                    throw new RuntimeException("Invalid client handle. Client handle is available as a result of opening Capture");
                } else {
                    CaptureError error = new CaptureError(-590,
                            "Invalid client handle. Client handle is available as a result of opening Capture");

                    mListener.onError(error);
                }
            }

            // For the same handle as the stored instance, that instance is reused with only its
            // context reference replaced. The scope, listeners and app key set on this builder are
            // not applied to it.
            if (mInstance != null && mInstance.mClientHandle == mClientHandle) {
                Log.w(TAG, "Returning the existing instance of CaptureExtension");
                mInstance.mContextWeakRef = mContextWeakRef;
                return mInstance;
            }

            Configuration configuration = new Configuration();
            // The application context comes from the weak reference, which must still resolve at
            // this point.
            Context context = mContextWeakRef.get().getApplicationContext();
            if (mAppKey == null) {
                // get appkey parameters for the meta data information
                String packageName = context.getPackageName();
                String appKeyValue;
                String developerId;
                String appId;
                Bundle bundle;
                try {
                    // Reads the manifest meta-data for this package; a NameNotFoundException is
                    // rethrown as RuntimeException.
                    bundle = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
                } catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException(e);
                }
                // Missing keys default to empty strings. The appId is built from the package name:
                // a package a.b gives "android:a.b".
                appKeyValue = bundle.getString(KEY_APPKEY, "");
                developerId = bundle.getString(KEY_DEV_ID, "");
                appId = String.format("android:%s", packageName);
                if (appId == null || developerId == null || appKeyValue == null) {
                    throw new RuntimeException("Appkey parameters are missing from meta data while building CaptureExtension");
                } else {
                    mAppKey = new AppKey(appKeyValue, appId, developerId);
                }
            }

            // The configuration carries the app key, the application context and the SDK version
            // read from that context.
            configuration.appKey(mAppKey);
            configuration.setContext(context);
            configuration.setSdkVersion(Utilities.getSdkVersion(context));
            // The new instance replaces the static one. Its constructor registers the broadcast
            // receiver only if no earlier instance has done so.
            mInstance = new CaptureExtension(mContextWeakRef, configuration, mClientHandle, mExtensionScope, mListener, mCustomViewListener);
            return mInstance;
        }
    }
}
