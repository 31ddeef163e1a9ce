package id.analytics.api.event;

import id.analytics.internal.Logger;

/**
 * Describes the start of the application.
 */
@SuppressWarnings("unused")
public final class AppStart extends Event<AppStart> {

    private static final String TYPE = "app-start";

    /**
     * Constructor.
     */
    public AppStart() {
        Logger.parameters();

        // Only the type is set here. The id and time come from the Event constructor.
        put(FIELD_TYPE, TYPE);
    }
}
