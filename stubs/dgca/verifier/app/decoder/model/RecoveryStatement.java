// Stand-in for the dgca decoder's recovery entry (HCERT "r" item).
package dgca.verifier.app.decoder.model;

/**
 * Carries only five fields of the HCERT recovery entry; the disease "tg" and certificate
 * identifier "ci" have no field here.
 */
public class RecoveryStatement {
    private final String dateOfFirstPositiveTest;   // fr
    private final String countryOfVaccination;      // co
    private final String certificateIssuer;         // is
    private final String certificateValidFrom;      // df
    private final String certificateValidUntil;     // du

    public RecoveryStatement(String dateOfFirstPositiveTest, String countryOfVaccination, String certificateIssuer,
                             String certificateValidFrom, String certificateValidUntil) {
        this.dateOfFirstPositiveTest = dateOfFirstPositiveTest;
        this.countryOfVaccination = countryOfVaccination;
        this.certificateIssuer = certificateIssuer;
        this.certificateValidFrom = certificateValidFrom;
        this.certificateValidUntil = certificateValidUntil;
    }

    public String getDateOfFirstPositiveTest() { return dateOfFirstPositiveTest; }
    public String getCountryOfVaccination() { return countryOfVaccination; }
    public String getCertificateIssuer() { return certificateIssuer; }
    public String getCertificateValidFrom() { return certificateValidFrom; }
    public String getCertificateValidUntil() { return certificateValidUntil; }
}
