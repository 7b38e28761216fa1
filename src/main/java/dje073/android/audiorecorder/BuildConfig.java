package dje073.android.audiorecorder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
