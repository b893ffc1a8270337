package com.solrovia.garrabex.sdk.amazon;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AmazonPathUtils {

    //- Public ----------------------------------------------------------------
    /** Appends appendPath to basePath, resolving ".." segments.
     * The fragment after '#' in appendPath is stored in fragment.
     */
    public static String appendPaths2(String basePath, String appendPath, AtomicReference<String> fragment) {
        new StringBuilder().append("appendPaths() called with: currentPath = [").append(basePath).append("], appendPath = [").append(appendPath).append("]");
        // The fragment is split off first so '#' never reaches segment resolution. fragment is
        // only set when appendPath is non-empty.
        appendPath = splitFragment(appendPath, fragment);
        String result = "";

        if (StringUtils.isNullOrEmpty(basePath)) {
            // paths is empty so just use the appendPath (if it's not empty itself)
            result = (appendPath == null ? "" : appendPath);
        } else if (StringUtils.isNullOrEmpty(appendPath)) {
            // appendPath is empty so just use paths
            result = basePath;
        } else {
            // both paths are set, so resolve the segments of appendPath onto basePath without its query
            List<String> paths = resolveSegments(appendPath, stripQuery(basePath));
            // Example: base "a/b?x=1" with append "../c/" strips the query, pops "b" and adds "c",
            // giving "a/c/".
            result = String.join("/", paths);
            if (appendPath.endsWith("/")) {
                result += "/";
            }
        }
        return result;
    }

    /** Splits off the fragment after the first '#'.
     * @param path path that may carry a fragment
     * @param fragment where to store the fragment, or "" if there is none
     * @return the path without its fragment, or null if path is null or empty
     */
    public static String splitFragment(String path, AtomicReference<String> fragment) {
        String returnVal = null;
        if (path != null && !path.isEmpty()) {
            String[] split = path.split("#", 2);
            returnVal = split[0];
            if (split.length > 1) {
                fragment.set(split[1]);
            } else {
                fragment.set("");
            }
        }
        return returnVal;
    }


    /**
     * A leading "/" in path survives as an empty first segment, so the join restores it. Empty
     * append segments are dropped, so "x//y" adds x and y.
     */
    private static List<String> resolveSegments(String append, String path) {
        String[] pathSegments = path.split("/");
        if (pathSegments.length == 0 && path.startsWith("/")) {
            pathSegments = new String[]{""};
        }
        String[] appendSegments = append.split("/");

        List<String> resolvedSegments = new ArrayList<>(Arrays.asList(pathSegments));
        for (String part : appendSegments) {
            if (part.equals("..")) {
                // ".." drops the last segment
                if (!resolvedSegments.isEmpty()) {
                    resolvedSegments.remove(resolvedSegments.size()-1);
                }
            } else if (part.isEmpty()) {
                // skip empties
            } else {
                resolvedSegments.add(part);
            }
        }
        // if the last entry is empty, remove it
        if (!resolvedSegments.isEmpty() && resolvedSegments.get(resolvedSegments.size()-1).isEmpty()) {
            resolvedSegments.remove(resolvedSegments.size()-1);
        }
        return resolvedSegments;
    }

    /**
     * Cuts at the first '?'. The base query is never re-appended.
     */
    private static String stripQuery(String s) {
        int queryIndex = s.indexOf("?");
        if (queryIndex != -1) {
            return s.substring(0, queryIndex);
        }
        return s;
    }
}
