/*
 * Pairs an integer handle with a Device description and a CaptureEngine, so that property reads
 * and writes go to the engine together with that handle. The name and type getters read through to
 * the Device and throw java.lang.Error when it was constructed as null.
 */
package com.belvomex.capture.troy;

import com.belvomex.capture.Property;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.types.Device;

public class SocketCamDevice {
    private CaptureEngine captureEngine;
    private final Device mDevice;
    private int mHandle;
    public static final String TAG = "SocketCamDevice";

    public SocketCamDevice(int handle, Device device, CaptureEngine captureEngine) {
        this.mHandle = handle;
        this.mDevice = device;
        this.captureEngine = captureEngine;
    }

    public void setProperty(Property property) {
        // The stored handle goes with every call, tying the property to this device in the engine.
        captureEngine.setProperty(property, this.mHandle);
    }

    public void getProperty(Property property) {
        captureEngine.getProperty(property, this.mHandle);
    }

    public int getHandle() {
        return this.mHandle;
    }

    public String getDeviceName() {
        if (mDevice != null) {
            return mDevice.getName();
        } else {
            // Error rather than an Exception, so a catch (Exception e) block does not intercept
            // it.
            throw new Error("Device does not exist in SocketCamDevice");
        }
    }

    public int getDeviceType() {
        if (mDevice != null) {
            return mDevice.getType();
        } else {
            throw new Error("Device does not exist in SocketCamDevice");
        }

    }
}
