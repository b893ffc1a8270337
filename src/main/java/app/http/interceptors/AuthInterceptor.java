/*
 * Adds target authentication to outgoing requests. For a request that isn't CONNECT and has no
 * Authorization header, it reads the AuthState stored in the context under
 * "http.auth.target-scope" and passes it, with the request and context, to the inherited
 * authenticate method.
 */
package app.http.interceptors;

import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthState;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class AuthInterceptor extends Command {
    @Override
    public void process(HttpRequest request, HttpContext context) {
        Args.notNull(request, "HTTP request");
        Args.notNull(context, "HTTP context");
        if (!request.getRequestLine().getMethod().equalsIgnoreCase("CONNECT")) {
            if (request.containsHeader("Authorization")) {
                return;
            }
            AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");
            // A missing auth state is only logged, and the request is left unchanged.
            if (authState == null) {
                log.debug("Target auth state not set in the context");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Target auth state: " + authState.getState());
                }
                authenticate(authState, request, context);
            }
        }
    }
}
