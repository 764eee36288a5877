/*
 * Indexes CA certificates by subject name and finds, for a given certificate, the CA whose public
 * key verifies its signature. The constructor groups certificates with equal subjects in insertion
 * order. findIssuer takes the group keyed by the certificate's issuer name and tries each
 * candidate in turn. Equality and hashing depend only on this map.
 */
package app.ui;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class IssuerCertResolver implements CaCertIndex {
    /**
     * Keys are CA subject names, which findIssuer matches against a certificate's issuer name.
     */
    public final LinkedHashMap<X500Principal, Set<X509Certificate>> certsByIssuer;

    public IssuerCertResolver(X509Certificate... caCerts) {
        NullChecks.checkParameterNotNull(caCerts, "caCerts");
        LinkedHashMap<X500Principal, Set<X509Certificate>> certsBySubject = new LinkedHashMap<>();
        for (X509Certificate caCert : caCerts) {
            X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
            NullChecks.checkValueNotNull(subjectX500Principal, "caCert.subjectX500Principal");
            // Several CAs may share one subject, so each subject maps to a set and a repeated
            // certificate is stored once.
            Set<X509Certificate> sameSubject = certsBySubject.get(subjectX500Principal);
            if (sameSubject == null) {
                sameSubject = new LinkedHashSet<>();
                certsBySubject.put(subjectX500Principal, sameSubject);
            }
            sameSubject.add(caCert);
        }
        this.certsByIssuer = certsBySubject;
    }

    // Returns the CA certificate whose key verifies the given certificate's signature
    @Override // CaCertIndex
    public final X509Certificate findIssuer(X509Certificate cert) {
        X500Principal issuerX500Principal = cert.getIssuerX500Principal();
        Set<X509Certificate> candidates = this.certsByIssuer.get(issuerX500Principal);
        // No CA has this issuer's subject name.
        if (candidates == null) {
            return null;
        }
        X509Certificate issuer = null;
        // verify throws when the key does not match, so the first candidate to verify wins and
        // null means none did.
        for (X509Certificate candidate : candidates) {
            try {
                cert.verify(candidate.getPublicKey());
                issuer = candidate;
                break;
            } catch (Exception unused) {
            }
        }
        return issuer;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return (obj instanceof IssuerCertResolver) && NullChecks.areEqual(((IssuerCertResolver) obj).certsByIssuer, this.certsByIssuer);
    }

    @Override
    public final int hashCode() {
        return this.certsByIssuer.hashCode();
    }
}
