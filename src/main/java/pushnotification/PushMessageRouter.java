/*
 * Picks a push handler from the bundle's "protocol_version": "1.1" goes to LegacyActionHandler and
 * "1.2" to InternalWebviewHandler. A missing version is read as "" and gets the default. The
 * handler instances are built once and shared across calls.
 */
package pushnotification;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import app.ui.DefaultValueMap;

import com.solrovia.garrabex.DebugLogger;

public abstract class PushMessageRouter {

    // Handlers keyed by protocol version, with PlainMessageHandler as the map's default value
    private static final Map handlersByVersion;

    static {
        final PlainMessageHandler defaultHandler;

        defaultHandler = new PlainMessageHandler();

        handlersByVersion = new DefaultValueMap(defaultHandler);


        handlersByVersion.put("1.1", new LegacyActionHandler());
        handlersByVersion.put("1.2", new InternalWebviewHandler());
    }


    public static void route(Context context, Bundle bundle) {

        final String protocolVersion;
        MessageHandler handler;

        protocolVersion = bundle.getString("protocol_version", "");

        // Any exception from lookup or handling, such as a bad app_version, is logged instead of
        // reaching the caller.
        try {
            handler = (MessageHandler) handlersByVersion.get(protocolVersion);
            handler.handle(context, bundle);
        } catch (Exception e) {
            DebugLogger.logException(e);
        }
    }
}
