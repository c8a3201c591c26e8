package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Build-time configuration of the app, kept as meta-data of the manifest's application.
 */
public abstract class AppConfig {

    /**
     * Never returns null: with no meta-data, or when the package info can't be found, callers get
     * an empty Bundle and read defaults.
     */
    static Bundle metaData(Context context) {
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return bundle == null ? new Bundle() : bundle;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppConfig", "no application info", e);
            return new Bundle();
        }
    }

    /**
     * Any meta-data type comes back through toString, so an integer 5 gives "5"; a missing key
     * gives null.
     */
    public static String get(Context context, String key) {
        Object v = metaData(context).get(key);
        return v == null ? null : v.toString();
    }

    /**
     * Entry name of the resource that the meta-data key points at, e.g. "intro_img".
     */
    public static String getResourceName(Context context, String key) {
        // getInt gives 0 for a missing or non-integer key, and 0 is never a valid resource id, so
        // both cases give null.
        int id = metaData(context).getInt(key);
        return id == 0 ? null : context.getResources().getResourceEntryName(id);
    }
}
