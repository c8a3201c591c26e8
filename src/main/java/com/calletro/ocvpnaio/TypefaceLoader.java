/*
 * Loads the font asset on the first call, keeps it in a static field, and returns that same
 * Typeface on later calls.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's font, from assets/fonts/Ubuntu-Regular.ttf.
 */
public abstract class TypefaceLoader {
    private static Typeface typeface;

    public static Typeface load(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Ubuntu-Regular.ttf");
        }
        return typeface;
    }
}
