package calsatra.ipphone.sipua;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
