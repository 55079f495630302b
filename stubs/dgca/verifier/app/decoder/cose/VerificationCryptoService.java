// Stand-in for the dgca decoder's signature check: verifies the COSE_Sign1 with cose-java against a signer certificate.
package dgca.verifier.app.decoder.cose;

import java.security.cert.Certificate;

import COSE.Message;
import COSE.MessageTag;
import COSE.OneKey;
import COSE.Sign1Message;

import dgca.verifier.app.decoder.model.CertificateType;
import dgca.verifier.app.decoder.model.VerificationResult;
import dgca.verifier.app.decoder.services.X509;

public class VerificationCryptoService {
    private final X509 x509;

    public VerificationCryptoService(X509 x509) {
        this.x509 = x509;
    }

    /** Sets coseVerified: the signature checks out with the certificate's public key and the certificate may sign this type. */
    public void validate(byte[] cose, Certificate certificate, VerificationResult verificationResult, CertificateType type) {
        boolean verified = false;
        try {
            Sign1Message message = (Sign1Message) Message.DecodeFromBytes(cose, MessageTag.Sign1);
            verified = x509.isTypeAllowed(certificate, type) && message.validate(new OneKey(certificate.getPublicKey(), null));
        } catch (Exception e) {
            // no certificate, an unreadable key or message, or an unsupported algorithm: not verified
        }
        verificationResult.setCoseVerified(verified);
    }
}
