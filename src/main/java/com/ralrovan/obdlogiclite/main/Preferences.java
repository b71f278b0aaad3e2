/*
 * Holds the shared constants: string keys for the stored preferences and the saved instance state,
 * a charset name, numeric type codes, and a table of module names.
 */
package com.ralrovan.obdlogiclite.main;

import com.ralrovan.obdlogiclite.R;

import java.util.HashMap;

public class Preferences {
    static final public String SHOW_WELCOME_SCREEN = "showWelcomeScreen";
    static final public String IS_SHORTCUT_INSTALLED = "isShortcutInstalled";
    /**
     * The values stored under this key are the same 1 and 2 that ServiceReceiver tests in its
     * connectionType extra.
     */
    static final public String CONNECTION_TYPE = "connectionType"; // 1 - Wi-Fi, 2 - Bluetooth
    static final public String SPEED_UNIT = "speedUnit";
    static final public String TEMPERATURE_UNIT = "temperatureUnit";
    static final public String DEBUG_MODE = "debugMode";
    static final public String IS_CHANGING_CONFIGURATION = "isChangingConfigurations";
    static public final String UTF8 = "utf-8";
    static final public int TYPE_UNCAUGHT_EXCEPTION = 1;
    static final public int TYPE_CAUGHT_EXCEPTION = 2;
    static final public int TYPE_OBD_RESPONSE = 3;
    /**
     * Maps a three-hex-digit response header to the string resource naming its module; any header
     * not listed gives null. It is filled by an instance initializer in an anonymous subclass.
     */
    static final public HashMap<String, Integer> units = new HashMap<String, Integer>() {{
        put("7E8", R.string.ecuPcm);
        put("7E9", R.string.ecuTcm);
        put("7EA", R.string.ecuBrakeModule);
        put("7EB", R.string.ecuAhcm);
        put("7EC", R.string.ecuTccm);
        put("7ED", R.string.ecuAfcm);
        put("7EE", R.string.ecuSpcm);
    }};
}
