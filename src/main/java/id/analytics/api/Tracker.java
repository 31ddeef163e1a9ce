package id.analytics.api;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;
import android.text.TextUtils;

import id.analytics.api.event.Event;
import id.analytics.internal.Cache;
import id.analytics.internal.Container;
import id.analytics.internal.Dispatcher;
import id.analytics.internal.Logger;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Creates containers from events and sends them to the server.
 */
@SuppressWarnings("unused")
public final class Tracker implements Dispatcher.DispatcherListener {

    /**
     * Number of events a container takes before send() opens a new one. For example, the 101st
     * event goes into a fresh container.
     */
    static final int CONTAINER_CAPACITY = 100;

    private final Context context;
    private final String oauthClientId;
    private final String deviceId;
    /**
     * There is one session id per Tracker instance, and every container this tracker creates
     * carries the same value.
     */
    private final String sessionId = UUID.randomUUID().toString();

    private String userId;
    private OnErrorListener listener;
    private final AtomicInteger eventCount = new AtomicInteger(0);
    private Dispatcher dispatcher;
    private Cache cache;
    private Location location;
    /**
     * The container that send() currently attaches events to. It is replaced whenever the user id,
     * the location or the dispatch state changes.
     */
    Container container;

    /**
     * Sets token that is used for bearer authorization.
     *
     * @param token token.
     */
    public void setToken(String token) {
        if (dispatcher != null) {
            dispatcher.setToken(token);
        }
    }

    /**
     * Constructor.
     *
     * @param context       application context.
     * @param oauthClientId developer client id.
     */
    public Tracker(Context context, String oauthClientId) {
        Logger.parameters(context, oauthClientId);

        this.context = context;
        this.deviceId = getDeviceUDID(context);
        this.oauthClientId = oauthClientId;

        this.cache = new Cache(this.context);
        // This runs before the dispatcher is created, so the dispatcher starts on an empty cache.
        this.cache.remove(); // start with an empty cache

        this.dispatcher = new Dispatcher(this.context, this.cache, this);
        this.dispatcher.start();

        // The first container must already have a row id before any send(), because events store
        // that id.
        this.container = create();
    }

    @Override
    public void finalize() throws Throwable {
        Logger.parameters();

        super.finalize();

        release();
    }

    /**
     * Release all used resources. Since that moment the tracker is not usable.
     */
    public void release() {
        Logger.parameters();

        if (dispatcher != null) {
            dispatcher.quit();
            dispatcher = null;
        }

        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    /**
     * Returns cache used by Tracker.
     *
     * @return cache.
     */
    Cache getCache() {
        return cache;
    }

    /**
     * Sets listener to track the errors that occur at container's sending.
     *
     * @param listener error listener.
     */
    public void setOnErrorListener(OnErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Creates a new container, stores it in the cache and resets the event count.
     */
    private synchronized Container create() {
        Logger.parameters();

        Container container = new Container(context, sessionId, deviceId, oauthClientId, userId, location);
        cache.add(container);
        eventCount.set(0);

        return container;
    }

    /**
     * Sends event.
     *
     * @param event event.
     * @return true if event is placed into queue successfully.
     */
    public synchronized boolean send(Event event) {
        Logger.parameters(event);

        // The check runs before adding, so the count never passes CONTAINER_CAPACITY. Failed
        // inserts are not counted.
        if (eventCount.get() == CONTAINER_CAPACITY) {
            container = create();
        }

        // A null event gets no container id. cache.add(null) returns false, so the count is
        // unchanged.
        if (event != null) {
            event.setContainerId(container.getId());
        }

        if (cache.add(event)) {
            eventCount.incrementAndGet();
            return true;
        }

        return false;
    }

    /**
     * Sets user's current location to be sent with the events. There will be no location further
     * if null is passed. The location is sent up until it is updated.
     *
     * @param location user's current location.
     */
    public synchronized void setLocation(Location location) {
        Logger.parameters(location);

        // This is a reference comparison, so a new Location object with equal coordinates still
        // opens a new container. The location is fixed into a container's JSON when the container
        // is created.
        if (location != this.location) {
            this.location = location;
            container = create();
        }
    }

    /**
     * Sets userId to be sent with the events. Sent with each event up until the userId changes.
     *
     * @param userId current user id.
     */
    public synchronized void setUserId(String userId) {
        Logger.parameters(userId);

        // TextUtils.equals treats two nulls as equal, so clearing an already-null user id creates
        // no container.
        if (!TextUtils.equals(this.userId, userId)) {
            this.userId = userId;
            container = create();
        }
    }

    /**
     * Returns a string that uniquely identifies the current device.
     *
     * @param context the application context.
     * @return unique identifier of current device.
     */
    public static String getDeviceUDID(Context context) {
        Logger.parameters(context);

        // The value is ANDROID_ID from secure settings. Container sends it with an "android_"
        // prefix.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public synchronized void onDispatching(Container container) {
        Logger.parameters(container);

        // Once the open container is handed to dispatch, later events go to a fresh one instead.
        if (this.container.getId() == container.getId()) {
            this.container = create();
        }
    }

    @Override
    public synchronized void onDispatched(Container container) {
        Logger.parameters(container);
        // Removing the container also deletes every cached event with its row id.
        cache.remove(container);
    }

    @Override
    public void onDispatchError(Container container, int code, String msg) {
        Logger.parameters(container, code, msg);

        if (listener != null) {
            listener.onError(container.toJson(), code, msg);
        }
    }

    /**
     * OnErrorListener is used to track the errors that occur at sending containers to the server.
     */
    public interface OnErrorListener {

        /**
         * Indicates error code at container's sending.
         *
         * @param container unsent container.
         * @param code      error code.
         * @param msg       error message.
         */
        void onError(JSONObject container, int code, String msg);
    }
}
