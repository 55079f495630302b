// Stand-in for the dgca decoder's vaccination entry (HCERT "v" item).
package dgca.verifier.app.decoder.model;

/**
 * Carries nine fields of the HCERT vaccination entry; the certificate identifier "ci" has no field
 * here.
 */
public class Vaccination {
    private final String disease;               // tg
    private final String vaccine;               // vp
    private final String medicinalProduct;      // mp
    private final String manufacturer;          // ma
    private final int doseNumber;               // dn
    private final int totalSeriesOfDoses;       // sd
    private final String dateOfVaccination;     // dt
    private final String countryOfVaccination; // co
    private final String certificateIssuer;     // is

    public Vaccination(String disease, String vaccine, String medicinalProduct, String manufacturer, int doseNumber,
                       int totalSeriesOfDoses, String dateOfVaccination, String countryOfVaccination, String certificateIssuer) {
        this.disease = disease;
        this.vaccine = vaccine;
        this.medicinalProduct = medicinalProduct;
        this.manufacturer = manufacturer;
        this.doseNumber = doseNumber;
        this.totalSeriesOfDoses = totalSeriesOfDoses;
        this.dateOfVaccination = dateOfVaccination;
        this.countryOfVaccination = countryOfVaccination;
        this.certificateIssuer = certificateIssuer;
    }

    public String getDisease() { return disease; }
    public String getVaccine() { return vaccine; }
    public String getMedicinalProduct() { return medicinalProduct; }
    public String getManufacturer() { return manufacturer; }
    public int getDoseNumber() { return doseNumber; }
    public int getTotalSeriesOfDoses() { return totalSeriesOfDoses; }
    public String getDateOfVaccination() { return dateOfVaccination; }
    public String getCountryOfVaccination() { return countryOfVaccination; }
    public String getCertificateIssuer() { return certificateIssuer; }
}
