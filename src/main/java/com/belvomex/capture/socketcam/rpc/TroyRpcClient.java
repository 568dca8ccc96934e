/*
 * Adds a device-open call taking a type and name as well as the GUID.
 */
package com.belvomex.capture.socketcam.rpc;

import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.rpc.RpcClient;

public interface TroyRpcClient extends RpcClient {
    void openDevice(String guid, int deviceType, String deviceName, RpcRequest.Callback callback);
}
