/*
 * Holds fixed values that are compile-time constants and never change at run time.
 */
package net.valviria.app;

// Build-variant constants.
final class BuildFlags {
    /**
     * Same text as the package name and the prefix of the alarm action strings.
     */
    static final String APP_ID = "net.valviria.app";

    static final String STORE = "web";

    static final boolean WEBVIEW_DEBUG = false;
}
