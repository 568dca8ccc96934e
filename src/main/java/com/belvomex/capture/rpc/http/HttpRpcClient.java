/*
 * Builds an RPC client that talks over HTTP. The Builder collects an optional transport, formatter
 * and listener and passes them to the BaseRpcClient constructor, which does the RPC work. Parts
 * left unset get defaults when build() runs.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.rpc.BaseRpcClient;
import com.belvomex.capture.rpc.RpcClient;

/**
 * HttpRpcClient class to implement RpcClient interface using HTTP protocol
 */
public final class HttpRpcClient extends BaseRpcClient {

    private HttpRpcClient(HttpRpcTransport transport, RpcFormatter formatter, RpcClient.Listener listener) {
        super(transport, formatter, listener);
    }

    public static class Builder {

        private HttpRpcTransport transport;
        private RpcFormatter formatter;
        private RpcClient.Listener listener;

        public Builder setTransport(HttpRpcTransport transport) {
            this.transport = transport;
            return this;
        }

        public Builder setFormatter(RpcFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder setListener(RpcClient.Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null formatter becomes a BasicRpcFormatter and a null transport becomes one built for
         * the default endpoint. The listener is passed on as is, so it may be null.
         */
        public HttpRpcClient build() {
            if (formatter == null) {
                formatter = new BasicRpcFormatter();
            }
            if (transport == null) {
                transport = new HttpRpcTransport.Builder().build();
            }
            return new HttpRpcClient(transport, formatter, listener);
        }

    }

}
