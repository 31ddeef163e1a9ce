/*
 * Checks the static helpers that turn a dotted version string into the JSON used in a container's
 * device section. getOs sets the family to "Android", and getUa uses the family it is given.
 */
package id.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainerTest {

    @Test
    public void osVersionIsSplitIntoParts() throws Exception {
        // "14.1.2" splits into major "14", minor "1" and patch "2" as strings; "15" below gives
        // only a major, so keys are written just for the parts present.
        JSONObject full = Container.getOs("14.1.2");
        assertEquals("14", full.getString("major"));
        assertEquals("1", full.getString("minor"));
        assertEquals("2", full.getString("patch"));
        assertEquals("Android", full.getString("family"));

        JSONObject major = Container.getOs("15");
        assertEquals("15", major.getString("major"));
        assertFalse(major.has("minor"));
        assertFalse(major.has("patch"));
    }

    @Test
    public void uaVersionIsOptional() throws Exception {
        JSONObject ua = Container.getUa("2.3", "Shop");
        assertEquals("2", ua.getString("major"));
        assertEquals("3", ua.getString("minor"));
        assertFalse(ua.has("patch"));
        assertEquals("Shop", ua.getString("family"));

        // A null version writes no version keys, only the family.
        JSONObject unnamed = Container.getUa(null, "iDSDK");
        assertFalse(unnamed.has("major"));
        assertEquals("iDSDK", unnamed.getString("family"));
    }
}
