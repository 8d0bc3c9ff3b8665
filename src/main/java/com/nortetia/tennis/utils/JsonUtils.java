/*
 * Wraps one shared Gson instance that writes and reads Date fields in the yyyy-MM-dd HH:mm:ss
 * pattern. It is used to serialise objects and to read JSON into a JsonObject, typed objects or
 * typed lists. Every read failure is rethrown as a JsonException with the offending input in its
 * message.
 */
package com.nortetia.tennis.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortetia.tennis.exception.JsonException;

import java.util.ArrayList;
import java.util.List;

public abstract class JsonUtils {

    private static Gson gson = new GsonBuilder()
            .setDateFormat(DateUtils.DEFAULT_FORMAT_PATTERN)
            .create();

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    /**
     * Input that parses but is not a JSON object, such as an array or a number, also ends in a
     * JsonException.
     */
    public static JsonObject readJsonValue(String data) throws JsonException {
        try {
            return new JsonParser().parse(data).getAsJsonObject();
        } catch (Exception e) {
            throw new JsonException("Json data [" + data + "] is invalid.");
        }
    }

    /**
     * Unlike the String overload, this one logs the underlying exception before replacing it.
     */
    public static <T> T readForObject(JsonElement jsonElement, Class<T> classOfT) throws JsonException {
        try {
            return gson.fromJson(jsonElement, classOfT);
        } catch (Exception e) {
            Log.e(JsonUtils.class.getName(), e.getMessage(), e);
            throw new JsonException("Json data [" + jsonElement.toString() + "] is invalid.");
        }
    }

    public static <T> T readForObject(String data, Class<T> classOfT) throws JsonException {
        try {
            return gson.fromJson(data, classOfT);
        } catch (Exception e) {
            throw new JsonException("Json data [" + data + "] is invalid.");
        }
    }

    /**
     * One bad element fails the whole list, and the error message then shows the entire array, not
     * just that element.
     */
    public static <T> List<T> readForList(JsonArray jsonArray, Class<T> classOfT) throws JsonException {
        try {
            List<T> list = new ArrayList<>();
            for (JsonElement jsonElement : jsonArray) {
                list.add(readForObject(jsonElement, classOfT));
            }
            return list;
        } catch (Exception e) {
            throw new JsonException("Json data [" + jsonArray.toString() + "] is invalid.");
        }
    }

}
