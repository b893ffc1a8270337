/*
 * Appends a set of default headers to every request except CONNECT. Headers stored in the
 * request's own parameters under "http.default-headers" take precedence over the collection given
 * to the constructor. When neither is present, nothing is added.
 */
package app.http.interceptors;

import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class DefaultHeadersInterceptor implements HttpRequestInterceptor {
    private final Collection<? extends Header> defaultHeaders;

    public DefaultHeadersInterceptor(Collection<? extends Header> collection) {
        this.defaultHeaders = collection;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        Args.notNull(request, "HTTP request");
        if (!request.getRequestLine().getMethod().equalsIgnoreCase("CONNECT")) {
            Collection<? extends Header> collection = (Collection) request.getParams().getParameter("http.default-headers");
            if (collection == null) {
                collection = this.defaultHeaders;
            }
            if (collection != null) {
                // Headers are added, not set, so a header already on the request with the same
                // name stays and another copy is appended after it.
                for (Header header : collection) {
                    request.addHeader(header);
                }
            }
        }
    }

    public DefaultHeadersInterceptor() {
        this(null);
    }
}
