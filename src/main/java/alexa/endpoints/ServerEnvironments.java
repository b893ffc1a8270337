/*
 * Holds the default controller zone and the environment names that the endpoint builders accept as
 * URL path segments; the list is filled once when the class loads.
 */
package alexa.endpoints;

import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.List;

public abstract class ServerEnvironments {

    public final static ZoneId defaultZone = ZoneId.REAR_CHANNEL_ZONE;

    public static final List validOptions = new ArrayList<>();

    static {
        validOptions.add("production");
        validOptions.add("qa");
        validOptions.add("development");
        validOptions.add("engineering");
    }

}
