/*
 * Builds the JSON body for registering one speaker. The constructor wraps a token and a single
 * device description, and Gson serializes the fields, using the @SerializedName keys where they
 * are given. Each Device carries fixed type and manufacturer strings and its own Capability
 * object, whose flags are all set to true, so callers supply only the per-device values.
 */
package com.solrovia.garrabex.alexa.connectedspeaker.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the request payload containing the speaker info.
 */

public class AlexaConnectedSpeakerRequest {

    private final String token;

    /**
     * After construction this always holds exactly one Device. getDevices returns this list
     * itself, not a copy, so a caller who adds to it changes what is serialized.
     */
    private final List<Device> devices;

    public AlexaConnectedSpeakerRequest(String token, String macAddress, String friendlyName, String description, String model, String version, String csr, String productId) {
        this.token = token;

        devices = new ArrayList<>();
        Device device = new Device(macAddress, friendlyName, description, model, version, csr, productId);

        devices.add(device);
    }

    public List<Device> getDevices() {
        return devices;
    }

    public String getToken() {
        return token;
    }

    /**
     * Field names are the serialized keys unless annotated. type and manufacturer are constants,
     * and their getters return the same literals rather than reading the fields.
     */
    public class Device {
        private final String type;
        private final String manufacturer;
        @SerializedName("mac")
        private final String macAddress;
        @SerializedName("friendly_name")
        private final String friendlyName;
        private final String description;
        private final String model;
        private final String version;
        private final Capability caps;
        private final String csr;
        private final String productId;

        public Device(String macAddress, String friendlyName, String description, String model, String version, String csr, String productId) {
            type = "GarraBex3PDA";
            manufacturer = "Example Audio";
            // The MAC is upper-cased with the default locale, so "a4:0c:1f" becomes "A4:0C:1F". A
            // null macAddress throws NullPointerException here.
            this.macAddress = macAddress.toUpperCase();
            this.friendlyName = friendlyName;
            this.description = description;
            this.model = model;
            this.version = version;
            // Each device gets a new Capability with every flag true, and there is no way to pass
            // other flags in.
            caps = new Capability();
            this.csr = csr;
            this.productId = productId;
        }

        // Getters
        public Capability getCapabilities() {
            return caps;
        }
        public String getCsr() {
            return csr;
        }
        public String getDescription() {
            return description;
        }
        public String getFriendlyName() {
            return friendlyName;
        }
        public String getMacAddress() {
            return macAddress;
        }
        public String getManufacturer() { return "Example Audio"; }
        public String getModel() { return model; }
        public String getProductId() { return productId; }
        public String getType() { return "GarraBex3PDA"; }
        public String getVersion() { return version; }
    }

    /**
     * Serialized as an object whose five keys are the dotted names in the annotations, each mapped
     * to a boolean. Since every value is fixed at true, this part of the output never differs
     * between devices.
     */
    public class Capability {
        @SerializedName("Alexa.Speaker")
        private final boolean alexaSpeaker;
        @SerializedName("Alexa.AudioPlayer")
        private final boolean alexaAudioPlayer;
        @SerializedName("Alexa.PlaybackController")
        private final boolean alexaPlaybackController;
        @SerializedName("Alexa.TemplateRuntime")
        private final boolean alexaTemplateRuntime;
        @SerializedName("Alexa.PlaybackStateReporter")
        private final boolean alexaPlaybackStateReporter;

        public Capability() {
            this.alexaSpeaker = true;
            this.alexaAudioPlayer = true;
            this.alexaPlaybackController = true;
            this.alexaTemplateRuntime = true;
            this.alexaPlaybackStateReporter = true;
        }

        // Getters
        public boolean isAlexaAudioPlayer() {
            return alexaAudioPlayer;
        }
        public boolean isAlexaPlaybackController() {
            return alexaPlaybackController;
        }
        public boolean isAlexaPlaybackStateReporter() {
            return alexaPlaybackStateReporter;
        }
        public boolean isAlexaSpeaker() {
            return alexaSpeaker;
        }
        public boolean isAlexaTemplateRuntime() {
            return alexaTemplateRuntime;
        }
    }
}
