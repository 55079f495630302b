// Stand-in for the dgca decoder's holder name (HCERT "nam": gn, fn).
package dgca.verifier.app.decoder.model;

public class Person {
    private final String givenName;
    private final String familyName;

    public Person(String givenName, String familyName) {
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getGivenName() { return givenName; }
    public String getFamilyName() { return familyName; }
}
