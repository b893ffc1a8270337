/*
 * Builds the full URLs for creating an Alexa connected-device configuration and for multi-channel
 * status updates. Environment names are checked against ServerEnvironments.validOptions.
 * isProduction returns false, so both getters currently return their fixed production URLs.
 */
package alexa.endpoints;

public abstract class AlexaEndpoints {
    // When true, the server environment can be selected; otherwise production is used
    public static boolean isProduction() {
        return false;
    }

    public static String getCreateConfigurationUrl(String option) {
        if (isProduction()) {

            if (!ServerEnvironments.validOptions.contains(option)) {
                throw new IllegalArgumentException(String.format("Option [%s] is not valid!", option));
            }

            return String.format("https://api.example/%s/alexa-voice-services/connected-devices/configuration/create", option);
        } else {
            return "https://api.example/production/alexa-voice-services/connected-devices/configuration/create";
        }
    }

    /**
     * Unlike getCreateConfigurationUrl, this does not consult isProduction. An empty endpoint
     * skips the option check, and a null endpoint throws NullPointerException at equals. For
     * example, base B with option qa gives
     * B/qa/alexa-voice-services/connected-devices/configuration/create.
     */
    public static String buildCreateConfigurationUrl(String endpoint, String option) {

        if (!endpoint.equals("") && !ServerEnvironments.validOptions.contains(option)) {
            throw new IllegalArgumentException(String.format("Base [%s] && Option [%s] is not valid!", endpoint, option));
        }

        return String.format("%s/%s/alexa-voice-services/connected-devices/configuration/create", endpoint, option);
    }

    public static String getStatusUpdateUrl() {
        if (isProduction()) {
            // Index 3 is the fourth name added to validOptions, "engineering".
            return String.format("https://api.example/%s/alexa-voice-services/connected-devices/multi-channel/status-update", ServerEnvironments.validOptions.get(3));
        } else {
            return "https://api.example/production/alexa-voice-services/connected-devices/multi-channel/status-update";
        }
    }
}
