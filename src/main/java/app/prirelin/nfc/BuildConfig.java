package app.prirelin.nfc;

public final class BuildConfig {
    public BuildConfig() {
    }

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "app.prirelin.nfc";
    public static final String BUILD_TYPE = "release";
    public static final String DROP_TOKEN = "";
}
