/*
 * Static helpers around one shared Gson instance and one JsonParser, used to parse, convert and
 * clone the app's model objects.
 */
package com.calletro.ocvpnaio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonUtils {
    /**
     * The date pattern only affects java.util.Date fields; other types use Gson's defaults.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z").create();
    private static final JsonParser parser = new JsonParser();

    public static String[] toNameValueArray(Object o) {
        return new String[]{o.getClass().getSimpleName(), toJson(o)};
    }

    public static <T> T fromJson(JsonElement json, Class<? extends T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Class<? extends T> type) {
        return gson.fromJson(json, type);
    }

    public static JsonElement parse(String json) {
        return parser.parse(json);
    }

    public static String toJson(JsonElement obj) {
        return gson.toJson(obj);
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static JsonElement toJsonTree(Object obj) {
        return gson.toJsonTree(obj);
    }

    /**
     * Copies by writing obj to JSON and reading it back as clazz, so the result shares no objects
     * with obj, and static or transient fields are not carried over.
     */
    public static <T> T copy(T obj, Class<? extends T> clazz) {
        String json = toJson(obj);
        return fromJson(json, clazz);
    }
}
