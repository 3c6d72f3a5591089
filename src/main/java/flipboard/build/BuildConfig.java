package flipboard.build;

/**
 * The build's constants (what the Android build tools would generate): a release build of the
 * app, with no debug tooling.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "flipboard.app";
    public static final String BUILD_TYPE = "release";
    /** Whether the Stetho debug bridge is built in. */
    public static final boolean STETHO = false;

    private BuildConfig() {
    }
}
