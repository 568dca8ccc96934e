/*
 * Sends JSON RPC requests to one HTTP endpoint as POST bodies and gets notifications by polling
 * the same endpoint. send() posts asynchronously on one OkHttp client with connection retries
 * turned off; on an I/O failure it posts again through retrySend, until a shared counter runs out
 * and the callback's onError is called. subscribe() starts a Consumer, whose single scheduled
 * thread runs a Wait task 50 ms after each previous run ends. Wait asks the Consumer for the next
 * poll call, runs it synchronously and hands the body back to the Consumer, which passes it to the
 * transport listener. unsubscribe() clears that listener, cancels the polling calls and stops the
 * schedule.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.utils.LogExceptionRunnable;
import com.belvomex.utils.StringUtils;
import com.belvomex.utils.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * HttpRpcTransport class implements RpcTransport interface using the HTTP protocol. It can send JSON
 * message to Capture web endpoint, and it uses polling mechanism to fetch notifications from web endpoint.
 */
public final class HttpRpcTransport implements RpcTransport {

    private static final Logger log = Logger.getLogger(HttpRpcTransport.class.getName());

    /**
     * makeUrl throws during class initialization if this literal cannot be parsed, so a bad
     * default fails on first use of the class rather than at send time.
     */
    private static final URL DEFAULT_API_ENDPOINT = makeUrl("http://localhost:18481/capture/v1/api");
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Both clients share these limits: a connection attempt fails after 600 ms, and an open
     * request fails with an IOException after 60 s without data.
     */
    private static final int CONNECTION_TIMEOUT_MS = 600;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Number of extra attempts after a failed send. Traced: a failure moves the counter from 0 to
     * 1, 1 to 2 and 2 to 3, each time sending again; a further failure finds 3 < 3 false and calls
     * onError, so four attempts in all.
     */
    private static final int retrySendCount = 3 ;

    /**
     * One counter for the whole transport, not one per request. Concurrent failing sends add to
     * the same count, and it goes back to zero only when the limit is reached, not after a
     * success.
     */
    private int retrySendCounter = 0 ;

    private final URL apiEndpoint;
    private final OkHttpClient okClient;
    private final Consumer consumer;

    private HttpRpcTransport(URL apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
        // Client used by send(). OkHttp's own connection retry is off, so a retry happens only
        // through retrySend.
        this.okClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        // Separate client for polling, with a dispatcher on its own single-thread executor.
        // Consumer.stop() cancels calls on this dispatcher only, so calls made by send() on
        // okClient are left running.
        OkHttpClient client = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher(Executors.newSingleThreadExecutor()))
                .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        this.consumer = new Consumer(apiEndpoint, client);
    }

    /**
     * Turns the checked MalformedURLException into a RuntimeException so the method can be used in
     * a static field initializer.
     */
    private static URL makeUrl(String url) {
        URL url_ = null;
        try {
            url_ = new URL(url);
        } catch (MalformedURLException ignore) {
        }
        if (url_ == null) {
            throw new RuntimeException("Invalid DEFAULT_API_ENDPOINT");
        }
        return url_;
    }

    /**
     * The send method implements {@link RpcTransport#send} using HTTP protocol. The transport simply
     * sends a POST request with the JSON formatted string provided as parameter, and sends back
     * the response string to the provided callback. If the request keeps failing after the retries,
     * or the server answers with a non-success status, the method calls callback#onError.
     * @param requestJson JSON-formatted string request message
     * @param callback Callback that will return the response string
     */
    @Override
    public void send(@Nonnull final String requestJson, @Nonnull final Callback callback) {
        log.finer(StringUtils.format("\u25b6\ufe0e REQ:  %s", requestJson));
        okClient.newCall(new Request.Builder()
                .url(apiEndpoint)
                .post(RequestBody.create(JSON, requestJson))
                .build())
                .enqueue(new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        log.finer(StringUtils.format("\u25c0\ufe0e RES: onFailure %s", e.getMessage()));

                        // An IOException whose message contains CLEARTEXT is rethrown as
                        // IllegalArgumentException on OkHttp's callback thread instead of being
                        // retried. Any other failure goes to retrySend.
                        if (e.getMessage().contains("CLEARTEXT")) {
                            throw new IllegalArgumentException("Cleartext traffic to localhost is not enabled");
                        } else {
                           retrySend(requestJson, callback)  ;
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a success status with a non-empty body reaches callback.onResponse.
                        // A success with an empty or unreadable body calls neither onResponse nor
                        // onError. A failed status closes the response and then calls onError.
                        if (response.isSuccessful()) {
                            String responseJson = Ok.readResponseBody(response);
                            log.finer(StringUtils.format("\u25c0\ufe0e RES: %s", responseJson));
                            if (!TextUtils.isEmpty(responseJson)) {
                                callback.onResponse(responseJson);
                            }
                        } else {
                            response.close();
                            callback.onError();
                        }
                    }

                });
    }

    /**
     * Each retry goes back into send(), so it is another asynchronous POST of the same JSON with
     * the same callback. Once the counter has reached retrySendCount, the counter is set back to
     * zero and onError is called instead.
     */
    private void retrySend(final String requestJson, final Callback callback){
        if (retrySendCounter < retrySendCount){
            retrySendCounter++ ;
            send(requestJson, callback) ;
        } else {
            retrySendCounter = 0 ;
            callback.onError() ;
        }
    }

    /**
     * The subscribe method implements {@link RpcTransport#subscribe(RpcPollingRequestGenerator, Listener)}
     * using polling mechanism over HTTP, The method regularly creates a method call to poll
     * for notifications using RpcPollingRequestGenerator object provided. It will call
     * listener#transportReceivedNotification to return the response, or
     * listener#transportConnectionFailure if the polling mechanism failed.
     * @param pollRequestGenerator RpcPollingRequestGenerator object that will generate the
     *                             request call to poll for notifications
     * @param listener Listener that will receive the polling notification response
     */
    @Override
    public void subscribe(@Nonnull RpcPollingRequestGenerator pollRequestGenerator,
                          @Nonnull Listener listener) {
        log.finer("subscribe() called with: RequestGenerator listener = [" + listener + "]");
        // A second subscribe while polling is already running is ignored, and the first generator
        // and listener stay in use.
        if (!consumer.isRunning()) {
            consumer.start(pollRequestGenerator, listener);
        }
    }

    /**
     * The unsubscribe method stops the polling previously started by
     * {@link #subscribe(RpcPollingRequestGenerator, Listener)} call.
     */
    @Override
    public void unsubscribe() {
        log.finer("unsubscribe() called");
        // stop() clears the listener first, so a poll result that arrives during shutdown is
        // dropped instead of being delivered.
        consumer.stop();
    }

    // Defines Builder class for service instantiation
    public static class Builder {

        private URL endpoint;

        public Builder setEndpoint(URL endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Without setEndpoint, the transport posts to DEFAULT_API_ENDPOINT.
         */
        public HttpRpcTransport build() {
            if (endpoint == null) {
                endpoint = DEFAULT_API_ENDPOINT;
            }
            return new HttpRpcTransport(endpoint);
        }
    }

    private static class Ok {

        /**
         * Returns an empty string when there is no body or when reading it throws. Callers then
         * treat unreadable and empty bodies alike through TextUtils.isEmpty.
         */
        static String readResponseBody(Response response) {
            String body = "";
            ResponseBody body_ = response.body();
            if (body_ != null) {
                try {
                    body = body_.string();
                } catch (IOException ignore) {
                }
            }
            return body;
        }

        /**
         * Writes the request body into an okio Buffer and reads it back as UTF-8 text for logging.
         * The result is an empty string when there is no body or the write fails.
         */
        static String readRequestBody(Call call) {
            Buffer buffer = new Buffer();
            try {
                RequestBody body_ = call.request().body();
                if (body_ != null) {
                    body_.writeTo(buffer);
                    return buffer.readUtf8();
                }
            } catch (IOException ignore) {
            }
            return "";
        }
    }

    /**
     * Supplies the call that a Wait run executes. Consumer implements it, so every poll uses a
     * request built fresh from the polling generator.
     */
    protected interface HttpCallGenerator {
        Call getNextCall();
    }

    /**
     * One poll cycle, run again and again by the Consumer's scheduler. Its results go to a
     * Wait.Listener, which is the Consumer itself.
     */
    private static class Wait implements Runnable {
        private final Listener listener;
        private final HttpCallGenerator callGenerator;

        interface Listener {
            void onResponse(String response);
            void onError();
        }

        Wait(HttpCallGenerator callGenerator, Listener listener) {
            this.listener = listener;
            this.callGenerator = callGenerator;
        }

        @Override
        public void run() {
            // A non-empty body from a successful response goes to onResponse and returns early.
            // Every other path that finishes normally ends in onError: a missing generator, an
            // error status, an empty body or an IOException.
            if (callGenerator != null) {
                Call call = callGenerator.getNextCall();
                String request = Ok.readRequestBody(call);
                // execute() on a clone blocks the polling thread until a response arrives or the
                // 60 s read timeout passes. Because the task is scheduled with a fixed delay, the
                // next poll starts only 50 ms after this one returns.
                try {
                    log.finest(StringUtils.format("\u25b8 REQ: %s", request));
                    // execute request synchronously
                    Response response = call.clone().execute();
                    if (response.isSuccessful()) {
                        String responseJson = Ok.readResponseBody(response);
                        log.finest(StringUtils.format("\u25c2 RES: %s", responseJson));
                        if (!TextUtils.isEmpty(responseJson)) {
                            listener.onResponse(responseJson);
                            return;
                        }
                    } else {
                        response.close();
                    }
                } catch (IOException ignore) {
                }
            }
            listener.onError();
        }

    }

    /**
     * Owns the polling schedule. It both supplies the Wait task's calls and receives its results,
     * passing them on to the RpcTransport.Listener. Polling counts as running exactly while thread
     * is non-null.
     */
    private static class Consumer implements Wait.Listener, HttpCallGenerator {

        private final OkHttpClient okClient;
        private final URL endpoint;
        private ScheduledFuture<?> thread;
        private RpcTransport.Listener listener;
        private RpcPollingRequestGenerator requestGenerator;

        Consumer(URL endpoint, OkHttpClient okClient) {
            this.endpoint = endpoint;
            this.okClient = okClient;
        }

        @Override
        public void onError() {
            if (listener != null) {
                listener.transportConnectionFailure();
            }
        }

        @Override
        public void onResponse(String response) {
            if (listener != null) {
                log.finer(StringUtils.format("\u25c0\ufe0e RES : events : %s", response));
                listener.transportReceivedNotification(response);
            }
        }

        boolean isRunning() {
            return thread != null;
        }

        @Override
        public Call getNextCall() {
            // Asks the generator for a new poll request each cycle. It returns null when no
            // generator is set or the generator has no request.
            if (requestGenerator != null) {
                String pollEventRequest = requestGenerator.getPollingRequest();
                if (pollEventRequest != null) {
                    return okClient.newCall(new Request.Builder()
                            .url(endpoint)
                            .post(RequestBody.create(JSON, pollEventRequest))
                            .build());
                }
            }
            return null;
        }

        void start(RpcPollingRequestGenerator requestGenerator, @Nonnull RpcTransport.Listener listener) {
            if (isRunning()) {
                return;
            }
            // The listener and generator are stored before scheduling because the first Wait run
            // has zero initial delay and reads them at once. Each start creates a new
            // single-thread scheduled executor.
            this.listener = listener;
            this.requestGenerator = requestGenerator;
            final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            thread = executor.scheduleWithFixedDelay(new LogExceptionRunnable(new Wait(this, this)),
                    0L, 50L, TimeUnit.MILLISECONDS);
        }

        void stop() {
            listener = null;
            okClient.dispatcher().cancelAll();
            if (isRunning()) {
                // cancel(true) interrupts a poll that is running and stops further runs. Setting
                // thread to null lets a later subscribe start polling again.
                thread.cancel(true);
                thread = null;
            }
        }
    }
}
