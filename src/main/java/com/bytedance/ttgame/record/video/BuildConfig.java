package com.bytedance.ttgame.record.video;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.record.video";
    public static final String BUILD_TYPE = "release";
    public static final String COMMIT_INFO = "HEAD" + "-" + "35a7c16" + (true ? "-dirty" : "");
    public static final int VERSION_CODE = 1030253;
    public static final String VERSION_NAME = "1.3.2-rc.3";
}
