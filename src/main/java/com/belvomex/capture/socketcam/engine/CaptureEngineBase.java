/*
 * Shared base for the SocketCam capture engines: it answers get and set property requests by
 * property id and reports every outcome through a CaptureEngineListener, which also holds
 * per-device data source states. Subclasses supply the device name, the engine type and a two-way
 * mapping between data source ids and their own format type T. A null from toBarcodeFormat is how
 * a data source is marked as unsupported. A trigger request either goes to the custom view
 * listener or starts SocketCamPermissionActivity, and scan results come back through onDataScanned
 * or onDataScanCanceled to be passed on to the listener.
 */
package com.belvomex.capture.socketcam.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.belvomex.capture.Property;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.view.SocketCamPermissionActivity;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.capture.types.DataSource;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class CaptureEngineBase<T> implements CaptureEngine<T>
{
    /**
     * Receives every property response and scan result; subclasses also read data source states
     * from it.
     */
    protected CaptureEngineListener mEngineListener;

    /**
     * When set, every trigger request goes to this listener instead of opening the viewfinder
     * activity.
     */
    private CaptureExtension.CustomViewListener mCustomViewListener;

    /**
     * Held weakly so the engine does not keep the Context alive; it is read again on each battery
     * query and viewfinder launch.
     */
    WeakReference<Context> mContextWeakRef;

    private static final Logger Log = Logger.getLogger(CaptureEngine.class.getName());

    /**
     * Fallbacks that getIntExtra returns when the battery intent lacks the level or scale extra.
     */
    private static int DEFAULT_BATTERY_LEVEL = -1;
    private static int DEFAULT_BATTERY_SCALE = -1;

    /**
     * Bit offsets for packing the battery value: the percentage starts at bit 8 and the maximum at
     * bit 16.
     */
    private static int SHIFT_REAL_BATTERY_LEVEL = 8;
    private static int SHIFT_MAX_BATTERY_LEVEL = 16;

    /**
     * Declared long, so shifting it into bit 16 is done in long arithmetic and the packed result
     * is a long.
     */
    private static long MAX_BATTERY_LEVEL =  100;

    protected CaptureEngineBase(WeakReference<Context> contextWeakRef, CaptureEngineListener engineListener, CaptureExtension.CustomViewListener customViewListener)
    {
        this.mContextWeakRef = contextWeakRef;
        this.mEngineListener = engineListener;
        this.mCustomViewListener = customViewListener;
    }


    @Override
    public void getProperty(Property property, int handle)
    {
        Log.fine("SocketCam: getProperty");

        // Each handled id is answered with a new Property carrying the same id; any other id gets
        // a not-supported failure rather than no reply.
        final int id =  property.id;
        switch (id)
        {
            case 327936: // device friendly name
                mEngineListener.onGetPropertyResponse(handle, Property.create(327936, getDeviceFriendlyName()));
                break;
            case 65803: // battery level
                long batteryLevel = getBatteryLevel();
                // The packed value fits in an int, so this cast keeps every bit; at 45 percent it
                // is 6565120.
                int level = (int) batteryLevel;
                mEngineListener.onGetPropertyResponse(handle, Property.create(65803, Integer.valueOf(level)));
                break;
            case 7798788: // data source
                // The status is looked up for the source id in the request, so the reply carries
                // that same id together with its current status.
                final int sourceId = property.getDataSource().getId();
                int status = getDataSourceStatus(sourceId, handle);
                mEngineListener.onGetPropertyResponse(handle, Property.create(7798788, DataSource.create(sourceId, status)));
                break;
            default:
                Log.fine("SocketCam: unknown property");
                getPropertyFailed(property, handle);
                break;
        }
    }

    /**
     * Reports PROPERTY_NOT_SUPPORTED for any id that getProperty does not handle.
     */
    private void getPropertyFailed(Property property, int handle) {
        PropertyError error = new PropertyError.Builder()
                .setErrorCode(PropertyError.PROPERTY_NOT_SUPPORTED)
                .setErrorMessage("Property not supported")
                .build();
        mEngineListener.onGetPropertyFailedResponse(handle, property, error);
    }

    @Override
    public void setProperty(Property property, int handle)
    {
        Log.fine("SocketCam: setProperty");

        final int id = property.id;
        switch (id)
        {
            case 590105: // accepted without further action
                mEngineListener.onSetPropertyResponse(handle, property);
                break;
            case 7798788: // data source
                DataSource dataSource = property.getDataSource();
                // On success the original property is echoed back; the stored status is not read
                // again.
                boolean result = setDataSourceStatus(dataSource.id, dataSource.getStatus(), handle);
                if (result) {
                    mEngineListener.onSetPropertyResponse(handle, property);
                } else {
                    setPropertyFailed(property, handle);
                }
                break;
            case 1179653: // trigger
                handleSetTriggerProperty(property, handle);
                break;
            default:
                Log.fine("SocketCam: unknown property");
                setPropertyFailed(property, handle);
                break;
        }
    }

    /**
     * Also used when a data source cannot be mapped or the listener refuses the change, so both
     * cases report the same not-supported code.
     */
    private void setPropertyFailed(Property property, int handle) {
        PropertyError error = new PropertyError.Builder()
                .setErrorCode(PropertyError.PROPERTY_NOT_SUPPORTED)
                .setErrorMessage("Property not supported")
                .build();
        mEngineListener.onSetPropertyFailedResponse(handle, property, error);
    }

    /**
     * With a custom view listener the trigger byte is never examined: every trigger calls
     * onViewReady and is reported as successful.
     */
    private void handleSetTriggerProperty(Property property, int handle) {
        if (mCustomViewListener != null) {
            mCustomViewListener.onViewReady(handle);
            mEngineListener.onSetPropertyResponse(handle, property);
        } else if (property.getByte() == 1) {
            triggerViewFinder(handle,false);
            mEngineListener.onSetPropertyResponse(handle, property);
        } else if (property.getByte() == 5) {
            // continuous decode mode
            triggerViewFinder(handle, true);
            mEngineListener.onSetPropertyResponse(handle, property);
        } else if (property.getByte() == 2) {
            mEngineListener.onSetPropertyResponse(handle, property);
        } else {
            // Any other byte value fails with the not-supported error.
            Log.fine("SocketCam: unknown trigger type");
            setPropertyFailed(property, handle);
        }
    }


    @Override
    public long getBatteryLevel()
    {
        // Because the receiver is null, registerReceiver only returns the current sticky battery
        // intent and registers nothing.
        Context context = mContextWeakRef.get();
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = null;
        // Android 13 (API 33) and later take an export flag argument for registerReceiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            batteryStatus = context.registerReceiver(null, iFilter, Context.RECEIVER_EXPORTED);
        } else {
            batteryStatus = context.registerReceiver(null, iFilter);
        }

        int level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, DEFAULT_BATTERY_LEVEL);
        int scale = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, DEFAULT_BATTERY_SCALE);

        // Example: level 45 with scale 100 gives 45.0; the int cast below truncates toward zero,
        // so 45.9 would become 45.
        double batteryPct = level * 100.0 / (float)scale;

        // Packing 45 gives 100 << 16 | 45 << 8 = 6553600 + 11520 = 6565120; shifts bind tighter
        // than |, so no parentheses are needed.
        int pctRate = (int) batteryPct;

        // maximum level in bits 16 and up, current percentage in bits 8-15
        return MAX_BATTERY_LEVEL << SHIFT_MAX_BATTERY_LEVEL | pctRate << SHIFT_REAL_BATTERY_LEVEL;

    }

    @Override
    public void triggerViewFinder(int handle, boolean autoExit) {
        Log.fine("SocketCam: triggerViewFinder");
        Context context = mContextWeakRef.get();
        // The activity receives the engine type name, the device handle and the continuous-mode
        // flag through these extras.
        Intent intent = new Intent(context, SocketCamPermissionActivity.class);
        intent.putExtra("TARGET_ACTIVITY", getEngineType().toString());
        intent.putExtra("EXTRA_DEVICE_HANDLE", handle);
        intent.putExtra("EXTRA_DECODE_CONTINUOUS_MODE", autoExit);
        // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK;
        // SINGLE_TOP reuses the activity if it is already on top.
        if (! (context instanceof Activity) ) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
        }
        context.startActivity(intent);
    }

    /**
     * Its toString() value is sent to SocketCamPermissionActivity as the TARGET_ACTIVITY extra.
     */
    protected abstract CaptureEngineType getEngineType();

    @Override
    public boolean setDataSourceStatus(int dataSource, int status, int handle)
    {

        // Only ids the subclass can map are passed to the listener; a null mapping returns false,
        // and setProperty turns that into a failure response.
        T type = toBarcodeFormat(dataSource);
        if ( type == null)
            return  false;

        return mEngineListener.setDataSourceStatus(dataSource, status, handle);
    }

    @Override
    public int getDataSourceStatus(int dataSource, int handle)
    {
        T type = toBarcodeFormat(dataSource);
        // 2: not supported by this engine
        if ( type == null)
            return  DataSource.STATUS_NOT_SUPPORTED;

        // The listener stores states under the data source id written as a decimal string, so the
        // lookup converts the int id the same way.
        HashMap<String, Integer> states = mEngineListener.getDataSourceStates(handle);
        if ( states.containsKey(String.valueOf(dataSource))) {
            return states.get(String.valueOf(dataSource));
        } else {
            // enabled unless a state was stored
            return DataSource.STATUS_ENABLED;
        }
    }

    @Override
    public void onDataScanned(int handle, byte[] data, T format)
    {
        Log.fine("CaptureEngine: onDataScanned");
        // The native format is turned back into a data source id before it is passed on;
        // CaptureEngineC820 and CaptureEngineC860 turn a format they cannot map into the
        // not-specified id.
        int type = fromBarcodeFormat(format);
        mEngineListener.sendData(handle, data, type);
    }

    @Override
    public void onDataScanCanceled(int handle)
    {
        Log.fine("CaptureEngine: onDataScanCanceled");
        // Only the handle is passed on; no data or type goes with a cancel.
        mEngineListener.sendDataCanceled(handle);
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }
}
