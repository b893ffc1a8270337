package com.solrovia.garrabex.sdk.webserver;

import bp.m_2;
import bp.n_2;
import bp.s_2;
import bp.t_2;
import bp.u_2;
import bp.w_2;

import java.io.IOException;
import java.net.Socket;

import qo.i_2;

import vn.v_2;

/**
 * Represents a web server thread. This can be a primary listening life-cycle thread. Or this can be a service
 * connection request. Treat these two thread scenarios as different configurations of the same class.
 */
abstract class WebServerThread extends Thread {
    /**
     * Both fields stay null for the listening thread; only a child connection builds them in the
     * constructor.
     */
    @SuppressWarnings("CanBeFinal")
    bp.a_2 httpContext;

    @SuppressWarnings("CanBeFinal")
    m_2 httpService;

    /**
     * This runs before subclass field initialisers, so isChildConnection() must return a constant
     * and must not read subclass fields.
     */
    WebServerThread() {
        if (isChildConnection()) {
            final v_2[] interceptors = {
                    new u_2(),
                    new bp.v_2(),
                    new t_2(),
                    new s_2()
            };

            final n_2 protocolProcessor   = new n_2(interceptors);
            this.httpContext              = new bp.a_2();

            final w_2 registry = new w_2();

            // Every request path goes to the one handler, which looks the name up in the
            // singleton's maps.
            registry.c("*", new WebServerRequestHandler());

            final i_2 r = new i_2();

            final qo.f_2 params = new qo.f_2();

            this.httpService = new m_2(
                    protocolProcessor,
                    r,
                    params,
                    registry);
        }
    }

    /**
     * Serves one connection on the calling thread. Errors are logged and not rethrown, so a failed
     * request ends only that thread.
     */
    static void handleConnection(final String id, final Socket socket, final m_2 httpService, final bp.a_2 httpContext) {
        try {
            // Establish a serverConnection
            WebServerLog.logInfo(id, "serverConnection.bind( socket ) - send buffer: " + socket.getSendBufferSize());
            // 1024 * 512 = 524,288.
            final qo.c_2 serverConnection = new qo.c_2(1024 * 512);

            serverConnection.b(socket);

            // Serve the request on this connection
            WebServerLog.logInfo(id, "httpService.handleRequest( serverConnection, httpContext )");

            httpService.d(serverConnection, httpContext);

            WebServerLog.logInfo(id, "httpService.handleRequest( serverConnection, httpContext ) complete");
        } catch (final vn.m_2 httpException) {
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
