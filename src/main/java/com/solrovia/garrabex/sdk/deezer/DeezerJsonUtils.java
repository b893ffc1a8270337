package com.solrovia.garrabex.sdk.deezer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import util.StringUtils;

import java.util.List;

/**
 * Static helpers around Gson. Each method parses the whole string again on every call.
 */
abstract class DeezerJsonUtils {

    /**
     * Retrieves the checksum from the given JSON string.
     *
     * @param jsonResponse the JSON from which to pull the checksum
     * @return the checksum associated with the JSON or null if it does not exist
     */
    static String parseChecksum(String jsonResponse) {
        String jsonChecksum = null;
        // Input that StringUtils.isEmpty accepts returns null without parsing. JSON whose root is
        // not an object makes getAsJsonObject throw IllegalStateException.
        if (!StringUtils.isEmpty(jsonResponse)) {
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(jsonResponse).getAsJsonObject();
            JsonElement checksumElement = jsonObject.get("checksum");
            if (checksumElement != null) {
                jsonChecksum = checksumElement.getAsString();
            }
        }
        return jsonChecksum;
    }

    /**
     * Retrieves the total number of items found from the given JSON string.
     *
     * @param jsonResponse the JSON from which to pull the total
     * @return the total associated with the JSON or 0 if it does not exist
     */
    static int parseTotal(String jsonResponse) {
        int total = 0;
        if (!StringUtils.isEmpty(jsonResponse)) {
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(jsonResponse).getAsJsonObject();
            JsonElement totalElement = jsonObject.get("total");

            if (totalElement != null) {
                // A missing field yields 0, the same as a real total of 0. A non-numeric value
                // throws NumberFormatException.
                total = totalElement.getAsInt();
            }
        }
        return total;
    }

    /**
     * Parses a JSON string into an object of the supplied clazz.
     *
     * @param clazz to be parsed from the json string.
     * @param json String to be parsed.
     * @return the parsed object.
     */
    static Object parseObject(final Class clazz, final String json) {
        GsonObjectParser parser = new GsonObjectParser(clazz);
        return parser.parse(json);
    }

    static List parseList(final Class clazz, final String json) {
        GsonListParser parser = new GsonListParser(clazz);
        return parser.parseList(json);
    }
}
