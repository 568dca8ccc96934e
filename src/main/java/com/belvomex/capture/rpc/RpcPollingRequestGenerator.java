package com.belvomex.capture.rpc;

/**
 * Classes implementing this interface are used as a 'request factory' so it is easy to generate
 * waitforcaptureevent requests when performing polling requests of the RPC transport.
 */
public interface RpcPollingRequestGenerator {
  /**
   * Returns a requests that can be used to poll for events from the RPC transport.
   *
   * @return the rpc request representation for the polling request
   */
  String getPollingRequest();
}
