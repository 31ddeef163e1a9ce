/*
 * Drives the Tracker's own Dispatcher by calling its private dispatch method once, by reflection,
 * against a local EventsServer on a free port. Each test then checks three things: what reached
 * the server, what stayed in the Tracker's cache, and what the error listener got. setUp points
 * the "id.analytics.endpoint" system property at the server before the Tracker is built, and
 * tearDown undoes both in reverse. Each test sets a token, sends events, then calls dispatchOnce
 * once or twice.
 */
package id.analytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import id.analytics.api.event.AppStart;
import id.analytics.api.event.ScreenView;
import id.analytics.internal.Container;
import id.analytics.internal.Dispatcher;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.EventsServer;

/**
 * Delivery through the Tracker's own Dispatcher, made to dispatch once instead of waiting out its period.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    /**
     * The server answers 401 unless the request carries "Bearer " plus this value, so only a
     * tracker given this token gets its containers accepted.
     */
    private static final String TOKEN = "secret";

    private EventsServer server;
    private Tracker tracker;
    /**
     * These stay null, 0 and null until the listener is called, which lets the first test use a
     * null failedContainer as proof that no error was reported.
     */
    private JSONObject failedContainer;
    private int failedCode;
    private String failedMessage;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads the bound one back, so the
        // endpoint below always matches the listening socket.
        server = new EventsServer(0, TOKEN);
        // Set before the Tracker is constructed and cleared only in tearDown, so it is in place
        // for everything the test does.
        System.setProperty("id.analytics.endpoint", "http://127.0.0.1:" + server.getPort() + "/1/events");
        tracker = new Tracker(RuntimeEnvironment.getApplication(), "client-1");
        // The listener gets the failed container as JSON, an HTTP status code and a message; the
        // tests expect 401 for a rejected token and -1 when no server answers.
        tracker.setOnErrorListener((container, code, msg) -> {
            failedContainer = container;
            failedCode = code;
            failedMessage = msg;
        });
    }

    @After
    public void tearDown() {
        // The tracker is released before the server stops, so its dispatcher thread is told to
        // stop while the endpoint is still up.
        tracker.release();
        server.stop();
        // Clearing the property keeps this endpoint from leaking into other tests run in the same
        // JVM, such as TrackerTest, which never sets it.
        System.clearProperty("id.analytics.endpoint");
    }

    /**
     * Finds the private no-argument dispatch method, opens it, and invokes it on the Tracker's
     * dispatcher from TrackerTest.dispatcherOf, unboxing its Boolean; it runs on the test thread,
     * not the dispatcher's own thread. Tests read true as delivered and false as nothing sent.
     */
    private boolean dispatchOnce() throws Exception {
        Method dispatch = Dispatcher.class.getDeclaredMethod("dispatch");
        dispatch.setAccessible(true);
        return (Boolean) dispatch.invoke(TrackerTest.dispatcherOf(tracker));
    }

    @Test
    public void deliversFilledContainersAndDropsDeadOnes() throws Exception {
        tracker.setToken(TOKEN);
        tracker.setUserId("user-1"); // leaves the first container empty and not last: dead
        tracker.send(new AppStart());
        tracker.send(new ScreenView("main"));
        // The id is taken before dispatch because the test expects the current container to be
        // replaced by a new one once it has been delivered.
        long sentId = tracker.container.getId();

        assertTrue(dispatchOnce());

        // Exactly one body arrives: the empty first container is dropped without being posted, and
        // the second carries userId and both events in send order, with the screen view at index
        // 1.
        assertEquals(1, server.containers.size());
        JSONObject sent = new JSONObject(server.containers.get(0));
        assertEquals("user-1", sent.getString("userId"));
        JSONArray events = sent.getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("sv", events.getJSONObject(1).getString("type"));
        assertNull(failedContainer);

        // After delivery the cache holds only the fresh, empty current container, so delivered and
        // dead containers are both gone from it.
        List<Container> left = tracker.getCache().getContainers(0, 10);
        assertEquals(1, left.size());
        assertEquals(tracker.container.getId(), left.get(0).getId());
        assertTrue(sentId != tracker.container.getId());
        assertTrue(left.get(0).isEmpty());
    }

    @Test
    public void reportsDeliveryErrorsToTheListener() throws Exception {
        // "wrong" does not match TOKEN, so the server rejects the post with 401 and keeps nothing.
        tracker.setToken("wrong");
        tracker.send(new AppStart());

        assertFalse(dispatchOnce());
        assertEquals(401, failedCode);
        assertEquals("app-start", failedContainer.getJSONArray("events").getJSONObject(0).getString("type"));
        // The failed container passed to the listener still carries the client id given to the
        // constructor.
        assertEquals("client-1", failedContainer.getString("oauthClientId"));
        assertTrue(server.containers.isEmpty());

        // With the server stopped, the next dispatch cannot connect, and the test expects code -1
        // with a non-empty message instead of an HTTP status.
        server.stop();
        tracker.send(new AppStart());

        assertFalse(dispatchOnce());
        assertEquals(-1, failedCode);
        assertTrue(failedMessage != null && !failedMessage.isEmpty());
    }

    @Test
    public void sendsNothingWithoutNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow reports no active network, and the test expects dispatch to return
        // false without posting anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tracker.setToken(TOKEN);
        tracker.send(new AppStart());

        assertFalse(dispatchOnce());
        assertTrue(server.containers.isEmpty());
        // The unsent container stays cached with its one event intact.
        assertEquals(1, tracker.getCache().getContainers(0, 10).get(0).toJson().getJSONArray("events").length());
    }
}
