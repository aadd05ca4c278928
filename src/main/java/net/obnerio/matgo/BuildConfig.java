package net.obnerio.matgo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
