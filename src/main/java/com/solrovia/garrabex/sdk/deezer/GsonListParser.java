package com.solrovia.garrabex.sdk.deezer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a JSON array (or the "data" array of an object) into a list of the class it was made
 * for.
 */
class GsonListParser {
    private final Class clazz;

    GsonListParser(Class clazz) {
        this.clazz = clazz;
    }

    List parseList(String json) {
        List list = new ArrayList();
        JsonElement root = new JsonParser().parse(json);
        JsonArray array = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("data");
        if (array != null) {
            Gson gson = new Gson();
            for (JsonElement element : array) {
                list.add(gson.fromJson(element, clazz));
            }
        }
        return list;
    }
}
