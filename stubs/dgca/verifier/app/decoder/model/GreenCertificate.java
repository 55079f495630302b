// Stand-in for the dgca decoder's green certificate model (HCERT -260/1 plus the issuing country).
package dgca.verifier.app.decoder.model;

import java.util.List;

public class GreenCertificate {
    private final Person person;
    private final String dateOfBirth;
    private final String issuingCountry;
    private final List<Vaccination> vaccinations;
    private final List<Test> tests;
    private final List<RecoveryStatement> recoveryStatements;

    public GreenCertificate(Person person, String dateOfBirth, String issuingCountry, List<Vaccination> vaccinations,
                            List<Test> tests, List<RecoveryStatement> recoveryStatements) {
        this.person = person;
        this.dateOfBirth = dateOfBirth;
        this.issuingCountry = issuingCountry;
        this.vaccinations = vaccinations;
        this.tests = tests;
        this.recoveryStatements = recoveryStatements;
    }

    public Person getPerson() { return person; }
    public String getDateOfBirth() { return dateOfBirth; }
    public String getIssuingCountry() { return issuingCountry; }
    public List<Vaccination> getVaccinations() { return vaccinations; }
    public List<Test> getTests() { return tests; }
    public List<RecoveryStatement> getRecoveryStatements() { return recoveryStatements; }

    public CertificateType getType() {
        if (vaccinations != null && !vaccinations.isEmpty()) {
            return CertificateType.VACCINATION;
        }
        if (tests != null && !tests.isEmpty()) {
            return CertificateType.TEST;
        }
        if (recoveryStatements != null && !recoveryStatements.isEmpty()) {
            return CertificateType.RECOVERY;
        }
        return CertificateType.UNKNOWN;
    }
}
