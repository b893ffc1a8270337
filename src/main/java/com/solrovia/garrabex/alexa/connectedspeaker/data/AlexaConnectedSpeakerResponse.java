/*
 * Holds the parsed reply to a speaker registration. Gson fills the fields by reflection from JSON,
 * matching field names or the @SerializedName keys, so there are no constructors or setters. Each
 * Device in the list pairs a Cert with a Thing. Any key missing from the JSON leaves the matching
 * reference null or the boolean false.
 */
package com.solrovia.garrabex.alexa.connectedspeaker.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlexaConnectedSpeakerResponse {

    private List<Device> devices;
    private String email;
    private String root;
    /**
     * Named to match the JSON key user_id directly; getUserID exposes it under a different
     * spelling.
     */
    private String user_id;

    public List<Device> getDevices() {
        return devices;
    }

    public String getEmail() {
        return email;
    }

    public String getRoot() {
        return root;
    }

    public String getUserID() {
        return user_id;
    }

    /**
     * Certificate material for one device. The two key fields are read from the capitalised keys
     * PrivateKey and PublicKey, and the rest from keys equal to their field names.
     */
    public class Cert {
        private String certificateArn;
        private String certificateId;
        private String certificatePem;
        @SerializedName("PrivateKey")
        private String privateKey;
        @SerializedName("PublicKey")
        private String publicKey;

        public String getCertificateArn() {
            return certificateArn;
        }

        public String getCertificateId() {
            return certificateId;
        }

        public String getCertificatePem() {
            return certificatePem;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        @Override
        public String toString() {
            return "Cert{" +
                    "\ncertificateArn='" + certificateArn + "'"+
                    "\ncertificateId='" + certificateId + "'"+
                    "\ncertificatePem='" + certificatePem + "'"+
                    "\npublicKey='" + publicKey + "'"+
                    "\nprivateKey='" + privateKey + "'"+
                    '}';
        }
    }

    public class Thing {
        /**
         * Read from the JSON key Master; it stays false when the key is absent.
         */
        @SerializedName("Master")
        private boolean master;
        private String thingArn;
        private String thingName;

        public boolean getMaster() {
            return master;
        }

        public String getThingArn() {
            return thingArn;
        }

        public String getThingName() {
            return thingName;
        }

        @Override
        public String toString() {
            return "Thing{" +
                    "master=" + master +
                    ", thingName='" + thingName + '\'' +
                    ", thingArn='" + thingArn + '\'' +
                    '}';
        }
    }

    public class Device {

        private Cert cert;
        private Thing thing;

        public Cert getCert() {
            return cert;
        }

        public Thing getThing() {
            return thing;
        }
    }
}
