/*
 * Builds the JSON payload for one batch of analytics events: a header with a random id, client,
 * device, session and user ids, a device description and an optional location, plus an events
 * array. The public constructor builds a fresh header from the running app and device. The
 * package-private constructor wraps a header and event list that Cache reads back from its tables.
 * toJson writes the current event list into the header object under "events" on every call, so the
 * held JSON is changed in place. Cache sets the row id after inserting the container.
 */
package id.analytics.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import id.analytics.api.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container stores group of events.
 */
public final class Container {

    static final String FIELD_OAUTH_CLIENT_ID = "oauthClientId";
    static final String FIELD_DEVICE_ID = "deviceId";
    static final String FIELD_SESSION_ID = "sessionId";
    static final String FIELD_LOCATION = "location";
    static final String FIELD_USER_ID = "userId";

    private static final String FIELD_EVENTS = "events";
    private static final String FIELD_DEVICE = "device";
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_FAMILY = "family";
    private static final String FIELD_PATCH = "patch";
    private static final String FIELD_MINOR = "minor";
    private static final String FIELD_MAJOR = "major";
    private static final String FIELD_OS = "os";
    private static final String FIELD_UA = "ua";
    private static final String FIELD_LON = "lon";
    private static final String FIELD_LAT = "lat";
    private static final String FIELD_VER_ACC = "verAcc";
    private static final String FIELD_HOR_ACC = "horAcc";
    private static final String FIELD_ALT = "alt";
    private static final String FIELD_ID = "id";

    private static final String ANDROID = "Android";
    private static final String IDSDK = "iDSDK";

    /**
     * Stays -1 until Cache stores the container; Cache.add reports failure when the insert returns
     * -1, and Tracker compares these ids to tell containers apart.
     */
    private long rowId = -1L;
    private final JSONObject json;
    /**
     * The device constructor starts with an empty list, while containers rebuilt by
     * Cache.getContainers receive the events loaded for their row id.
     */
    private final List<Event> events;

    /**
     * Constructor.
     *
     * @param json   container json.
     * @param events container events.
     */
    Container(JSONObject json, List<Event> events) {
        this.json = json;
        this.events = events;
    }

    /**
     * Constructor.
     *
     * @param context       application context.
     * @param sessionId     user session id.
     * @param deviceId      device id.
     * @param oauthClientId developer client id.
     * @param userId        current user id.
     * @param location      current user location.
     */
    public Container(Context context, String sessionId, String deviceId,
                     String oauthClientId, String userId, Location location) {
        this.json = new JSONObject();

        try {
            this.json.put(FIELD_ID, UUID.randomUUID().toString());
            this.json.put(FIELD_OAUTH_CLIENT_ID, oauthClientId);
            // String concatenation turns a null device id into "android_null"; an id "abc" becomes
            // "android_abc".
            this.json.put(FIELD_DEVICE_ID, "android_" + deviceId);
            this.json.put(FIELD_SESSION_ID, sessionId);
            // JSONObject.put with a null value removes the key, so a null userId leaves no userId
            // field in the header.
            this.json.put(FIELD_USER_ID, userId);
            this.json.put(FIELD_DEVICE, getDevice(context));

            // Location is optional; without it the header has no location key at all.
            if (location != null) {
                this.json.put(FIELD_LOCATION, getLocation(location));
            }
        } catch (JSONException e) {
            // A JSONException leaves only the fields put before the failing one, and the events
            // list is still created below.
            Logger.e(e);
        }

        this.events = new ArrayList<>();
    }

    /**
     * Produces JSON object that describes current container.
     *
     * @return JSON object.
     */
    public JSONObject toJson() {
        try {
            JSONArray jsonArray = new JSONArray();

            for (Event event : events) {
                jsonArray.put(event.toJson());
            }

            // put returns the same header object, so each call adds or overwrites "events" in the
            // stored JSON and returns it. Cache.add treats the null returned after a JSONException
            // as a failure to store.
            return json.put(FIELD_EVENTS, jsonArray);
        } catch (JSONException e) {
            Logger.e(e);
        }

        return null;
    }

    /**
     * Sets container's id (row id).
     *
     * @param id container row id to set.
     * @return current instance of Container.
     */
    Container setId(long id) {
        rowId = id;
        return this;
    }

    /**
     * Gets container's id (row id).
     *
     * @return container's id.
     */
    public long getId() {
        return rowId;
    }

    /**
     * Indicates whether container has no events.
     *
     * @return true if empty.
     */
    public boolean isEmpty() {
        // Reflects only the in-memory list, not the rows in the events table.
        return events.isEmpty();
    }

    /**
     * Describes current user location.
     *
     * @param location user location.
     * @return location JSON object.
     */
    static JSONObject getLocation(Location location) {
        // Latitude and longitude are always written; altitude and accuracy are added only when the
        // Location reports them.
        JSONObject json = new JSONObject();

        try {
            json.put(FIELD_LAT, location.getLatitude());
            json.put(FIELD_LON, location.getLongitude());

            if (location.hasAltitude()) {
                json.put(FIELD_ALT, location.getAltitude());
            }

            if (location.hasAccuracy()) {
                // Location has a single accuracy figure, which fills both horAcc and verAcc.
                json.put(FIELD_HOR_ACC, location.getAccuracy());
                json.put(FIELD_VER_ACC, location.getAccuracy());
            }
        } catch (JSONException e) {
            Logger.e(e);
        }

        return json;
    }

    /**
     * Returns inserted events.
     *
     * @return events.
     */
    List<Event> getEvents() {
        // Returns the live list, so changes made by the caller show up in later toJson output.
        return events;
    }

    /**
     * Describes current operating system of the device.
     *
     * @param systemVersion current operating system signature.
     * @return operating system JSON object.
     */
    static JSONObject getOs(String systemVersion) {
        JSONObject os = new JSONObject();

        // Splits the release string on dots and keeps each part as a string. For example, "4.4.2"
        // gives major "4", minor "4" and patch "2", and "10" gives only major "10". Parts after
        // the third are ignored, and an empty string yields only the family.
        Scanner scanner = new Scanner(systemVersion);
        scanner.useDelimiter("\\.");

        try {
            if (scanner.hasNext()) {
                os.put(FIELD_MAJOR, scanner.next());
            }

            if (scanner.hasNext()) {
                os.put(FIELD_MINOR, scanner.next());
            }

            if (scanner.hasNext()) {
                os.put(FIELD_PATCH, scanner.next());
            }

            os.put(FIELD_FAMILY, ANDROID);
        } catch (JSONException e) {
            Logger.e(e);
        }

        return os;
    }

    /**
     * Describes user agent application.
     *
     * @param userAgentVersion   user agent version.
     * @param userAgentSignature user agent signature.
     * @return user agent JSON object.
     */
    static JSONObject getUa(String userAgentVersion, String userAgentSignature) {
        JSONObject ua = new JSONObject();

        try {
            if (!TextUtils.isEmpty(userAgentVersion)) {
                Scanner scanner = new Scanner(userAgentVersion);
                scanner.useDelimiter("\\.");

                // The non-empty check above ensures the version has text to split. When the
                // version is null or empty, the object holds only the family.
                ua.put(FIELD_MAJOR, scanner.next());

                if (scanner.hasNext()) {
                    ua.put(FIELD_MINOR, scanner.next());
                }

                if (scanner.hasNext()) {
                    ua.put(FIELD_PATCH, scanner.next());
                }
            }

            // Family is the application name or the "iDSDK" fallback chosen in getDevice.
            ua.put(FIELD_FAMILY, userAgentSignature);
        } catch (JSONException e) {
            Logger.e(e);
        }

        return ua;
    }

    /**
     * Describes device object.
     *
     * @param context application context.
     * @return device JSON.
     */
    private static JSONObject getDevice(Context context) {
        JSONObject device = new JSONObject();
        JSONObject model = new JSONObject();

        try {
            model.put(FIELD_FAMILY, Build.MANUFACTURER);
        } catch (JSONException e) {
            Logger.e(e);
        }

        String versionName = null;
        // These defaults hold when the package manager, package info or application name is
        // unavailable.
        String applicationName = IDSDK;

        PackageManager packageManager = context.getPackageManager();

        if (packageManager != null) {
            PackageInfo packageInfo = null;

            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged. versionName then stays null, so the ua object
                // carries just the family.
                Logger.e(e);
            }

            if (packageInfo != null) {
                versionName = packageInfo.versionName;

                if (packageInfo.applicationInfo != null
                        && !TextUtils.isEmpty(packageInfo.applicationInfo.name)) {
                    // The default name is replaced only when applicationInfo.name is non-empty.
                    applicationName = packageInfo.applicationInfo.name;
                }
            }
        }

        try {
            device.put(FIELD_UA, getUa(versionName, applicationName));
            // The OS object is built from Build.VERSION.RELEASE, and the model holds only the
            // manufacturer.
            device.put(FIELD_OS, getOs(Build.VERSION.RELEASE));
            device.put(FIELD_MODEL, model);
        } catch (JSONException e) {
            Logger.e(e);
        }

        return device;
    }

}
