package app.myinventory;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.myinventory";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "7.0";
    public static final String UPDATE_BASE_URL = "";
    public static final String UPDATE_HTTP_HOST = "";
}
