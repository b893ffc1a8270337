package com.solrovia.garrabex.sdk.controller;

/**
 * Util class for getting device information
 */
abstract class DeviceInfo {

    /**
     * Splits "major.minor" at the first dot into {minor, major}, e.g. "3.12" gives {12, 3}. A null
     * value, no dot, a leading dot or a non-numeric part leaves that slot 0.
     */
    static int[] parseVersion(String version) {
        int[] packedVersionParts = new int[2];

        if (version != null) {
            int dotIndex = version.indexOf(".");

            if (dotIndex > 0 && dotIndex < version.length()) { // Make sure it has a dot and isn't the first character

                String major = version.substring(0, dotIndex);
                String minor = version.substring(dotIndex + 1, version.length());

                try { // Major number
                    packedVersionParts[1] = Integer.parseInt(major);
                } catch (NumberFormatException e) { 
                    packedVersionParts[1] = 0;
                }

                try { // Minor number
                    packedVersionParts[0] = Integer.parseInt(minor);
                } catch (NumberFormatException e) {	
                    packedVersionParts[0] = 0;
                }
            }
        }

        return packedVersionParts;
    }

    static String escapeXml(String xml) {
        if (xml == null) return "";

        // Ampersands must be escaped first. Done later, the "&" of entities already inserted would
        // be escaped again, e.g. "<" would become "&amp;lt;".
        xml = xml.replace("&", "&amp;");
        xml = xml.replace("<", "&lt;");
        xml = xml.replace(">", "&gt;");
        xml = xml.replace("\"", "&quot;");
        xml = xml.replace("'", "&apos;");

        return xml;
    }

    private static final String manufacturer;
    private static final String model;

    // Null values are replaced with an empty string
    static {
        String placeholder = android.os.Build.MANUFACTURER;
        if (placeholder == null) {
            placeholder = "";
        }

        // Escaped once at class load, so escaping these values again would double the ampersands.
        manufacturer  = DeviceInfo.escapeXml(placeholder);

        placeholder = android.os.Build.MODEL;
        if (placeholder == null) {
            placeholder = "";
        }
        model = DeviceInfo.escapeXml(placeholder);
    }

    static String getManufacturer() {
        return manufacturer;
    }

    static String getModel() {
        return model;
    }
}
