package com.solrovia.garrabex.sdk.deezer;

import com.google.gson.Gson;

/**
 * Parses one JSON object into the class it was made for.
 */
class GsonObjectParser {
    private final Class clazz;

    GsonObjectParser(Class clazz) {
        this.clazz = clazz;
    }

    Object parse(String json) {
        return new Gson().fromJson(json, clazz);
    }
}
