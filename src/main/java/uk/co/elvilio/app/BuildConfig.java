package uk.co.elvilio.app;

/**
 * Build-time constants, including the {@code DEBUG} flag.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
        public static final boolean FIREBASE = false;

    public static final String APPLICATION_ID = "uk.co.elvilio.app";
    public static final String BUILD_TYPE = "debug";
    /** The user-facing version. */
    public static final String VERSION_NAME = "0.9.6";
    /** Build number. */
    public static final int VERSION_CODE = 15;
    /** Git commit hash (short). */
    public static final String COMMIT = "6ba0e0d";
    /** UTC build stamp. */
    public static final String BUILT = "2026-12-05T00:35Z";
}
