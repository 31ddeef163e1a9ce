package id.analytics.api.event;

import android.text.TextUtils;

import id.analytics.internal.Logger;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an action/state of some device on a timeline.
 */
@SuppressWarnings("unused")
public class Event<T extends Event<?>> {

    private static final String FIELD_ID = "id";
    private static final String FIELD_TIME = "time";

    protected static final String FIELD_TYPE = "type";
    static final String FIELD_ERRORS = "errors";
    static final String FIELD_TIMINGS = "timings";
    static final String FIELD_REFERRER = "referrer";

    /**
     * Creation time in ms, and the base that timings measure from. A timing added 250 ms after
     * creation records 250.
     */
    private final long time = System.currentTimeMillis();
    /**
     * This stays -1 until Cache.add inserts the event, and it is also -1 when the insert fails.
     */
    private long rowId = -1L;
    /**
     * This stays -1 until Tracker.send assigns the open container.
     */
    private long containerId = -1L;
    private final JSONObject json;

    static class Timing {

        static final String FIELD_TOPIC = "topic";
        static final String FIELD_NAME = "name";
        static final String FIELD_TIME = "time";

        final String topic;
        final String name;
        final long time;

        private Timing(long eventTime, String topic, String name) {
            Logger.parameters(eventTime, topic, name);

            this.topic = topic;
            this.name = name;
            // Elapsed ms since the event's base time, not an absolute timestamp.
            this.time = System.currentTimeMillis() - eventTime;
        }

        JSONObject toJson() {
            Logger.parameters();

            JSONObject json = new JSONObject();

            try {
                json.put(FIELD_TOPIC, topic);
                json.put(FIELD_TIME, time);

                // The name is optional and is left out of the JSON when null or empty.
                if (!TextUtils.isEmpty(name)) {
                    json.put(FIELD_NAME, name);
                }
            } catch (JSONException e) {
                Logger.e(e);
            }

            return json;
        }
    }

    static class Error {

        static final String FIELD_TYPE = "type";
        static final String FIELD_MSG = "msg";
        static final String FIELD_TRACE = "trace";

        final String msg;
        final String type;
        final String trace;

        private Error(String msg, String type, String trace) {
            Logger.parameters(msg, type, trace);

            this.msg = msg;
            this.type = type;
            this.trace = trace;
        }

        private JSONObject toJson() {
            Logger.parameters();

            JSONObject json = new JSONObject();

            try {
                json.put(FIELD_MSG, msg);
                json.put(FIELD_TYPE, type);

                // The trace is optional and is left out when null or empty.
                if (!TextUtils.isEmpty(trace)) {
                    json.put(FIELD_TRACE, trace);
                }
            } catch (JSONException e) {
                Logger.e(e);
            }

            return json;
        }
    }

    /**
     * Constructor.
     *
     * @param json event data in JSON.
     */
    public Event(JSONObject json) {
        // Wraps the stored JSON as is, so its "id" and "time" keep their stored values. The time
        // field, however, is the moment of loading, and later timings measure from that moment.
        Logger.parameters(json);

        this.json = json;
    }

    /**
     * Constructor.
     */
    protected Event() {
        Logger.parameters();

        json = new JSONObject();

        try {
            // This random UUID is the event's JSON id and is separate from the database row id.
            json.put(FIELD_ID, UUID.randomUUID().toString());
            json.put(FIELD_TIME, this.time);
        } catch (JSONException e) {
            Logger.e(e);
        }
    }

    /**
     * Sets event's id (row id).
     *
     * @param id event row id to set.
     * @return current instance of Event.
     */
    public Event setId(long id) {
        Logger.parameters(id);

        rowId = id;
        return this;
    }

    /**
     * Gets event's id (row id).
     *
     * @return event's id.
     */
    public long getId() {
        Logger.parameters();

        return rowId;
    }

    /**
     * Sets container's id (row id).
     *
     * @param containerId container id.
     * @return current instance of Event.
     */
    public Event setContainerId(long containerId) {
        Logger.parameters(containerId);

        this.containerId = containerId;
        return this;
    }

    /**
     * Gets container's id (row id).
     *
     * @return container's id.
     */
    public long getContainerId() {
        Logger.parameters();

        return containerId;
    }

    /**
     * Adds an integer field to event.
     *
     * @param field field name.
     * @param value field value.
     * @return current instance of Event.
     */
    protected Event put(String field, int value) {
        Logger.parameters(field, value);

        try {
            json.put(field, value);
        } catch (JSONException e) {
            Logger.e(e);
        }

        return this;
    }

    /**
     * Adds a double field to event.
     *
     * @param field field name.
     * @param value field value.
     * @return current instance of Event.
     */
    protected Event put(String field, double value) {
        Logger.parameters(field, value);

        try {
            json.put(field, value);
        } catch (JSONException e) {
            Logger.e(e);
        }

        return this;
    }

    /**
     * Adds a boolean field to event.
     *
     * @param field field name.
     * @param value field value.
     * @return current instance of Event.
     */
    protected Event put(String field, boolean value) {
        Logger.parameters(field, value);

        try {
            json.put(field, value);
        } catch (JSONException e) {
            Logger.e(e);
        }

        return this;
    }

    /**
     * Adds an object field to event.
     *
     * @param field field name.
     * @param value field value.
     * @return current instance of Event.
     */
    protected Event put(String field, Object value) {
        // With a null value, JSONObject.put removes the field instead of storing null.
        Logger.parameters(field, value);

        try {
            json.put(field, value);
        } catch (JSONException e) {
            Logger.e(e);
        }

        return this;
    }

    /**
     * Adds timing for event. Time is calculated from start of the event.
     *
     * @param topic topic which describes the timing metric.
     * @return current instance of Event.
     */
    public T addTiming(String topic) {
        Logger.parameters(topic);

        return addTiming(topic, null);
    }

    /**
     * Adds timing for event. Time is calculated from start of the event.
     *
     * @param topic topic which describes the timing metric.
     * @param name  timing metric variable name.
     * @return current instance of Event.
     */
    public T addTiming(String topic, String name) {
        Logger.parameters(topic, name);

        // A null or empty topic is ignored, and the same instance is still returned.
        if (!TextUtils.isEmpty(topic)) {
            Timing timing = new Timing(this.time, topic, name);

            try {
                // The new timing is appended to any existing array, so repeated calls accumulate
                // entries in call order.
                JSONArray timingsJson = json.optJSONArray(FIELD_TIMINGS);
                if (timingsJson == null) {
                    timingsJson = new JSONArray();
                }
                timingsJson.put(timing.toJson());
                json.put(FIELD_TIMINGS, timingsJson);
            } catch (JSONException e) {
                Logger.e(e);
            }
        }

        //noinspection unchecked
        return (T) this;
    }

    /**
     * Adds errors for event.
     *
     * @param msg  error message.
     * @param type error type(exception name).
     * @return current instance of Event.
     */
    public T addError(String msg, String type) {
        Logger.parameters(msg, type);

        return addError(msg, type, null);
    }

    /**
     * Adds errors for event.
     *
     * @param msg   error message.
     * @param type  error type(exception name).
     * @param trace error stack trace.
     * @return current instance of Event.
     */
    public T addError(String msg, String type, String trace) {
        Logger.parameters(msg, type, trace);

        // Both msg and type are required; otherwise nothing is recorded.
        if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(type)) {
            try {
                Error error = new Error(msg, type, trace);
                JSONArray errorJson = json.optJSONArray(FIELD_ERRORS);
                if (errorJson == null) {
                    errorJson = new JSONArray();
                }
                errorJson.put(error.toJson());
                json.put(FIELD_ERRORS, errorJson);
            } catch (JSONException e) {
                Logger.e(e);
            }
        }

        //noinspection unchecked
        return (T) this;
    }

    /**
     * Sets an optional referrer for event.
     *
     * @param referrer event referrer.
     * @return current instance of Event.
     */
    public T setReferrer(String referrer) {
        //noinspection unchecked
        return (T) put(FIELD_REFERRER, referrer);
    }

    /**
     * Produces JSON object that describes current event.
     *
     * @return JSON object.
     */
    public JSONObject toJson() {
        Logger.parameters();

        // Returns the event's own JSON object, so changes made by a caller alter the event.
        return json;
    }
}
