package id.analytics.api.event;

import id.analytics.internal.Logger;

/**
 * Describes user's action.
 */
@SuppressWarnings("unused")
public final class Action extends Event<Action> {

    static final String FIELD_ACTION = "action";
    static final String FIELD_LABEL = "label";
    static final String FIELD_VALUE = "value";

    /**
     * Type tag stored under "type", marking the event as an action.
     */
    private static final String TYPE = "ac";

    /**
     * Constructor.
     *
     * @param action   event action.
     * @param referrer event referrer.
     */
    public Action(String action, String referrer) {
        Logger.parameters(action, referrer);

        put(FIELD_TYPE, TYPE);
        put(FIELD_ACTION, action);
        put(FIELD_REFERRER, referrer);
    }

    /**
     * An optional label for event.
     *
     * @param label label for event.
     * @return current instance of event.
     */
    public Action setLabel(String label) {
        Logger.parameters(label);

        // put returns the raw Event, so the cast restores Action for chaining. A null label
        // removes the field.
        return (Action) put(FIELD_LABEL, label);
    }

    /**
     * An optional value for event.
     *
     * @param value value for event.
     * @return current instance of event.
     */
    public Action setValue(int value) {
        Logger.parameters(value);

        return (Action) put(FIELD_VALUE, value);
    }
}
