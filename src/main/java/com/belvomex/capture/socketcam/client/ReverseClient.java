/*
 * Links a SocketCam RPC session to local camera scan engines. connect() opens the RPC link with
 * bounded retries, and onConnected marks the session ready and opens one device per registered
 * engine, each kept under the handle the server returns. Property requests arriving over RPC go to
 * the matching device; requests for other handles go to this client's own getProperty/setProperty,
 * which handle only the SocketCam status property kept in shared preferences, and changing that
 * status opens or closes the devices. Scanned data and cancellations from the engines go out
 * through sendData and sendDataCanceled, while state changes and errors go to the
 * ReverseClientListener, which must be set before connect().
 */
package com.belvomex.capture.socketcam.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.PropertyCallbackAdapter;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.engine.CaptureEngineC860;
import com.belvomex.capture.socketcam.engine.CaptureEngineListener;
import com.belvomex.capture.socketcam.rpc.SocketCamRpcClient;
import com.belvomex.capture.socketcam.rpc.TroyRpcClient;
import com.belvomex.capture.socketcam.utilities.CaptureSharedPreferences;
import com.belvomex.capture.socketcam.utilities.Utilities;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.capture.troy.SocketCamDevice;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReverseClient implements TroyRpcClientListener,
		CaptureEngineListener {

	/**
	 * Package checked first by canSupportC860; its installed versionCode alone decides C860
	 * support when it is present.
	 */
	private static final String COMPANION_APP_ID = "com.belvomex.companion";
	/**
	 * Fallback package, checked only when the companion package is not installed at all.
	 */
	private static final String PREVIEW_APP_ID = "com.belvomex.tools.capturepreview.debug";

	public static final String TAG = "ReverseClient";

	/**
	 * Engines keyed by type: C820 is always present, C860 only when canSupportC860 returned true
	 * at construction; openDevice opens one device per entry.
	 */
	private HashMap<CaptureEngineType, CaptureEngine> mEngineList;
	private ReverseClientListener mReverseClientListener;
	private final TroyRpcClient mRpcClient;
	private WeakReference<Context> mContextWeakRef;
	private ConnectionState mConnectionState;
	private int mMaxRetries;
	private int mHandle;
	/**
	 * Attempts made in the current connect() cycle, compared with mMaxRetries by
	 * retryRpcConnection; onConnected pushes it past the limit so no later retry fires.
	 */
	private int mConnectionAttempts;
	private final Configuration mConfiguration;

	private int mClientHandle;

	/**
	 * Reason attached to the DISCONNECTED state by onDisconnected, which then clears it; set by
	 * disconnect() and by onConnectionFailure.
	 */
	private CaptureError mReasonForDisconnection;

	/**
	 * Devices opened over RPC, keyed by the handle the server returned; property requests for
	 * these handles go to the device instead of this client.
	 */
	private final Map<Integer/*Device Handle*/, SocketCamDevice> mSocketCamDeviceList;

	public ReverseClient(WeakReference<Context> contextWeakRef,
			Configuration configuration, int clientHandle,
			ExtensionScope scope,
			CaptureExtension.CustomViewListener customViewListener) {
		this.mClientHandle  = clientHandle;
		this.mContextWeakRef = contextWeakRef;
		this.mConfiguration = configuration;
		this.mConnectionState = new ConnectionState();
		this.mRpcClient = new SocketCamRpcClient.Builder()
				.setCaptureClientHandle(clientHandle)
				.setExtensionScope(scope)
				.setContext(this.mContextWeakRef)
				.setListener(this).build();

		mSocketCamDeviceList = new ConcurrentHashMap<Integer/*Device Handle*/, SocketCamDevice>();

		mEngineList = new HashMap<CaptureEngineType, CaptureEngine>();
		mEngineList.put(CaptureEngineType.C820,CaptureEngineC820.createInstance(this.mContextWeakRef, this, customViewListener));
		// C860 support is decided once here from installed package versions and is not rechecked
		// later.
		if(canSupportC860()) {
			mEngineList.put(CaptureEngineType.C860, CaptureEngineC860.createInstance(this.mContextWeakRef, this, customViewListener));

		}
	}

	public void setListener(ReverseClientListener listener) {
		Log.d(TAG, "SocketCam: setListener");
		this.mReverseClientListener = listener;
	}

	public void connect() {
		Log.d(TAG, "SocketCam: connect ");
		// Zero retries means a single attempt: a failure goes straight to disconnect().
		this.connect(0);
	}

	public void connect(int maxRetries) {
		Log.d(TAG, "SocketCam: connect : maxRetries = " + maxRetries);

		this.mMaxRetries = maxRetries;
		// CONNECTING is reported before the attempt starts, so the listener sees it ahead of any
		// state that comes from the connection result.
		updateConnectionState(ConnectionState.CONNECTING);
		// Reset to 0 here; establishRpcConnection raises it to 1 for the first attempt, which the
		// retry delay is based on.
		this.mConnectionAttempts = 0;
		this.establishRpcConnection();
		// The upgrade-time receiver is registered after the attempt starts; any exception from
		// registration is ignored.
		try {
			IntentFilter intentFilter = new IntentFilter("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME");
			LocalBroadcastManager.getInstance(mContextWeakRef.get()).registerReceiver(SocketcamReceiver, intentFilter);
		} catch (Exception e) {
		}
	}

	public void disconnect() {
		Log.d(TAG, "SocketCam: disconnect() called : client isconnected : " + mRpcClient.isConnected());
		// When connected, the state moves to DISCONNECTING with a closed-client error and the RPC
		// client is asked to disconnect; otherwise onDisconnected runs directly and reports
		// DISCONNECTED with whatever reason is already stored, such as one set by
		// onConnectionFailure.
		if (this.mRpcClient.isConnected()) {
			this.mReasonForDisconnection = new CaptureError(-588, "Capture client is closed");
			updateConnectionState(ConnectionState.DISCONNECTING, mReasonForDisconnection);
			this.mRpcClient.disconnect();
		} else {
			onDisconnected();
		}
		// Mirrors the registration in connect(); any exception from unregistering is ignored.
		try {
			LocalBroadcastManager.getInstance(mContextWeakRef.get()).unregisterReceiver(SocketcamReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Only the SocketCam status property is handled: it runs updateSocketCam and reports the
	 * outcome with a property carrying just the id. Other ids complete with
	 * PROPERTY_NOT_SUPPORTED. When not connected the method returns without invoking the callback.
	 */
	public void setProperty(Property property, PropertyCallback callback) {
		if (!isConnected()) {
			return;
		}
		Log.d(TAG, "SocketCam: setProperty : property = " + property.id);

		try {
			CaptureError captureError;
			switch (property.id) {
				// SocketCam status property
				case -2147352569:
					captureError = updateSocketCam(property.byte_);
					break;
				default:
					captureError = new CaptureError(PropertyError.PROPERTY_NOT_SUPPORTED, "Property not supported");
			}
			callback.onComplete(captureError, Property.create(property.id));
		} catch (Exception e) {
			Log.e(TAG, "SocketCam: setSocketCamStatus : unknown status", e);
			e.printStackTrace();
			callback.onComplete(new CaptureError(-33, e.getMessage()), property);
		}
	}

	/**
	 * Answers the status property with the byte kept in preferences, which is 1 if never set.
	 * Other ids get PROPERTY_NOT_SUPPORTED with the request unchanged. As in setProperty, nothing
	 * is called back when not connected.
	 */
	public void getProperty(Property property, PropertyCallback callback) {
		if (!isConnected()) {
			return;
		}
		Log.d(TAG, "SocketCam: getProperty : property = " + property.id);

		CaptureError captureError;
		Property p = property;
		switch (property.id) {
			// SocketCam status property
			case -2147352569:
				captureError = null;
				p = Property.create(-2147352569, Byte.valueOf(getSocketCamStatus()));
				break;
			default:
				captureError = new CaptureError(PropertyError.PROPERTY_NOT_SUPPORTED, "Property not supported");
		}
		callback.onComplete(captureError, p);
	}

	@Override
	public void onConnected(int sessionHandle) {
		Log.d(TAG, "SocketCam: onConnected");
		this.mHandle = sessionHandle;
		// Pushing the count past mMaxRetries makes retryRpcConnection refuse any later retry in
		// this session.
		this.mConnectionAttempts = mMaxRetries + 1;
		updateConnectionState(ConnectionState.CONNECTED);
		updateConnectionState(ConnectionState.READY);
		// Runs after CONNECTED and READY are stored, so its connection check sees the new state.
		openDevice();
	}

	@Override
	public void onNotification(Notification notification) {
		Log.d(TAG, "SocketCam: onNotification");
	}

	/**
	 * Reads the handle and property from the request. A handle of an opened device goes to that
	 * device. Any other handle is answered by this client's getProperty, whose result goes back
	 * under the same handle, either as a success or as a converted PropertyError. Malformed JSON
	 * is only logged.
	 */
	@Override
	public void onGetPropertyRequest(JSONObject jsonObject) {
		Log.d(TAG, "SocketCam: onGetPropertyRequest");
		try {
			final int handle = jsonObject.getInt("handle");
			final Property property =
					Property.valueOf(jsonObject.getJSONObject("property"));
			final SocketCamDevice socketCamDevice = this.mSocketCamDeviceList.get(handle);
			Log.d(TAG, "onComplete : handle = " + handle + " socketCamDevice : " + socketCamDevice);

			if (socketCamDevice != null) {
				socketCamDevice.getProperty(property);
			} else {
				getProperty(property, new PropertyCallback() {
					@Override
					public void onComplete(CaptureError err, Property property) {
						Log.d(TAG, "onComplete : error : " + err);
						if (err == null) {
							onGetPropertyResponse(handle, property);
						} else {
							onGetPropertyFailedResponse(handle, property, Convert.toPropertyError(err));
						}
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same routing as onGetPropertyRequest, for writes: device handles go to the device, and
	 * others go to setProperty, whose outcome returns through onSetPropertyResponse or
	 * onSetPropertyFailedResponse.
	 */
	@Override
	public void onSetPropertyRequest(JSONObject jsonObject) {
		Log.d(TAG, "SocketCam: onPropertyRequest");
		try {
			final int handle = jsonObject.getInt("handle");
			final Property property =
					Property.valueOf(jsonObject.getJSONObject("property"));
			final SocketCamDevice socketCamDevice = this.mSocketCamDeviceList.get(handle);
			if (socketCamDevice != null) {
				socketCamDevice.setProperty(property);
			} else {
				setProperty(property, new PropertyCallback() {
					@Override
					public void onComplete(CaptureError err, Property property) {
						if (err == null) {
							onSetPropertyResponse(handle, property);
						} else {
							onSetPropertyFailedResponse(handle, property, Convert.toPropertyError(err));
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(RpcError baseError) {
		// Wraps the RPC error for the listener; the connection state is not changed here.
		this.mReverseClientListener.onError(new CaptureError(baseError));
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "SocketCam: onDisconnected");
		// A null reason gives a plain transition; clearing it afterwards keeps a later disconnect
		// from reusing it.
		updateConnectionState(ConnectionState.DISCONNECTED,this.mReasonForDisconnection);
		this.mReasonForDisconnection = null;
	}

	@Override
	public void onConnectionFailure(RpcError baseError) {
		Log.d(TAG, "SocketCam: onConnectionFailure");
		// Only error code -32500 is retried, and only while retryRpcConnection allows it; any
		// other failure, or exhausted retries, stores the error as the disconnection reason and
		// disconnects.
		if (baseError.getCode() == -32500 && retryRpcConnection()) {
			return;
		}
		this.mReasonForDisconnection = new CaptureError(baseError);
		disconnect();
	}

	private void establishRpcConnection() {
		Log.d(TAG, "SocketCam: establishRpcConnection");
		this.mConnectionAttempts++;
		this.mRpcClient.connect(mConfiguration.getAppKey(),
				Utilities.getSdkVersion(mContextWeakRef.get()));
	}

	/**
	 * Retries while attempts <= mMaxRetries, first sleeping attempts × 100 ms on the calling
	 * thread. With mMaxRetries = 2, a failure at attempt 1 sleeps 100 ms, a failure at attempt 2
	 * sleeps 200 ms, and a failure at attempt 3 returns false. An interrupt during the sleep also
	 * returns false.
	 */
	private boolean retryRpcConnection() {
		try {
			if (this.mConnectionAttempts <= this.mMaxRetries) {
				int delay = this.mConnectionAttempts * 100;
				Log.d(TAG, "SocketCam: Retrying connection after " + delay + " millisecond delay");
				Thread.sleep(delay);

				establishRpcConnection();
				return true;
			}

			Log.d(TAG, "SocketCam: Not retrying connection");
			if (this.mConnectionAttempts >= this.mMaxRetries) {
				Log.d(TAG, "SocketCam: Still unable to connect after " + this.mMaxRetries + " retries");
			}
		} catch (InterruptedException ex) {

		}
		return false;
	}

	/**
	 * Asks the current state for the transition to the new value, then stores and publishes the
	 * result.
	 */
	private void updateConnectionState(final int state) {
		ConnectionState connectionState =
					this.mConnectionState.transitionTo(state);
		updateConnectionState(connectionState);
	}

	private void updateConnectionState(final int state, final CaptureError error) {
		Log.d(TAG, "SocketCam: updateConnectionState : error = " + error);

		// A null error falls back to the plain transition; a non-null one is attached to the new
		// state.
		if (error != null) {
			ConnectionState connectionState =
					this.mConnectionState.transitionTo(state, error);
			updateConnectionState(connectionState);
		}
		else {
			updateConnectionState(state);
		}
	}

	/**
	 * Every state change ends here, where it is stored and then passed to the listener, so the
	 * listener must be non-null by then.
	 */
	private void updateConnectionState(ConnectionState connectionState) {
		Log.d(TAG,"SocketCam: notifyConnectionStateListener : connectionState = " + connectionState.intValue());
		this.mConnectionState = connectionState;
		this.mReverseClientListener.onConnectionStateChange(connectionState);
	}

	private boolean isConnected() {
		return this.mConnectionState.isConnected();
	}

	private byte getSocketCamStatus() {

		CaptureSharedPreferences preferences = new CaptureSharedPreferences(this.mContextWeakRef.get());
		// Defaults to 1 when never set; openDevice acts only when this reads 0.
		byte socketCamStatus = preferences.get("SocketCamStatus", (byte) 1);
		Log.d(TAG,"SocketCam: getSocketCamStatus : socketCamStatus = " + socketCamStatus);

		return socketCamStatus;
	}

	/**
	 * Accepts 0 to 3 and stores 3 as 1. Example: status 3 with 2 stored becomes 1, is saved, and
	 * closeDevice runs. Returns null on success or when nothing changed, and a CaptureError for
	 * out-of-range input.
	 */
	private CaptureError updateSocketCam(Byte socketCamStatus) {
		CaptureError returnValue = null;
		Log.d(TAG,"SocketCam: updateSocketCam : status = " + socketCamStatus);

        byte value;
		if (socketCamStatus < 0
                || socketCamStatus > 3) {
			returnValue = new CaptureError(-18,"Invalid parameter. SocketCamStatus should be from 1 to 4");
		} else {

			// status 3 is stored as status 1
			if(socketCamStatus == 3)
				value = 1;
			else
				value = socketCamStatus;

			CaptureSharedPreferences preferences = new CaptureSharedPreferences(
					this.mContextWeakRef.get());
			// The 0xff default reads back as byte -1 and never equals 0–2, so the first write
			// always goes through; an unchanged value returns early without touching devices.
			if(preferences.get("SocketCamStatus", (byte) 0xff) == value) {
				return null;
			}
			// Saved before acting, because openDevice rereads this preference and proceeds only
			// when it is 0.
			preferences.set(
					"SocketCamStatus",
					value);

			switch (value) {
			case 1:
			case 2:
				closeDevice();
				break;
			case 0:
				openDevice();
				break;
            default:
                returnValue = new CaptureError(PropertyError.PROPERTY_NOT_SUPPORTED, "Property not supported");
                break;
            }
		}
		return returnValue;
	}


	/**
	 * True when the companion package has versionCode above 3010032, or, only if the companion is
	 * not installed, when the preview package has versionCode of at least 10709000. An installed
	 * but older companion gives false without the preview package being checked.
	 */
	private boolean canSupportC860() {

		boolean canSupportC860 = false;
		PackageManager pManager = this.mContextWeakRef.get().getPackageManager();
		try {
			PackageInfo packageInfo = pManager.getPackageInfo(COMPANION_APP_ID,
					0);
			int versionCode = packageInfo.versionCode;
			if (versionCode > 3010032) {
				canSupportC860 = true;
			} else {
				canSupportC860 = false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG,"SocketCam: Companion Package NOT found");
			try {
				PackageInfo packageInfo = pManager.getPackageInfo(
						PREVIEW_APP_ID, 0);
				int versionCode = packageInfo.versionCode;
				if (versionCode >= 10709000) {
					canSupportC860 = true;
				} else {
					canSupportC860 = false;
				}
			} catch (PackageManager.NameNotFoundException e1) {
				Log.d(TAG,"SocketCam: Capture Preview NOT found");
				canSupportC860 = false;
			}
		}

		Log.d(TAG,"SocketCam: canSupportC860 : " + canSupportC860);

		return canSupportC860;
	}

	/**
	 * Does nothing unless connected and the stored status is 0. For each engine type that has an
	 * engine, it sends an open request with the engine's device type and friendly name. A result
	 * with a handle registers a SocketCamDevice under that handle, while an error response is only
	 * logged.
	 */
	public void openDevice() {
		if (!isConnected() || getSocketCamStatus() != 0) {
			return;
		}
		for(final CaptureEngineType captureEngineType : CaptureEngineType.values()) {
			// A new GUID per engine, captured so the response builds its Device with the same id
			// that was sent.
			final String deviceGuid = UUID.randomUUID().toString();
			final CaptureEngine engine = mEngineList.get(captureEngineType);
			if(engine != null) {
				this.mRpcClient.openDevice(deviceGuid, engine.getDeviceType(),
					                            engine.getDeviceFriendlyName(),
					                            new RpcRequest.Callback() {
						                            @Override
						                            public void onResponse(RpcResponse rpcResponse) {
							                            JSONObject result = rpcResponse.getResult();
							                            if (result != null) {
								                            Log.d(TAG, "SocketCam:  open device is successful");
								                            try {
									                            final int deviceHandle = result.getInt("handle");
									                            final Device device = new Device(engine.getDeviceType(), deviceGuid,
											                            engine.getDeviceFriendlyName());
																final SocketCamDevice socketCamDevice =
																		new SocketCamDevice(deviceHandle, device, engine);
									                            // The response callback may run later on another
									                            // thread, so the map is a ConcurrentHashMap.
									                            mSocketCamDeviceList.put(deviceHandle, socketCamDevice);

								                            } catch (JSONException e) {
									                            e.printStackTrace();
								                            }

							                            } else {
								                            final RpcError error = rpcResponse.getError();
								                            if (error != null) {
									                            Log.e(TAG, "SocketCam: error opening  device : error " + error.getCode());
								                            }
							                            }
						                            }
					                            });
			}
        }
	}

	private void closeDevice() {
		// Removal happens in each close response callback; the concurrent map lets a response that
		// arrives during this loop remove its entry safely.
		if (this.mSocketCamDeviceList == null || this.mSocketCamDeviceList.isEmpty()) {
			return;
		}
		// Each device gets a close request, and its entry is removed when the response arrives,
		// whatever the response holds.
		for (final SocketCamDevice device : this.mSocketCamDeviceList.values()) {
			this.mRpcClient.closeDevice(device.getHandle(), new RpcRequest.Callback() {

				@Override
				public void onResponse(RpcResponse rpcResponse) {
					Log.d(TAG,"SocketCam: closeDevice : done");
					mSocketCamDeviceList.remove(device.getHandle());
				}
			});
		}
	}

	public int getClientHandle() {
		return this.mClientHandle;
	}

	@Override
	public void onSetPropertyResponse(int handle, Property property) {
		// The reply carries only the property id, not its value; the RPC response is ignored.
		property = Property.create(property.id);
		this.mRpcClient.setDeviceProperty(handle, property, new RpcRequest.Callback() {

			@Override
			public void onResponse(RpcResponse rpcResponse) {
			}
		});
	}

	@Override
	public void onGetPropertyResponse(int handle, Property property) {
		Log.d(TAG, "onGetPropertyResponse : handle = " +  handle + " mRpcClient = " + mRpcClient);
		// Sends the property, value included, as the get result for this handle; the RPC response
		// is ignored.
		this.mRpcClient.getDeviceProperty(handle, property, new RpcRequest.Callback() {
			@Override
			public void onResponse(RpcResponse rpcResponse) {
			}
		});
	}

	@Override
	public void onSetPropertyFailedResponse(int handle, Property property, PropertyError err) {
		// Sends the failure with its PropertyError for this handle; the RPC response is ignored.
		this.mRpcClient.setDeviceProperty(handle, property, err, new RpcRequest.Callback() {

			@Override
			public void onResponse(RpcResponse rpcResponse) {
			}
		});
	}

	@Override
	public void onGetPropertyFailedResponse(int handle, Property property, PropertyError err) {
		this.mRpcClient.getDeviceProperty(handle, property, err, new RpcRequest.Callback() {
			@Override
			public void onResponse(RpcResponse rpcResponse) {
			}
		});
	}

	public SocketCamDevice getSocketCamDevice(int deviceHandle) {
		return mSocketCamDeviceList.get(deviceHandle);
	}

	@Override
	public void sendData(int handle, byte[] data, int dataSourceId) {
		Log.d(TAG,"SocketCam: sendData : handle = " + handle);
		Event event = Event.create(5, DecodedData.create(dataSourceId,data), 0L);

		Log.d(TAG,"SocketCam: sendData : Event = " + event.toJsonObject());
		((SocketCamRpcClient)this.mRpcClient).sendData(handle, event, new RpcRequest.Callback() {

			@Override
			public void onResponse(RpcResponse rpcResponse) {
			}
		});
	}

	@Override
	public void sendDataCanceled(int handle) {
		Log.d(TAG,"SocketCam: sendData : handle = " + handle);
		Event event =
				Event.create(5,
			  		  	                        DecodedData.create(-91L),
			                                     0L);
		Log.d(TAG,"SocketCam: sendData : troyEvent = " + event.toJsonObject());
		((SocketCamRpcClient)this.mRpcClient).sendData(handle, event, new RpcRequest.Callback() {

			@Override
			public void onResponse(RpcResponse response) {

			}
		});
	}

	@Override
	public boolean setDataSourceStatus(final int deviceHandle, final int dataSourceId, final int status) {
		return this.mReverseClientListener.setDataSourceStatus(deviceHandle, dataSourceId, status);
	}

	@Override
	public HashMap<String, Integer> getDataSourceStates(int deviceHandle) {
		return this.mReverseClientListener.getDataSourceStates(deviceHandle);
	}

	@Override
	public HashMap<String, Integer> getDataSourceStates(String deviceGuid) {
		return this.mReverseClientListener.getDataSourceStates(deviceGuid);
	}

	/**
	 * Registered in connect() for local broadcasts of the upgrade-time action. Each broadcast sets
	 * a property holding the current epoch milliseconds as the upgrade time, and the outcome is
	 * only logged.
	 */
	private BroadcastReceiver SocketcamReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Setting Socketcam upgrade time");
			Property property = Property.create(-2141913085, "SocketCamLicense=upgrade_time:" + System.currentTimeMillis());
			mRpcClient.setProperty(property, new PropertyCallbackAdapter(new PropertyCallback() {
				@Override
				public void onComplete(CaptureError err, Property property) {
					if(err!= null) {
						Log.d(TAG, "Setting upgrade time failed with error code " + err.getCode());
					} else {
						Log.d(TAG, "Upgrade time set successfully!");
					}
				}
			}));
		}
	};
}
