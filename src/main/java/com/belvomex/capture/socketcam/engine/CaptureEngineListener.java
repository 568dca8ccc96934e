/*
 * Callbacks the capture engines use to answer get and set property requests, pass on scan data or
 * a cancel, and read or change data source states. The states come back as maps from the data
 * source id, written as a decimal string, to its status.
 */
package com.belvomex.capture.socketcam.engine;

import com.belvomex.capture.Property;
import com.belvomex.capture.troy.PropertyError;

import java.util.HashMap;

public interface CaptureEngineListener
{
    void onGetPropertyResponse(int handle, Property property);
    void onGetPropertyFailedResponse(int handle, Property property, PropertyError error);
    void onSetPropertyResponse(int handle, Property property);
    void onSetPropertyFailedResponse(int handle, Property property, PropertyError error);
    void sendData(int handle, byte[] data, int type);
    void sendDataCanceled(int handle);
    boolean  setDataSourceStatus(int dataSource, int status, int handle);
    HashMap<String, Integer>  getDataSourceStates(int handle);
    /**
     * The engines use this overload, keyed by device name, when the handle they are given is 0.
     */
    HashMap<String, Integer>  getDataSourceStates(String deviceName);


}
