// Stand-in for the dgca decoder's COSE service: opens the COSE_Sign1 envelope.
package dgca.verifier.app.decoder.cose;

import dgca.verifier.app.decoder.model.CoseData;
import dgca.verifier.app.decoder.model.VerificationResult;

public interface CoseService {
    CoseData decode(byte[] input, VerificationResult verificationResult);
}
