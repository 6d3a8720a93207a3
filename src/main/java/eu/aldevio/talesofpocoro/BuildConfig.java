package eu.aldevio.talesofpocoro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
