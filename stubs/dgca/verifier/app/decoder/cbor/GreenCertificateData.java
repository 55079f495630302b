// Stand-in for the dgca decoder's decoded CWT: the green certificate and the CWT expiry (claim 4).
package dgca.verifier.app.decoder.cbor;

import java.time.ZonedDateTime;

import dgca.verifier.app.decoder.model.GreenCertificate;

public class GreenCertificateData {
    private final GreenCertificate greenCertificate;
    private final ZonedDateTime expirationTime;

    public GreenCertificateData(GreenCertificate greenCertificate, ZonedDateTime expirationTime) {
        this.greenCertificate = greenCertificate;
        this.expirationTime = expirationTime;
    }

    public GreenCertificate getGreenCertificate() { return greenCertificate; }
    public ZonedDateTime getExpirationTime() { return expirationTime; }
}
