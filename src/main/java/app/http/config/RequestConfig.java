/*
 * Holds an immutable set of per-request HTTP settings: redirects, authentication, timeouts, proxy,
 * local address, cookie spec and decompression. Instances come from the nested Builder. Both
 * custom() and DEFAULT start from the builder's defaults, setters change fields and return the
 * builder for chaining, and build() copies the current values into the package-private
 * constructor. Every field is final, so a built config never changes, though the two auth-scheme
 * collections are stored by reference and stay shared with whoever passed them in. The builder can
 * keep being changed and built again, and earlier configs are unaffected apart from those shared
 * collections.
 */
package app.http.config;

import java.net.InetAddress;
import java.util.Collection;

import org.apache.http.HttpHost;

public class RequestConfig implements Cloneable {
    /**
     * Built once at class initialization from a fresh builder, so it carries exactly the builder
     * defaults: redirects on with a limit of 50, authentication and decompression on, timeouts -1,
     * and null proxy, local address, cookie spec and scheme lists.
     */
    public static final RequestConfig DEFAULT = new Builder().build();
    private final boolean authenticationEnabled;
    private final String cookieSpec;
    private final boolean expectContinueEnabled;
    private final boolean circularRedirectsAllowed;
    private final boolean staleConnectionCheckEnabled;
    private final boolean decompressionEnabled;
    private final boolean redirectsEnabled;
    private final boolean relativeRedirectsAllowed;
    private final int maxRedirects;
    private final int connectionRequestTimeout;
    private final int connectTimeout;
    private final int socketTimeout;
    private final HttpHost proxy;
    private final InetAddress localAddress;
    /**
     * Raw Collection with no element type; the constructor keeps the caller's object itself, so
     * changes made to it after build() show through this config and any clone.
     */
    private final Collection targetPreferredAuthSchemes;
    private final Collection proxyPreferredAuthSchemes;

    /**
     * Arguments are positional and many are adjacent booleans, so a swap in build() still compiles
     * and silently mixes up settings.
     */
    RequestConfig(final boolean expectContinueEnabled, final HttpHost proxy, final InetAddress localAddress,
                  final boolean staleConnectionCheckEnabled, final String cookieSpec, final boolean redirectsEnabled,
                  final boolean relativeRedirectsAllowed, final boolean circularRedirectsAllowed,
                  final int maxRedirects, final boolean authenticationEnabled,
                  final Collection targetPreferredAuthSchemes,
                  final Collection proxyPreferredAuthSchemes, final int connectionRequestTimeout,
                  final int connectTimeout, final int socketTimeout, final boolean decompressionEnabled) {
        super();
        this.expectContinueEnabled = expectContinueEnabled;
        this.proxy = proxy;
        this.localAddress = localAddress;
        this.staleConnectionCheckEnabled = staleConnectionCheckEnabled;
        this.cookieSpec = cookieSpec;
        this.redirectsEnabled = redirectsEnabled;
        this.relativeRedirectsAllowed = relativeRedirectsAllowed;
        this.circularRedirectsAllowed = circularRedirectsAllowed;
        this.maxRedirects = maxRedirects;
        this.authenticationEnabled = authenticationEnabled;
        this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
        this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.decompressionEnabled = decompressionEnabled;
    }

    /**
     * Each call returns a new builder with the defaults set in the Builder constructor, so
     * separate callers never share builder state.
     */
    public static Builder custom() {
        return new Builder();
    }

    /**
     * Object.clone copies each field value as is, so the clone holds the same proxy, address and
     * collection objects as the original; because the fields are final, nothing on the clone can
     * be reassigned afterward.
     */
    @Override
    protected RequestConfig clone() throws CloneNotSupportedException {
        return (RequestConfig) super.clone();
    }

    public String getCookieSpec() {
        return this.cookieSpec;
    }

    /**
     * Returns the stored collection itself, or null when the builder never set one.
     */
    public Collection getTargetPreferredAuthSchemes() {
        return this.targetPreferredAuthSchemes;
    }

    public Collection getProxyPreferredAuthSchemes() {
        return this.proxyPreferredAuthSchemes;
    }

    public boolean isCircularRedirectsAllowed() {
        return this.circularRedirectsAllowed;
    }

    public boolean isRelativeRedirectsAllowed() {
        return this.relativeRedirectsAllowed;
    }

    /**
     * Lists the fields in brackets as name=value pairs, and null values print as null, for example
     * proxy=null on DEFAULT.
     */
    @Override
    public String toString() {
        return "[" +
                "expectContinueEnabled=" + this.expectContinueEnabled +
                ", proxy=" + this.proxy +
                ", localAddress=" + this.localAddress +
                ", cookieSpec=" + this.cookieSpec +
                ", redirectsEnabled=" + this.redirectsEnabled +
                ", relativeRedirectsAllowed=" + this.relativeRedirectsAllowed +
                ", maxRedirects=" + this.maxRedirects +
                ", circularRedirectsAllowed=" + this.circularRedirectsAllowed +
                ", authenticationEnabled=" + this.authenticationEnabled +
                ", targetPreferredAuthSchemes=" + this.targetPreferredAuthSchemes +
                ", proxyPreferredAuthSchemes=" + this.proxyPreferredAuthSchemes +
                ", connectionRequestTimeout=" + this.connectionRequestTimeout +
                ", connectTimeout=" + this.connectTimeout +
                ", socketTimeout=" + this.socketTimeout +
                ", decompressionEnabled=" + this.decompressionEnabled +
                "]";
    }

    /**
     * Builder for {@link RequestConfig}.
     */
    public static class Builder {

        /**
         * Fields not assigned in the constructor below start at Java defaults: false for
         * expectContinueEnabled and circularRedirectsAllowed, and null for proxy, localAddress,
         * cookieSpec and both scheme collections.
         */
        private boolean expectContinueEnabled;
        private HttpHost proxy;
        private InetAddress localAddress;
        private boolean staleConnectionCheckEnabled;
        private String cookieSpec;
        private boolean redirectsEnabled;
        private boolean relativeRedirectsAllowed;
        private boolean circularRedirectsAllowed;
        private int maxRedirects;
        private boolean authenticationEnabled;
        private Collection targetPreferredAuthSchemes;
        private Collection proxyPreferredAuthSchemes;
        private int connectionRequestTimeout;
        private int connectTimeout;
        private int socketTimeout;
        private boolean decompressionEnabled;

        /**
         * Package-private, so code outside this package gets a builder through custom(). Only
         * values that differ from Java defaults need setting here; staleConnectionCheckEnabled is
         * assigned false explicitly although that is already its default.
         */
        Builder() {
            super();
            this.staleConnectionCheckEnabled = false;
            this.redirectsEnabled = true;
            this.relativeRedirectsAllowed = true;
            this.maxRedirects = 50;
            this.authenticationEnabled = true;
            this.decompressionEnabled = true;
            // The value -1 marks a timeout as undefined; zero, positive values and other negative
            // values are all stored without any check.
            this.connectionRequestTimeout = -1;
            this.connectTimeout = -1;
            this.socketTimeout = -1;
        }

        /**
         * Builds a RequestConfig instance.
         *
         * @return a new instance of RequestConfig.
         */
        public RequestConfig build() {
            // Reads the builder's fields at call time. For example, building, then calling
            // setMaxRedirects(5), then building again gives two configs with 50 and 5 redirects
            // respectively.
            return new RequestConfig(
                    expectContinueEnabled, proxy, localAddress, staleConnectionCheckEnabled, cookieSpec, redirectsEnabled,
                    relativeRedirectsAllowed, circularRedirectsAllowed, maxRedirects, authenticationEnabled,
                    targetPreferredAuthSchemes, proxyPreferredAuthSchemes, connectionRequestTimeout, connectTimeout,
                    socketTimeout, decompressionEnabled);
        }

        /**
         * Determines whether authentication should be handled automatically.
         * <p>
         * Default: {@code true}
         * </p>
         */
        public Builder setAuthenticationEnabled(final boolean authenticationEnabled) {
            this.authenticationEnabled = authenticationEnabled;
            // Returns the same builder so setters can be chained, as in
            // custom().setAuthenticationEnabled(false).setMaxRedirects(3).build().
            return this;
        }

        /**
         * Determines whether redirects to the same location should be allowed.
         * <p>
         * Default: {@code false}
         * </p>
         */
        public Builder setCircularRedirectsAllowed(final boolean circularRedirectsAllowed) {
            this.circularRedirectsAllowed = circularRedirectsAllowed;
            return this;
        }

        /**
         * Determines the timeout until a connection is established.
         * <p>
         * Default: {@code -1} <em>(undefined)</em>
         * </p>
         */
        public Builder setConnectTimeout(final int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Determines the timeout used when requesting a connection.
         * <p>
         * Default: {@code -1} <em>(undefined)</em>
         * </p>
         */
        public Builder setConnectionRequestTimeout(final int connectionRequestTimeout) {
            this.connectionRequestTimeout = connectionRequestTimeout;
            return this;
        }

        /**
         * Determines the name of the cookie specification to be used for HTTP state management.
         * <p>
         * Default: {@code null}
         * </p>
         */
        public Builder setCookieSpec(final String cookieSpec) {
            // Stored as given, including null or an empty name.
            this.cookieSpec = cookieSpec;
            return this;
        }

        /**
         * Determines whether the 'Expect: Continue' handshake is enabled.
         * <p>
         * Default: {@code false}
         */
        public Builder setExpectContinueEnabled(final boolean expectContinueEnabled) {
            this.expectContinueEnabled = expectContinueEnabled;
            return this;
        }

        /**
         * No default is set, so without this call the built config's local address is null.
         */
        public Builder setLocalAddress(final InetAddress localAddress) {
            this.localAddress = localAddress;
            return this;
        }

        /**
         * Determines the maximum number of redirects to be followed.
         * <p>
         * Default: {@code 50}
         * </p>
         */
        public Builder setMaxRedirects(final int maxRedirects) {
            // Stored as given; this class does not reject zero or negative counts.
            this.maxRedirects = maxRedirects;
            return this;
        }

        /**
         * Without this call the proxy stays null.
         */
        public Builder setProxy(final HttpHost proxy) {
            this.proxy = proxy;
            return this;
        }

        /**
         * Determines the order of preference for authentication schemes with the proxy host.
         * <p>
         * Default: {@code null}
         * </p>
         */
        public Builder setProxyPreferredAuthSchemes(final Collection proxyPreferredAuthSchemes) {
            // The collection is kept by reference, not copied, and its order is what
            // getProxyPreferredAuthSchemes later returns.
            this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
            return this;
        }

        /**
         * Determines whether redirects should be handled automatically.
         * <p>
         * Default: {@code true}
         * </p>
         */
        public Builder setRedirectsEnabled(final boolean redirectsEnabled) {
            this.redirectsEnabled = redirectsEnabled;
            return this;
        }

        /**
         * Determines whether relative redirects are allowed.
         * <p>
         * Default: {@code true}
         * </p>
         */
        public Builder setRelativeRedirectsAllowed(final boolean relativeRedirectsAllowed) {
            this.relativeRedirectsAllowed = relativeRedirectsAllowed;
            return this;
        }

        /**
         * Determines the default socket timeout value.
         * <p>
         * Default: {@code -1} <em>(undefined)</em>
         * </p>
         */
        public Builder setSocketTimeout(final int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Default false, assigned explicitly in the Builder constructor.
         */
        public Builder setStaleConnectionCheckEnabled(final boolean staleConnectionCheckEnabled) {
            this.staleConnectionCheckEnabled = staleConnectionCheckEnabled;
            return this;
        }

        /**
         * Determines the order of preference for authentication schemes with the target host.
         * <p>
         * Default: {@code null}
         * </p>
         */
        public Builder setTargetPreferredAuthSchemes(final Collection targetPreferredAuthSchemes) {
            // Kept by reference, so later changes to the caller's collection show in every config
            // built from this builder.
            this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
            return this;
        }

    }

}
