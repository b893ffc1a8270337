/*
 * Base for the listener and per-connection threads, with the choice made by isChildConnection().
 * For a child connection the constructor builds an HttpCore HttpService that sends every URI to
 * WebServerRequestHandler. handleConnection() then binds an accepted socket to a server connection
 * and serves one request through it. The listener variant leaves httpService and httpContext null.
 * Errors while serving are logged and swallowed, so a failing client ends only its own thread.
 */
package com.solrovia.garrabex.sdk.webserver;

import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;

import org.apache.http.HttpResponseInterceptor;

/**
 * Represents a web server thread. This can be a primary listening life-cycle thread. Or this can be a service
 * connection request. Treat these two thread scenarios as different configurations of the same class.
 */
abstract class WebServerThread extends Thread {
    @SuppressWarnings("CanBeFinal")
    org.apache.http.protocol.BasicHttpContext httpContext;

    @SuppressWarnings("CanBeFinal")
    HttpService httpService;

    WebServerThread() {
        // isChildConnection() runs here before any subclass constructor, so overrides must return
        // a value that does not depend on subclass fields; both overrides return constants.
        if (isChildConnection()) {
            // These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
            // Connection headers to each response.
            final HttpResponseInterceptor[] interceptors = {
                    new ResponseDate(),
                    new org.apache.http.protocol.ResponseServer(),
                    new ResponseContent(),
                    new ResponseConnControl()
            };

            final ImmutableHttpProcessor protocolProcessor   = new ImmutableHttpProcessor(interceptors);
            this.httpContext              = new org.apache.http.protocol.BasicHttpContext();

            final UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();

            // The "*" pattern maps every request URI to the same handler, which looks the path up
            // among the hosted files and bitmaps.
            registry.register("*", new WebServerRequestHandler());

            final DefaultConnectionReuseStrategy r = new DefaultConnectionReuseStrategy();

            final org.apache.http.impl.DefaultHttpResponseFactory params = new org.apache.http.impl.DefaultHttpResponseFactory();

            this.httpService = new HttpService(
                    protocolProcessor,
                    r,
                    params,
                    registry);
        }
    }

    static void handleConnection(final String id, final Socket socket, final HttpService httpService, final org.apache.http.protocol.BasicHttpContext httpContext) {
        try {
            // Establish a serverConnection
            WebServerLog.logInfo(id, "serverConnection.bind( socket ) - send buffer: " + socket.getSendBufferSize());
            // Sets a 512 KiB buffer for the connection's session input and output.
            final org.apache.http.impl.DefaultBHttpServerConnection serverConnection = new org.apache.http.impl.DefaultBHttpServerConnection(1024 * 512);

            serverConnection.bind(socket);

            // Serve the request on this connection
            WebServerLog.logInfo(id, "httpService.handleRequest( serverConnection, httpContext )");

            // Reads and answers a single request, then returns without looping for further
            // keep-alive requests on the socket.
            httpService.handleRequest(serverConnection, httpContext);

            WebServerLog.logInfo(id, "httpService.handleRequest( serverConnection, httpContext ) complete");
        } catch (final org.apache.http.HttpException httpException) {
            // @TODO - Handler HttpException
            WebServerLog.logException(httpException);
            WebServerLog.logError(id, "HttpException caught", httpException);
        } catch (final IOException ioException) {
            WebServerLog.logException(ioException);
            WebServerLog.logError(id, "IOException caught", ioException);
        }
    }

    protected abstract boolean isChildConnection();
}
