package app.http.interceptors;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthState;
import org.apache.http.impl.auth.HttpAuthenticator;
import org.apache.http.protocol.HttpContext;

/**
 * Base of the interceptors that authenticate a request from an auth state: the state's scheme and
 * credentials make the Authorization header (HttpClient's HttpAuthenticator). A failure is logged
 * and the request goes on without it.
 */
public abstract class Command implements HttpRequestInterceptor {
    protected final Log log = LogFactory.getLog(getClass());

    protected void authenticate(AuthState authState, HttpRequest request, HttpContext context) {
        try {
            new HttpAuthenticator(log).generateAuthResponse(request, authState, context);
        } catch (HttpException | IOException e) {
            log.error("Authentication error: " + e.getMessage());
        }
    }
}
