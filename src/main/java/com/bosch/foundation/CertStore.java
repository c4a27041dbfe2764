/*
 * Checks whether an encoded X.509 certificate chain is trusted by the device's system CA store.
 * The constructor builds trust managers from that store once, and verifyCertificate parses a blob
 * into a chain and asks those managers to validate it.
 */
package com.bosch.foundation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertStore {
    private KeyStore keystore_;
    private TrustManager[] trust_managers_;

    public CertStore() {
        try {
            keystore_ = KeyStore.getInstance("AndroidCAStore");
            // Loading with a null stream and password fills the store from the device's CA
            // certificates. A failure here is swallowed and leaves trust_managers_ null, so
            // verifyCertificate then fails inside its outer try and returns false.
            keystore_.load(null, null);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keystore_);
            trust_managers_ = tmf.getTrustManagers();
        }
        catch (Exception ex) {}
    }

    // Manage the certificate store

    public int StoreCertificate(byte[] blob) {
        return 0;
    }

    public byte[] LookupCertificate(String lookup) {
        return null;
    }

    // Verify the certificate using the Android's CA
    public boolean verifyCertificate(byte[] blob) {
        boolean res = false;
        try {
            InputStream input_stream = new ByteArrayInputStream(blob);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<X509Certificate> certificates = new ArrayList<X509Certificate>();

            // Certificates are read one after another until the stream is exhausted, so a leaf
            // followed by its intermediates becomes a chain in that order.
            while (input_stream.available() > 0) {
                X509Certificate cert = (X509Certificate)cf.generateCertificate(input_stream);
                certificates.add(cert);
            }
            X509Certificate[] x509_certs = certificates.toArray(new X509Certificate[certificates.size()]);
            if (x509_certs != null) {
                for (TrustManager tm : trust_managers_) {
                    if (!(tm instanceof X509TrustManager)) {
                        continue;
                    }

                    X509TrustManager x509_tm = (X509TrustManager)tm;
                    try {
                        // The auth type is the first certificate's key algorithm, such as "RSA"
                        // for an RSA leaf. The first manager that accepts the chain sets res. An
                        // empty blob makes x509_certs[0] throw, and the inner catch absorbs it,
                        // leaving false.
                        x509_tm.checkServerTrusted(x509_certs, x509_certs[0].getPublicKey().getAlgorithm());
                        res = true;
                        break;
                    }
                    catch(CertificateException ex) {
                        ex.getMessage();
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        return res;
    }
}
