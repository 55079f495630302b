// Stand-in for the dgca decoder's prefix check of the QR text.
package dgca.verifier.app.decoder.prefixvalidation;

import dgca.verifier.app.decoder.model.VerificationResult;

public interface PrefixValidationService {
    String decode(String input, VerificationResult verificationResult);
}
