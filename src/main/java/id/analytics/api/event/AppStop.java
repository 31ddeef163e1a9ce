package id.analytics.api.event;

import id.analytics.internal.Logger;

/**
 * Describes the stop of the application.
 */
public class AppStop extends Event<AppStop> {

    private static final String TYPE = "app-stop";

    /**
     * Constructor.
     */
    public AppStop() {
        Logger.parameters();

        // Only the type is set here. The id and time come from the Event constructor.
        put(FIELD_TYPE, TYPE);
    }
}
