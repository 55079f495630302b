// Stand-in for the dgca decoder's CWT reader (upokecenter CBOR): claim 1 issuer, claim 4 expiry, claim -260/1 the HCERT.
package dgca.verifier.app.decoder.cbor;

import java.time.Instant;
import java.time.ZoneOffset;

import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import dgca.verifier.app.decoder.model.VerificationResult;

public class DefaultCborService implements CborService {
    private final GreenCertificateMapper mapper;

    public DefaultCborService(GreenCertificateMapper mapper) {
        this.mapper = mapper;
    }

    /** Null if the bytes are no CBOR map; the certificate inside is null if the CWT has no HCERT claim. */
    @Override
    public GreenCertificateData decodeData(byte[] cbor, VerificationResult verificationResult) {
        try {
            CBORObject cwt = CBORObject.DecodeFromBytes(cbor);
            CBORObject issuer = cwt.get(CBORObject.FromObject(1));
            CBORObject expiration = cwt.get(CBORObject.FromObject(4));
            CBORObject hcert = cwt.get(CBORObject.FromObject(-260));
            CBORObject dgc = hcert != null && hcert.getType() == CBORType.Map ? hcert.get(CBORObject.FromObject(1)) : null;

            return new GreenCertificateData(
                    dgc != null && dgc.getType() == CBORType.Map ? mapper.readValue(dgc, issuer != null && issuer.getType() == CBORType.TextString ? issuer.AsString() : null) : null,
                    expiration != null && expiration.isNumber() ? Instant.ofEpochSecond((long) expiration.AsDouble()).atZone(ZoneOffset.UTC) : null);
        } catch (Exception e) {
            return null;
        }
    }
}
