// Stand-in for the dgca decoder's X.509 helper: reads the HCERT extended key usages that limit what a signer may sign.
package dgca.verifier.app.decoder.services;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

import dgca.verifier.app.decoder.model.CertificateType;

public class X509 {
    // HCERT key usage OIDs end in .1 test, .2 vaccination, .3 recovery (both arcs of the spec)
    private static final String[] TYPE_ARCS = {"1.3.6.1.4.1.1847.2021.1.", "1.3.6.1.4.1.0.1847.2021.1."};

    /** A certificate without HCERT key usages may sign every type; one with them only the types they name. */
    public boolean isTypeAllowed(Certificate certificate, CertificateType type) throws CertificateParsingException {
        List<String> usages = ((X509Certificate) certificate).getExtendedKeyUsage();
        if (usages == null) {
            return true;
        }

        String wanted = type == CertificateType.TEST ? "1" : type == CertificateType.VACCINATION ? "2" : type == CertificateType.RECOVERY ? "3" : "";
        boolean restricted = false;
        for (String usage : usages) {
            for (String arc : TYPE_ARCS) {
                if (usage.startsWith(arc)) {
                    restricted = true;
                    if (usage.substring(arc.length()).equals(wanted)) {
                        return true;
                    }
                }
            }
        }
        return !restricted;
    }
}
