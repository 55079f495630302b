// Stand-in for the dgca decoder's HCERT schema check.
package dgca.verifier.app.decoder.schema;

import dgca.verifier.app.decoder.model.VerificationResult;

public interface SchemaValidator {
    boolean validate(byte[] cbor, VerificationResult verificationResult);
}
