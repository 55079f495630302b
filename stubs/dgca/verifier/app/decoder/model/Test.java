// Stand-in for the dgca decoder's test entry (HCERT "t" item).
package dgca.verifier.app.decoder.model;

/**
 * Carries only seven fields of the HCERT test entry; the disease "tg", country "co", issuer "is"
 * and certificate identifier "ci" have no field here.
 */
public class Test {
    private final String typeOfTest;                // tt
    private final String testName;                  // nm
    private final String testNameAndManufacturer;   // ma
    private final String dateTimeOfCollection;      // sc
    private final String dateTimeOfTestResult;      // dr
    private final String testResult;                // tr
    private final String testingCentre;             // tc

    public Test(String typeOfTest, String testName, String testNameAndManufacturer, String dateTimeOfCollection,
                String dateTimeOfTestResult, String testResult, String testingCentre) {
        this.typeOfTest = typeOfTest;
        this.testName = testName;
        this.testNameAndManufacturer = testNameAndManufacturer;
        this.dateTimeOfCollection = dateTimeOfCollection;
        this.dateTimeOfTestResult = dateTimeOfTestResult;
        this.testResult = testResult;
        this.testingCentre = testingCentre;
    }

    public String getTypeOfTest() { return typeOfTest; }
    public String getTestName() { return testName; }
    public String getTestNameAndManufacturer() { return testNameAndManufacturer; }
    public String getDateTimeOfCollection() { return dateTimeOfCollection; }
    public String getDateTimeOfTestResult() { return dateTimeOfTestResult; }
    public String getTestResult() { return testResult; }
    public String getTestingCentre() { return testingCentre; }
}
