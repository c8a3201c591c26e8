package com.calletro.ocvpnaio;

import android.content.Context;

/**
 * Run-time settings of the app (server addresses, switches), kept as manifest meta-data.
 */
public abstract class AppSettings {

    /**
     * Reads the same manifest meta-data as AppConfig.get; null when the key is absent.
     */
    public static String getSetting(Context context, String key) {
        return AppConfig.get(context, key);
    }
}
