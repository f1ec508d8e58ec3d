package fr.bradarix.mps.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of an MPS server beside the JVM's default ones.
 */
public class SSLHelper
{
	/**
	 * Set only once an install completes. A failed install leaves it false.
	 */
	private static boolean installed;

	public static boolean shouldInstallCert() {
		return !installed;
	}

	/**
	 * Each certificate is X.509 in PEM text. Every later HTTPS connection trusts them as well as the
	 * JVM's default trusted certificates.
	 */
	public static void installCertificates(String cert, @Nullable String secondCert) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// An empty store must be loaded before entries can be set.
		store.load(null, null);
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null store gives the JVM's default trust. Its issuers are copied because init(store)
		// below replaces it.
		factory.init((KeyStore) null);
		// One counter for both prefixes keeps aliases unique: with 150 defaults, the MPS
		// certificates become mps150 and mps151.
		int i = 0;
		for (X509Certificate trusted : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers())
			store.setCertificateEntry("default" + i++, trusted);
		CertificateFactory certificates = CertificateFactory.getInstance("X.509");
		// A null certificate, first or second, is skipped.
		for (String pem : new String[] { cert, secondCert })
			if (pem != null)
				store.setCertificateEntry("mps" + i++, certificates.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8))));
		factory.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		SSLContext.setDefault(context);
		// Set as well, since HttpsURLConnection can keep a factory from the old default. Each call
		// rebuilds trust from the JVM defaults and drops the certificates of an earlier call.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		installed = true;
	}
}
