/*
 * Adds callbacks that receive property get and set requests as raw JSON.
 */
package com.belvomex.capture.rpc;

import org.json.JSONObject;

public interface TroyRpcClientListener extends RpcClient.Listener {
  public void onGetPropertyRequest(JSONObject request);
  public void onSetPropertyRequest(JSONObject request);
}
