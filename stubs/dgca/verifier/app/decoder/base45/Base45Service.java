// Stand-in for the dgca decoder's Base45 service: turns the QR text into bytes.
package dgca.verifier.app.decoder.base45;

import dgca.verifier.app.decoder.model.VerificationResult;

public interface Base45Service {
    byte[] decode(String input, VerificationResult verificationResult);
}
