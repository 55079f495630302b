// Stand-in for the dgca decoder's kind of green certificate, by which of the v/t/r lists it carries.
package dgca.verifier.app.decoder.model;

public enum CertificateType {
    VACCINATION, TEST, RECOVERY, UNKNOWN
}
