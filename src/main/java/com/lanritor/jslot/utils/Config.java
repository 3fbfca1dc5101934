/*
 * Holds compile-time constants for the default affiliate, app token, debug flag, environment name
 * and log tag.
 */
package com.lanritor.jslot.utils;

public final class Config {

    public static final String DEFAULT_AFFILIATE = "adsgle";

    public static final String APP_TOKEN = "YOUR_APP_TOKEN";

    public static final boolean IS_DEBUG_MODE = false;

    public static final String ENVIRONMENT = "production";

    public static final String DEBUG_TAG = "DEEPLINK_TEST";

}
