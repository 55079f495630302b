// Stand-in for the dgca decoder's decompression service.
package dgca.verifier.app.decoder.compression;

import dgca.verifier.app.decoder.model.VerificationResult;

public interface CompressorService {
    byte[] decode(byte[] input, VerificationResult verificationResult);
}
