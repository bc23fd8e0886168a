package startup;

import ble.plugin.R;

public final class StartupStrings {
    /**
     * The string resource whose value marks a meta-data entry of InitializationProvider as an
     * Initializer class name.
     */
    public static final int METADATA_KEY = R.string.androidx_startup;

    private StartupStrings() {
    }
}
