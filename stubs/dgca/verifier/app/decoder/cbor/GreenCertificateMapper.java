// Stand-in for the dgca decoder's mapper from the HCERT CBOR map to the GreenCertificate model.
package dgca.verifier.app.decoder.cbor;

import com.upokecenter.cbor.CBORObject;

import dgca.verifier.app.decoder.model.GreenCertificate;

public interface GreenCertificateMapper {
    GreenCertificate readValue(CBORObject dgc, String issuer);
}
