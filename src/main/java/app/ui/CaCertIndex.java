package app.ui;

import java.security.cert.X509Certificate;

/** Finds the trusted CA certificate that signed a certificate, or null. */
public interface CaCertIndex {
	X509Certificate findIssuer(X509Certificate cert);
}
