/*
 * Converts objects to JSON and back through one static Gson instance with default settings.
 */
package com.lib.commonlib.utils;

import com.google.gson.Gson;

/**
 * JSON to and from objects through Gson.
 */
public class DataJsonTranslation {

    private static final Gson gson = new Gson();

    public static String objectToJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T jsonToObject(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
