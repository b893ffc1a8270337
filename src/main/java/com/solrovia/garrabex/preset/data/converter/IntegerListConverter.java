/*
 * Turns lists of integers into JSON text and back with one shared Gson instance. A null string
 * reads back as an empty immutable list.
 */
package com.solrovia.garrabex.preset.data.converter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

public abstract class IntegerListConverter {
    private static final Gson gson = new Gson();

    public static String toJson(List<Integer> list) {
        return gson.toJson(list);
    }

    public static List<Integer> fromJson(String json) {
        if (json == null) {
            return Collections.emptyList();
        }
        // The anonymous TypeToken keeps the element type, so Gson yields Integer elements rather
        // than its default number type for untyped JSON.
        return (List) gson.fromJson(json, new TypeToken<List<Integer>>() {
        }.getType());
    }
}
