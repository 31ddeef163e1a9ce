package id.analytics.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Thread that periodically delivers the cached events to {@link #DATA_COLLECTION_ENDPOINT_URL}
 *
 * Events are delivered via the {@link Dispatcher#dispatch(Container)} method by sending serialized to JSON Container.
 *
 */
public final class Dispatcher extends Thread {

    /*
     * Network properties
     */

    /// Data collection endpoint
    private static final String DATA_COLLECTION_ENDPOINT_URL = "https://events.analytics.example/1/events";

    /// Common request parts
    private static final String CONTENT_TYPE = "Content-Type";

    /// API call specific
    private static final String    CONTENT_TYPE_JSON = "application/json";
    private static final String POST_METHOD          = "POST";
    private static final String AUTHORIZATION       = "Authorization";
    private static final String BEARER              = "Bearer";

    /*
     * Configuration properties
     */

    /// How often dispatch cached events (sec)
    private static final int DISPATCH_PERIOD_SEC = 120;

    /// How much containers will be dispatched for one pass
    private static final int DISPATCH_CONTAINERS_COUNT = 10;

    /// Cache used to read data from
    private final Cache cache;

    /// Events' destination block to listen to Dispatcher's notifications
    private final DispatcherListener listener;

    /// Application context
    private final Context context;

    /// Authorization token to be used in network requests.
    private String token;

    /// (Default is false) Denotes whether to kill this thread
    private boolean shouldQuit = false;

    /**
     * The context is used only for the connectivity check on each pass; a null cache is allowed
     * here but makes every dispatch() return false.
     */
    public Dispatcher(Context context, Cache cache, DispatcherListener listener) {
        this.cache    = cache;
        this.listener = listener;
        this.context  = context;
    }

    /**
     * Main dispatcher's method.
     * A container would be dispatched ONLY IN CASE of the filled events' container
     * Otherwise {@code dispatch()} would return {@code false}
     *
     * @return the status in case of filled cache in {@code true} value.
     */
    boolean dispatch() {
        // Checked on each pass rather than in the constructor, so a missing cache only logs and
        // skips the pass.
        if (cache == null) {
            Logger.e("No cache set");
            return false;
        }

        // At first check is network available
        if (!isNetworkAvailable(context)) {
            Logger.w("Network is not available");
            return false;
        }

        // Get the oldest containers, at most DISPATCH_CONTAINERS_COUNT of them
        List<Container> containers = cache.getContainers(0, Math.min(DISPATCH_CONTAINERS_COUNT, (int) cache.size()));

        // No containers to dispatch
        if (containers.size() == 0) {
            Logger.e("No containers to dispatch");
            return false;
        }

        // Starts true and is ANDed per container, so one failed send makes the whole pass report
        // false while the remaining containers are still sent.
        boolean status = true;

        for (Container container : containers) {
            // Skip dispatching of still filling container
            if (container.isEmpty()) {
                // An empty container in the last position is taken as the one still being filled,
                // and the pass ends there. Empty containers before it are reported as dispatched
                // without any network request.
                if (containers.indexOf(container) == containers.size() - 1) {
                    Logger.i("Current container is still empty.");
                    return false;
                }

                Logger.w("Dead container: " + container.getId());

                // Notify listener about container is being dispatched and it's successfully dispatched
                if (listener != null) {
                    // Both callbacks are fired as a pair, the same as for a real send, so the
                    // listener can drop the dead container.
                    listener.onDispatching(container);
                    listener.onDispatched(container);
                }
                continue;
            }

            long start = System.currentTimeMillis();

            // Multiple containers can be from multiple sessions or dead: AND them all
            status &= dispatch(container);

            Logger.i("Dispatched: %dms, %d events", System.currentTimeMillis() - start, container.getEvents().size());
        }

        return status;
    }

    /**
     * Send one container to the data collection endpoint.
     *
     * @param container container to send to data collection endpoint
     * @return success of dispatching
     */
    boolean dispatch(Container container) {
        // A null JSON returns before onDispatching, so neither onDispatching nor onDispatched
        // fires for that container.
        JSONObject json = container.toJson();

        // Nothing to dispatch without a JSON representation
        if (json == null) {
            return false;
        }

        // Notify listener about container is being dispatched
        if (listener != null) {
            listener.onDispatching(container);
        }

        try {

            // Init a connection
            URL url = new URL(System.getProperty("id.analytics.endpoint", DATA_COLLECTION_ENDPOINT_URL));
            // The endpoint can be overridden by the system property and otherwise falls back to
            // the constant.
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setInstanceFollowRedirects(true);

            // Configuring of the request
            httpConnection.setRequestMethod(POST_METHOD);
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            httpConnection.addRequestProperty(CONTENT_TYPE, CONTENT_TYPE_JSON);

            // Add user's token
            if (!TextUtils.isEmpty(token)) {
                httpConnection.addRequestProperty(AUTHORIZATION, BEARER + " " + token);
            }

            // Sending request
            httpConnection.setFixedLengthStreamingMode(json.toString().getBytes().length);
            // The fixed length set above must equal the bytes written here. Both come from
            // getBytes() with the same default charset; a mismatch fails the request.
            OutputStream output = new BufferedOutputStream(httpConnection.getOutputStream());
            output.write(json.toString().getBytes());
            output.flush();
            output.close();

            // Get the response
            String message = httpConnection.getResponseMessage();
            int responseCode = httpConnection.getResponseCode();

            // Any 2xx code counts as success, e.g. 204 / 100 == 2.
            boolean status = (responseCode / 100 == 2);

            // Non-2xx responses report the server's code and message.
            if (listener != null && !status) {
                listener.onDispatchError(container, responseCode, message);
            }

            return status;
        }
        catch (IOException e) {
            Logger.e(e);

            if (listener != null) {
                // -1 marks a failure with no HTTP response.
                listener.onDispatchError(container, -1, e.getMessage());
            }

            return false;
        }
        finally {
            // Notify listener about dispatching finished
            if (listener != null) {
                // Runs on success, HTTP error and IOException alike, so onDispatched marks the end
                // of an attempt, not its success.
                listener.onDispatched(container);
            }
        }
    }

    @Override
    public void run() {
        // Background priority keeps periodic network work from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            try {
                // Sleeps before the first pass, so the first dispatch happens 120 s after start.
                // An interrupt from quit() ends the sleep early.
                sleep(DISPATCH_PERIOD_SEC * 1000L);
            }
            catch (InterruptedException e) {
                Logger.e(e);
            }

            // Checked after waking and before dispatching, so a quit during sleep sends nothing
            // more.
            if (shouldQuit) { // Check if this thread is going to be finished
                return;
            }

            dispatch();
        }
    }

    /**
     * Callbacks run on the dispatcher thread.
     */
    public interface DispatcherListener {

        /**
         * Method invokes on dispatch start.
         *
         * @param container container to be delivered via network
         */
        void onDispatching(Container container);


        /**
         * Method invokes after dispatching is finished.
         *
         * @param container container to be delivered via network
         */
        void onDispatched(Container container);

        /**
         * API request error.
         *
         * @param container container to be delivered via network
         * @param code response code, -1 if the request failed without a response
         * @param message response or error message, may be null
         */
        void onDispatchError(Container container, int code, String message);

    }

    /**
     * Read on every request, so a new token applies to the next send. A null or empty token sends
     * no Authorization header.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns false when there is no connectivity service or no connected active network.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The flag is set before the interrupt so the woken loop sees it and returns. A pass already
     * in progress finishes first.
     */
    public void quit() {
        this.shouldQuit = true;
        this.interrupt();
    }

}
