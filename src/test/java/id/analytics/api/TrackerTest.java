/*
 * Checks the Tracker's public behaviour under Robolectric, with a new Tracker for client
 * "client-1" built before each test and released after it. The tests cover the container stored at
 * construction and how events fill containers up to CONTAINER_CAPACITY. They also cover how user
 * id and location changes open new containers, and what release tears down. Stored containers are
 * read back through the Tracker's cache. The private dispatcher is reached by reflection through
 * dispatcherOf, which DispatcherTest also uses.
 */
package id.analytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import id.analytics.api.event.Action;
import id.analytics.api.event.AppStart;
import id.analytics.api.event.AppStop;
import id.analytics.api.event.ScreenView;
import id.analytics.internal.Cache;
import id.analytics.internal.Container;
import id.analytics.internal.Dispatcher;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private Tracker tracker;

    @Before
    public void setUp() {
        tracker = new Tracker(RuntimeEnvironment.getApplication(), "client-1");
    }

    @After
    public void tearDown() {
        // This runs after every test, including the one that already called release, so that test
        // only passes if a second release does not throw.
        tracker.release();
    }

    /**
     * Reads the private field named "dispatcher" by name; it is package-private and static so
     * DispatcherTest in the same package can share it, and renaming that field makes both classes
     * fail with NoSuchFieldException.
     */
    static Dispatcher dispatcherOf(Tracker tracker) throws ReflectiveOperationException {
        Field field = Tracker.class.getDeclaredField("dispatcher");
        field.setAccessible(true);
        return (Dispatcher) field.get(tracker);
    }

    /**
     * Calls getContainers with 0 and 10; no test here expects more than three containers back.
     */
    private List<Container> containers() {
        return tracker.getCache().getContainers(0, 10);
    }

    @Test
    public void startStoresTheFirstContainer() throws Exception {
        List<Container> containers = containers();

        assertEquals(1, containers.size());
        assertEquals(tracker.container.getId(), containers.get(0).getId());
        JSONObject json = containers.get(0).toJson();
        assertEquals("client-1", json.getString("oauthClientId"));
        // The device id is "android_" followed by the UDID that getDeviceUDID computes for the
        // same application.
        assertEquals("android_" + Tracker.getDeviceUDID(RuntimeEnvironment.getApplication()), json.getString("deviceId"));
        assertFalse(json.getString("sessionId").isEmpty());
        assertEquals("Android", json.getJSONObject("device").getJSONObject("os").getString("family"));
        assertTrue(json.getJSONObject("device").has("ua"));
        assertTrue(json.getJSONObject("device").has("model"));
        // The dispatcher thread is expected to be running right after construction, with no
        // explicit start call in the test.
        assertTrue(dispatcherOf(tracker).isAlive());
    }

    @Test
    public void sendStoresEventsUnderTheCurrentContainer() throws Exception {
        assertTrue(tracker.send(new AppStart()));
        assertTrue(tracker.send(new ScreenView("main").addTiming("load")));
        assertTrue(tracker.send(new Action("tap", "main").setLabel("ok").setValue(1)));
        assertTrue(tracker.send(new AppStop().addError("boom", "IOException").setReferrer("main")));
        // A null event is refused with false and adds nothing, which the count of four below
        // confirms.
        assertFalse(tracker.send(null));

        JSONArray events = containers().get(0).toJson().getJSONArray("events");
        assertEquals(4, events.length());
        assertEquals("app-start", events.getJSONObject(0).getString("type"));
        assertEquals("sv", events.getJSONObject(1).getString("type"));
        assertEquals("ac", events.getJSONObject(2).getString("type"));
        assertEquals("app-stop", events.getJSONObject(3).getString("type"));

        // Starting at 4 tops up the four events already sent so the first container holds exactly
        // CONTAINER_CAPACITY; with a capacity of 10, six more AppStart events are sent and there
        // is still one container.
        for (int i = 4; i < Tracker.CONTAINER_CAPACITY; i++) {
            tracker.send(new AppStart());
        }
        assertEquals(1, containers().size());

        // One event past capacity opens a second container holding only this event, and that
        // container becomes tracker.container.
        tracker.send(new ScreenView("next"));
        List<Container> containers = containers();
        assertEquals(2, containers.size());
        assertEquals(Tracker.CONTAINER_CAPACITY, containers.get(0).toJson().getJSONArray("events").length());
        assertEquals(1, containers.get(1).toJson().getJSONArray("events").length());
        assertEquals(tracker.container.getId(), containers.get(1).getId());
    }

    @Test
    public void userIdAndLocationStartNewContainers() throws Exception {
        // Setting a user id starts a new container that carries it, next to the one created at
        // start.
        tracker.setUserId("user-1");
        assertEquals(2, containers().size());
        assertEquals("user-1", containers().get(1).toJson().getString("userId"));

        // Setting the same user id again opens no further container.
        tracker.setUserId("user-1");
        assertEquals(2, containers().size());

        Location location = new Location("gps");
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        location.setAltitude(150);
        location.setAccuracy(5);
        // A location starts a third container that keeps the earlier user id; the single accuracy
        // of 5 is expected in both horAcc and verAcc.
        tracker.setLocation(location);

        List<Container> containers = containers();
        assertEquals(3, containers.size());
        JSONObject json = containers.get(2).toJson();
        assertEquals("user-1", json.getString("userId"));
        JSONObject place = json.getJSONObject("location");
        assertEquals(55.75, place.getDouble("lat"), 1e-9);
        assertEquals(37.61, place.getDouble("lon"), 1e-9);
        assertEquals(150, place.getDouble("alt"), 1e-9);
        assertEquals(5, place.getDouble("horAcc"), 1e-9);
        assertEquals(5, place.getDouble("verAcc"), 1e-9);
    }

    @Test
    public void releaseStopsTheDispatcherAndClosesTheCache() throws Exception {
        Dispatcher dispatcher = dispatcherOf(tracker);
        Cache cache = tracker.getCache();

        tracker.release();

        // Waits up to 5000 ms for the dispatcher thread to end before checking that it is no
        // longer alive.
        dispatcher.join(5000);
        assertFalse(dispatcher.isAlive());
        // getCache returns null after release, which is why the cache reference was taken
        // beforehand.
        assertNull(tracker.getCache());
        assertThrows(NullPointerException.class, cache::size); // a closed cache has no database
    }
}
