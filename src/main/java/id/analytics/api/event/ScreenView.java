package id.analytics.api.event;

import id.analytics.internal.Logger;

/**
 * Describes a view of some application screen.
 */
@SuppressWarnings("unused")
public final class ScreenView extends Event<ScreenView> {

    static final String FIELD_SCREEN_ID = "screenId";

    /**
     * Type tag stored under "type". A null screen id leaves "screenId" out of the JSON.
     */
    private static final String TYPE = "sv";

    /**
     * Constructor.
     *
     * @param screen view identifier.
     */
    public ScreenView(String screen) {
        Logger.parameters(screen);

        put(FIELD_TYPE, TYPE);
        put(FIELD_SCREEN_ID, screen);
    }
}
