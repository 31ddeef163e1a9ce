/*
 * Checks the JSON each event type writes, including its short type code, the screen and action
 * fields, and the id and time every event carries. It also checks how timings and errors build up
 * on one event through chained add calls, and that entries with empty or missing parts are
 * skipped. Events are built directly, without a Tracker.
 */
package id.analytics.api.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    @Test
    public void eventsDescribeThemselvesInJson() throws Exception {
        JSONObject start = new AppStart().toJson();
        assertEquals("app-start", start.getString("type"));
        assertTrue(start.has("id"));
        assertTrue(start.has("time"));
        assertEquals("app-stop", new AppStop().toJson().getString("type"));

        JSONObject screen = new ScreenView("main").setReferrer("splash").toJson();
        assertEquals("sv", screen.getString("type"));
        assertEquals("main", screen.getString("screenId"));
        assertEquals("splash", screen.getString("referrer"));

        // The second Action argument is written as "referrer", not as a screen id.
        JSONObject action = new Action("tap", "main").setLabel("ok").setValue(7).toJson();
        assertEquals("ac", action.getString("type"));
        assertEquals("tap", action.getString("action"));
        assertEquals("main", action.getString("referrer"));
        assertEquals("ok", action.getString("label"));
        assertEquals(7, action.getInt("value"));
    }

    @Test
    public void timingsAndErrorsAccumulate() throws Exception {
        // The empty addTiming adds nothing, leaving two timings. One argument sets only "topic",
        // two add "name", and errors get "trace" only from the three-argument addError.
        JSONObject json = new ScreenView("main")
                .addTiming("load")
                .addTiming("render", "list")
                .addTiming("")
                .addError("boom", "IOException")
                .addError("bad", "IllegalStateException", "at Main")
                .toJson();

        JSONArray timings = json.getJSONArray("timings");
        assertEquals(2, timings.length());
        assertEquals("load", timings.getJSONObject(0).getString("topic"));
        assertFalse(timings.getJSONObject(0).has("name"));
        // The timing's time is a measured value, so only non-negativity is checked.
        assertTrue(timings.getJSONObject(0).getLong("time") >= 0);
        assertEquals("list", timings.getJSONObject(1).getString("name"));

        JSONArray errors = json.getJSONArray("errors");
        assertEquals(2, errors.length());
        assertEquals("boom", errors.getJSONObject(0).getString("msg"));
        assertEquals("IOException", errors.getJSONObject(0).getString("type"));
        assertFalse(errors.getJSONObject(0).has("trace"));
        assertEquals("at Main", errors.getJSONObject(1).getString("trace"));
    }

    @Test
    public void errorWithoutMessageOrTypeIsNotAdded() {
        // An empty message or a null type drops the error, and with none left the "errors" key is
        // absent rather than an empty array.
        JSONObject json = new AppStart().addError("", "IOException").addError("boom", null).toJson();

        assertFalse(json.has("errors"));
    }
}
