package com.alralix;

/**
 * The build configurations.
 */
public final class BuildConfig {
    /**
     * Enables or disables debug mode.
     * <p/>
     * Default: false.
     */
    public static final boolean DEBUG = false;
}
