/*
 * Builds a status-update directive for a stereo pair. The constructor makes one endpoint entry for
 * the lead and one for the follower, and wraps them with the account fields in a payload. It then
 * pairs that payload with a header carrying the message id. Gson turns the nested inner classes
 * into JSON keyed by the @SerializedName values, giving directive.header and directive.payload
 * with a devices array.
 */
package com.solrovia.garrabex.alexa.connectedspeaker.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MultiChannelStatusUpdateRequest {
    @Expose
    @SerializedName("directive")
    private final Directive directive;

    public MultiChannelStatusUpdateRequest(String messageId, String email, String userId, String token, String action, String name, String leadEndpointId, String followerEndpointId, String leadEndpointName, String followerEndpointName, String leadChannel, String followerChannel) {
        // The list order is fixed: the lead endpoint is element 0 with lead=true and the follower
        // is element 1 with lead=false, so the devices array always has exactly two entries.
        List<EndpointInfo> deviceList = new ArrayList<>();
        EndpointInfo leadEndpentInfo = new EndpointInfo(leadEndpointId, leadEndpointName,  true, leadChannel);
        deviceList.add(leadEndpentInfo);
        EndpointInfo followerEndpointInfo = new EndpointInfo(followerEndpointId, followerEndpointName, false, followerChannel);
        deviceList.add(followerEndpointInfo);
        directive = new Directive(
                new DirectiveHeader(messageId),
                new DirectivePayload(email, userId, token, action, name, deviceList));
    }

    public class Directive {
        @SerializedName("header")
        private final DirectiveHeader header;
        @SerializedName("payload")
        private final DirectivePayload payload;

        public Directive(DirectiveHeader header, DirectivePayload payload) {
            this.header = header;
            this.payload = payload;
        }
    }

    public class DirectiveHeader {
        @SerializedName("namespace")
        private final String namespace;
        @SerializedName("name")
        private final String name;
        @SerializedName("messageId")
        private final String messageId;

        /**
         * Only the message id varies; namespace and name are the fixed strings multichannel and
         * statusUpdate.
         */
        public DirectiveHeader(String messageId) {
            this.namespace = "multichannel";
            this.name = "statusUpdate";
            this.messageId = messageId;
        }
    }

    public class DirectivePayload {
        @SerializedName("type")
        private final String type;
        @SerializedName("email")
        private final String email;
        @SerializedName("user_id")
        private final String userId;
        @SerializedName("token")
        private final String token;
        @SerializedName("action")
        private final String action;
        @SerializedName("name")
        private final String name;
        @SerializedName("devices")
        private final List<EndpointInfo> devices;

        /**
         * type is always STEREO. The devices list is stored as given, so it is the same two-entry
         * list the outer constructor built.
         */
        public DirectivePayload(String email, String userId, String token, String action, String name, List devices) {
            this.type = "STEREO";
            this.email = email;
            this.userId = userId;
            this.token = token;
            this.action = action;
            this.name = name;
            this.devices = devices;
        }
    }

    public class EndpointInfo {
        @SerializedName("endpointId")
        private final String endpointId;
        @SerializedName("endpointName")
        private final String endpointName;
        @SerializedName("lead")
        private final boolean lead;
        @SerializedName("channel")
        private final String channel;

        /**
         * channel is passed through unchanged from leadChannel or followerChannel; no value is
         * checked or defaulted here.
         */
        public EndpointInfo(String endpointId, String endpointName, boolean lead, String channel) {
            this.endpointId = endpointId;
            this.endpointName = endpointName;
            this.lead = lead;
            this.channel = channel;
        }
    }
}
