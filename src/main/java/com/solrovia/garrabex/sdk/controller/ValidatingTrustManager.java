/*
 * Checks certificate chains against the platform's default trust store through the first trust
 * manager of a default TrustManagerFactory. Before delegating a server check, it also checks each
 * certificate's validity period. Client checks and the accepted issuers pass straight through.
 */
package com.solrovia.garrabex.sdk.controller;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ValidatingTrustManager implements javax.net.ssl.X509TrustManager {
    private javax.net.ssl.X509TrustManager delegate;

    /**
     * Initializing the factory with a null KeyStore selects the default trust anchors; the first
     * manager is cast to X509TrustManager.
     */
    public ValidatingTrustManager() throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException {
        javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        factory.init((java.security.KeyStore)null);
        javax.net.ssl.TrustManager[] tms = factory.getTrustManagers();
        if (tms.length == 0) {
            throw new java.security.NoSuchAlgorithmException("no trust manager found");
        }
        this.delegate = (javax.net.ssl.X509TrustManager)tms[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        this.delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // checks each certificate's validity period before the default trust check
        if (chain != null) {
            for (X509Certificate cert : chain) {
                // checkValidity() uses the current time and throws a CertificateException subclass
                // for an expired or not-yet-valid certificate, so the delegate is not reached.
                cert.checkValidity();
            }

            this.delegate.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return this.delegate.getAcceptedIssuers();
    }
}
