/*
 * Moves text between the app's bundled assets and its private files directory. An asset can be
 * read as a string or copied to a file of the same name there, and a string can be written to such
 * a file. Each method logs an IOException and returns null instead of throwing; successful writes
 * return the file's absolute path.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class ConfigFiles {
    static public String readAssetToString(Context context, String fileName) {
        try {
            InputStream in = context.getAssets().open(fileName);
            // IOUtils.toString without a charset decodes with the platform default charset, which
            // is UTF-8 on Android.
            return IOUtils.toString(in);
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed readAssetToString", e);
            return null;
        }
    }

    static public String writeStringToFile(String str, Context context, String fileName) {
        File file = new File(getFilesDirPath(context), fileName);
        try {
            // Overwrites any existing file and encodes with the default charset.
            FileUtils.writeStringToFile(file, str);
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed copyStringToAsset", e);
            return null;
        }
        return file.getAbsolutePath();
    }

    static public String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    static public String copyAssetToFile(Context context, String fileName) {
        try {
            InputStream in = context.getAssets().open(fileName);
            File file = new File(getFilesDirPath(context), fileName);
            // Replaces any existing file of the same name in the files directory.
            FileUtils.copyInputStreamToFile(in, file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed copyAssetTo", e);
        }
        return null;
    }
}
