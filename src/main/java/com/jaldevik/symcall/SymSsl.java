/*
 * Builds a TLS SSLContext from a BKS keystore stored as a raw resource. That one store supplies
 * both the client's key material and the certificates it trusts. Which resource is loaded depends
 * on the Android version. Any failure to load the store, build the factories or initialise the
 * context prints the stack trace and returns null.
 */
package com.jaldevik.symcall;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SymSsl {

    private static final String KeyStorePwd = "KEYSTORE_PASSWORD";
    /**
     * The keystore and its private key are opened with the same password.
     */
    private static final String KeyPwd = KeyStorePwd;

    public static SSLContext initKeyStore(Context context)
    {
        SSLContext sslContext = null;
        int rawId = R.raw.ylan;

        // Devices below API level 17 load a separate keystore resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rawId = R.raw.ylan_v1;
        }

        try {
            KeyStore ks = KeyStore.getInstance("BKS");
            InputStream ksIs = context.getResources().openRawResource(rawId);
            ks.load(ksIs, KeyPwd.toCharArray());

            // The same store feeds the trust manager, so the server's certificate must chain to an
            // entry in it.
            TrustManagerFactory ytmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ytmf.init(ks);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KeyPwd.toCharArray());

            try {
                sslContext = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }

            // The key managers supply the client key from the store when the server asks for one.
            KeyManager[] keyManagers = kmf.getKeyManagers();
            TrustManager[] trustManagers = ytmf.getTrustManagers();
            sslContext.init(keyManagers, trustManagers, new SecureRandom());

            SSLEngine engine = sslContext.createSSLEngine();
            // Writes each protocol that the platform's engine supports to the log.
            for(String ss : engine.getSupportedProtocols())
                Utils.logwtf("Engine supported protocol: " + ss);
            engine.setEnabledProtocols(new String[] {"TLSv1"});


        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            return null;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        }



        Utils.logwtf("successfully init ssl context");
        return sslContext;

    }
}
