/*
 * Verifies green certificate QR payloads and reports each outcome to the web page as a JavaScript
 * event. Signer certificates and code-to-name tables arrive as Base64 JSON through
 * importCertificates. They are flattened into lookup objects, saved under the DGC_ keys and
 * reloaded when the single instance is first built. decodeQrCode runs decodeCode, which passes the
 * text through prefix removal, Base45, decompression, COSE, schema and CBOR stages, then checks
 * the signature against the stored certificates for the key id. The decoded fields are mapped to
 * JSON using the lookup tables, and the result leaves through sendData, sendMessage or sendError.
 */
package com.gartetec.mxpmobile.DGC;

import android.util.Base64;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;

import dgca.verifier.app.decoder.base45.Base45Service;
import dgca.verifier.app.decoder.base45.DefaultBase45Service;
import dgca.verifier.app.decoder.cbor.CborService;
import dgca.verifier.app.decoder.cbor.DefaultCborService;
import dgca.verifier.app.decoder.cbor.DefaultGreenCertificateMapper;
import dgca.verifier.app.decoder.cbor.GreenCertificateData;
import dgca.verifier.app.decoder.cbor.GreenCertificateMapper;
import dgca.verifier.app.decoder.compression.CompressorService;
import dgca.verifier.app.decoder.compression.DefaultCompressorService;
import dgca.verifier.app.decoder.cose.CoseService;
import dgca.verifier.app.decoder.cose.DefaultCoseService;
import dgca.verifier.app.decoder.cose.VerificationCryptoService;
import dgca.verifier.app.decoder.model.CertificateType;
import dgca.verifier.app.decoder.model.CoseData;
import dgca.verifier.app.decoder.model.GreenCertificate;
import dgca.verifier.app.decoder.model.RecoveryStatement;
import dgca.verifier.app.decoder.model.Test;
import dgca.verifier.app.decoder.model.Vaccination;
import dgca.verifier.app.decoder.model.VerificationResult;
import dgca.verifier.app.decoder.prefixvalidation.DefaultPrefixValidationService;
import dgca.verifier.app.decoder.prefixvalidation.PrefixValidationService;
import dgca.verifier.app.decoder.schema.DefaultSchemaValidator;
import dgca.verifier.app.decoder.schema.SchemaValidator;
import dgca.verifier.app.decoder.services.X509;

import java.time.format.DateTimeFormatter;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DGCVerification {
    WebActivity context;
    CoseService coseService;
    Base45Service base45Service;
    PrefixValidationService prefixValidationService;
    CompressorService compressorService;
    SchemaValidator schemaValidator;
    VerificationCryptoService cryptoService;
    GreenCertificateMapper greenCertificateMapper;
    CborService cborService;
    /**
     * Maps each key id string to a JSONArray of Base64 DER certificate strings, as built by
     * decodeCertificates; it is an empty object until an import or a stored copy provides entries.
     */
    JSONObject certificates;
    /**
     * This and the six tables below each map a value-set code to its display text; decodeQrCode
     * resolves certificate codes through them with getLookupName.
     */
    JSONObject vaccinations;
    JSONObject manufacturers;
    JSONObject vaccineTypes;
    JSONObject diseases;
    JSONObject results;
    JSONObject testTypes;
    JSONObject testNames;

    private static DGCVerification singleton = null;
    /**
     * Storage keys under which importCertificates saves each table's JSON text and the constructor
     * reads it back through loadJson.
     */
    private final String CERTIFICATES_KEY = "DGC_Certificates";
    private final String VACCINATIONS_KEY = "DGC_Vaccinations";
    private final String MANUFACTURERS_KEY = "DGC_Manufacturers";
    private final String VACCINE_TYPES_KEY = "DGC_VaccineTypes";
    private final String DISEASES_KEY = "DGC_Diseases";
    private final String RESULTS_KEY = "DGC_Results";
    private final String TEST_TYPES_KEY = "DGC_TestTypes";
    private final String TEST_NAMES_KEY = "DGC_TestNames";

    //constructor
    private DGCVerification(WebActivity context) {
        // The context must be set before the loadJson calls below, because loadJson reads storage
        // through it.
        this.context = context;

        //Dependencies
        coseService = new DefaultCoseService();
        base45Service = new DefaultBase45Service();
        prefixValidationService = new DefaultPrefixValidationService();
        compressorService = new DefaultCompressorService();
        schemaValidator = new DefaultSchemaValidator();
        cryptoService = new VerificationCryptoService(new X509());
        greenCertificateMapper = new DefaultGreenCertificateMapper();
        // The CBOR service takes the mapper created on the line above, which turns decoded CBOR
        // into GreenCertificate objects.
        cborService = new DefaultCborService(greenCertificateMapper);

        // load cached values
        certificates = loadJson(CERTIFICATES_KEY);
        vaccinations = loadJson(VACCINATIONS_KEY);
        manufacturers = loadJson(MANUFACTURERS_KEY);
        vaccineTypes = loadJson(VACCINE_TYPES_KEY);
        diseases = loadJson(DISEASES_KEY);
        results = loadJson(RESULTS_KEY);
        testTypes = loadJson(TEST_TYPES_KEY);
        testNames = loadJson(TEST_NAMES_KEY);
    }

    //singleton
    static public DGCVerification GetInstance(WebActivity context) {
        // The instance holds the latest caller's activity, so a finished one is not kept.
        if (singleton == null) {
            // The constructor, and with it the load of stored tables, runs only on the first call;
            // later calls reuse the in-memory tables and only swap the context.
            singleton = new DGCVerification(context);
        }
        singleton.context = context;

        return singleton;
    }

    /**
     * Posts exactly one error or data event per call and returns nothing to the caller.
     */
    public void decodeQrCode(String qrCodeData) {
        //First, check that everything is up and running
        if (certificates == null) {
            sendError("Please load public keys and first.");
            return;
        }

        //process QR code
        DGCVerificationResult result = decodeCode(qrCodeData);

        //check result
        if (!result.error.isEmpty()) {
            sendError(result.error);
        } else {
            // For a vaccination certificate this ends up as an object with first_name, last_name,
            // dob, issuer, expiration, expired, type set to vaccination, and a vaccinations array
            // of per-dose objects.
            JSONObject responseData = new JSONObject();

            GreenCertificate certificate = result.greenCertificateData.getGreenCertificate();

            try {
                // Locale.ROOT keeps the upper-casing independent of the device language, so a name
                // turns into the same letters on every device.
                responseData.put("first_name", certificate.getPerson().getGivenName().toUpperCase(Locale.ROOT));
                responseData.put("last_name", certificate.getPerson().getFamilyName().toUpperCase(Locale.ROOT));
                responseData.put("dob", certificate.getDateOfBirth());
                responseData.put("issuer", certificate.getIssuingCountry().toUpperCase(Locale.ROOT));
                // expiration comes from the certificate payload in yyyy-MM-dd form, while expired
                // is the signer certificate's notAfter check made in decodeCode, so the two values
                // can disagree.
                responseData.put("expiration",result.greenCertificateData.getExpirationTime().format(DateTimeFormatter.ISO_LOCAL_DATE));
                responseData.put("expired", result.certificateExpired);

                // Each branch writes a type string and an array that stays empty when the
                // certificate carries no entries of that kind; the default case writes only type
                // unknown.
                switch (certificate.getType()) {
                    case VACCINATION:
                        responseData.put("type", "vaccination");
                        responseData.put("vaccinations", new JSONArray());

                        if (certificate.getVaccinations() != null) {
                            for (Vaccination vaccination : certificate.getVaccinations()) {
                                JSONObject vData = new JSONObject();
                                vData.put("dose", vaccination.getDoseNumber());
                                // Codes are replaced by display names from the imported tables,
                                // and a code with no entry becomes an empty string rather than the
                                // raw code.
                                vData.put("vaccine", getLookupName(vaccinations, vaccination.getMedicinalProduct()));
                                vData.put("date", vaccination.getDateOfVaccination());
                                vData.put("country", vaccination.getCountryOfVaccination());
                                vData.put("totalDoses", vaccination.getTotalSeriesOfDoses());
                                vData.put("issuer", vaccination.getCertificateIssuer());
                                vData.put("vaccineType", getLookupName(vaccineTypes, vaccination.getVaccine()));
                                vData.put("disease", getLookupName(diseases, vaccination.getDisease()));
                                vData.put("manufacturer", getLookupName(manufacturers, vaccination.getManufacturer()));
                                responseData.getJSONArray("vaccinations").put(vData);
                            }
                        }
                        break;

                    case TEST:
                        responseData.put("type", "test");
                        responseData.put("tests", new JSONArray());

                        if (certificate.getTests() != null) {
                            for (Test t : certificate.getTests()) {
                                JSONObject tData = new JSONObject();
                                tData.put("dateCollection", t.getDateTimeOfCollection());
                                tData.put("dateResult", t.getDateTimeOfTestResult());
                                // The test name is passed through as stored, while manufacturer,
                                // type and result are resolved through the lookup tables.
                                tData.put("name", t.getTestName());
                                tData.put("manufacturer", getLookupName(testNames, t.getTestNameAndManufacturer()));
                                tData.put("type", getLookupName(testTypes, t.getTypeOfTest()));
                                tData.put("result", getLookupName(results, t.getTestResult()));
                                tData.put("testingCentre", t.getTestingCentre());
                                responseData.getJSONArray("tests").put(tData);
                            }
                        }
                        break;

                    case RECOVERY:
                        responseData.put("type", "recovery");
                        responseData.put("recoveries", new JSONArray());

                        if (certificate.getRecoveryStatements() != null) {
                            for (RecoveryStatement r : certificate.getRecoveryStatements()) {
                                JSONObject rData = new JSONObject();
                                rData.put("date", r.getDateOfFirstPositiveTest());
                                rData.put("validFrom", r.getCertificateValidFrom());
                                rData.put("validTo", r.getCertificateValidUntil());
                                rData.put("countryOfVaccination", r.getCountryOfVaccination());
                                rData.put("issuer", r.getCertificateIssuer());
                                responseData.getJSONArray("recoveries").put(rData);
                            }
                        }
                        break;

                    default:
                        responseData.put("type", "unknown");
                        break;
                }

                sendData(responseData);
            } catch (Exception e) {
                e.printStackTrace();
                sendError(e.getMessage());
            }
        }
    }

    /**
     * Each stage records its outcome in the shared verificationResult. The flag or return value
     * checked after a call decides whether to stop with that stage's message. Otherwise the run
     * continues to the signature check.
     */
    private DGCVerificationResult decodeCode(String code) {
        VerificationResult verificationResult = new VerificationResult();

        //Check if data read
        if (code == null || code.isEmpty()) {
            return new DGCVerificationResult("QR code could not be verified. Incorrect QR code (QR code is empty)", verificationResult);
        }

        //part 1: decode and validate from base45
        String[] codeParts = code.split("\\\\n");
        code = codeParts[0];
        // The prefix outcome is written into verificationResult but is not checked here; the
        // Base45 flag below is the first check.
        code = prefixValidationService.decode(code, verificationResult);
        byte[] base45Decoded = base45Service.decode(code, verificationResult);

        if (!verificationResult.getBase45Decoded()) {
            return new DGCVerificationResult("QR code could not be verified. Incorrect QR code (could not decode base45)", verificationResult);
        }

        //part 2: decompress COSE
        byte[] data = compressorService.decode(base45Decoded, verificationResult);

        // data holds the decompressed COSE message and is kept, because the signature check in
        // part 6 runs on these same bytes.
        if (data == null || !verificationResult.getZlibDecoded()) {
            return new DGCVerificationResult("QR code could not be verified. Incorrect QR code (could not decompress data)", verificationResult);
        }

        //part 3: extract COSE (CBOR)
        CoseData extracted = coseService.decode(data, verificationResult);

        if (extracted == null) {
            return new DGCVerificationResult("QR code could not be verified. Incorrect QR code (could not decode COSE)", verificationResult);
        }

        // The key id from the COSE header selects which stored certificates may have signed the
        // message.
        byte[] kid = extracted.getKid();
        if (kid == null) {
            return new DGCVerificationResult("QR code could not be verified. Incorrect QR code (could not extract KID from COSE)", verificationResult);
        }

        //part 4: extract greenCertificate (CWT)
        schemaValidator.validate(extracted.getCbor(), verificationResult);
        // The schema validation on the line above only records its result, and decoding goes on
        // whatever it found.
        GreenCertificateData greenCertificateData = cborService.decodeData(extracted.getCbor(), verificationResult);

        if (greenCertificateData == null) {
            return new DGCVerificationResult("QR code could not be verified. Incorrect QR code (could not extract green certificate)", verificationResult);
        }

        // The type falls back to UNKNOWN when the payload holds no green certificate, and it is
        // handed to the crypto check below.
        CertificateType certificateType = CertificateType.UNKNOWN;
        if (greenCertificateData.getGreenCertificate() != null) {
            certificateType = greenCertificateData.getGreenCertificate().getType();
        }

        //part 5: get certificates for KID
        String base64EncodedKid = Helper.byteToBase64(kid);
        // The stored table is keyed by the kid strings from the imported trust list, so the raw
        // kid bytes are encoded with Helper.byteToBase64 to match them.
        List<Certificate> certificates = getCertificatesBy(base64EncodedKid);

        if (certificates.isEmpty()) {
            return new DGCVerificationResult(String.format("QR code could not be verified. Public keys are missing.", base64EncodedKid), verificationResult);
        }

        //part 6: validate signature
        boolean verified = false;
        boolean certificateExpired = false;
        String certificateIssuingCountryIsoCode = "";

        // Several certificates can share one key id; each is tried in stored order, and the first
        // one whose check sets the COSE flag ends the loop.
        for (Certificate cert : certificates) {
            cryptoService.validate(data, cert, verificationResult, certificateType);

            if (verificationResult.getCoseVerified()) {
                verified = true;

                if (cert instanceof X509Certificate) {
                    X509Certificate x509Certificate = (X509Certificate) cert;
                    certificateIssuingCountryIsoCode = getIssuerCountry(x509Certificate);

                    if (x509Certificate.getNotAfter() != null) {
                        // expired is true when the signer certificate's notAfter lies before now;
                        // a certificate that is not X509 leaves it false and the issuer country
                        // empty.
                        certificateExpired = x509Certificate.getNotAfter().before(new Date());
                    }
                }
                break;
            }
        }

        // Reached when certificates exist for the key id but none of them verifies the signature.
        if(!verified) {
            return new DGCVerificationResult(String.format("QR code could not be verified. Public key is missing. (%s)", base64EncodedKid), verificationResult);
        }

        return new DGCVerificationResult(certificateExpired, greenCertificateData, base64EncodedKid, certificateIssuingCountryIsoCode, verificationResult);
    }

    /**
     * Returns an empty list for an unknown kid; a JSON read error stops the loop and returns the
     * certificates converted so far.
     */
    private List<Certificate> getCertificatesBy(String kid) {
        List<Certificate> result = new ArrayList<>();

        if (certificates.has(kid)) {
            try {
                JSONArray storedCertificates = certificates.getJSONArray(kid);
                for (int i = 0; i < storedCertificates.length(); i++) {
                    String encodedCertificate = storedCertificates.getString(i);
                    result.add(base64ToX509Certificate(encodedCertificate));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * With a table such as {X1: Name One}, looking up X1 gives Name One and looking up X2 gives an
     * empty string, so a missing entry never throws.
     */
    private static String getLookupName(JSONObject collection, String lookup) {
        if (collection.has(lookup)) {
            try {
                return collection.getString(lookup);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    private void sendMessage(String message) {
        JSInterface jsInterface = JSInterface.getSingleton();

        // When no JSInterface singleton exists, the message is dropped without notice; sendData
        // and sendError behave the same way.
        if (jsInterface != null) {
            // quote as a JS string literal so the text cannot break out of the event script
            jsInterface.sendJSEvent(String.format("NativeEvent('CovidQR', {type:'message', result:%s})", JSONObject.quote(String.valueOf(message))));
        }
    }

    private void sendData(JSONObject data) {
        JSInterface jsInterface = JSInterface.getSingleton();

        if (jsInterface != null) {
            // The JSON object's text is embedded directly as an object literal in the NativeEvent
            // call.
            jsInterface.sendJSEvent(String.format("NativeEvent('CovidQR', {type:'data', result:%s})", data.toString()));
        }
    }

    private void sendError(String message) {
        JSInterface jsInterface = JSInterface.getSingleton();

        if (jsInterface != null) {
            // quote as a JS string literal so the text cannot break out of the event script
            jsInterface.sendJSEvent(String.format("NativeEvent('CovidQR', {type:'error', result:%s})", JSONObject.quote(String.valueOf(message))));
        }
    }

    /**
     * Returns an empty object when nothing is stored or the stored text is not valid JSON, so the
     * tables are never null after construction.
     */
    private JSONObject loadJson(String setting) {
        String value = Helper.loadString(context, setting, "");
        JSONObject result = new JSONObject();

        if (!value.isEmpty()) {
            try {
                result = new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Each argument is Base64-encoded JSON; the certificate string must be non-empty, while an
     * empty lookup string yields an empty table. All eight tables are decoded before any is saved,
     * so a failure saves nothing, though fields assigned before the failing decode keep their new
     * values in memory. The failure message goes out as an error event.
     */
    public void importCertificates(String certificateString, String vaccinationString, String manufacturerString, String typeString, String diseaseString, String resultString, String testTypeString, String testNameString) {
        if (certificateString.isEmpty()) {
            sendError("Certificate data is empty.");
            return;
        }

        try {
            certificates = decodeCertificates(certificateString);
            vaccinations = decodeLookup(vaccinationString);
            manufacturers = decodeLookup(manufacturerString);
            vaccineTypes = decodeLookup(typeString);
            diseases = decodeLookup(diseaseString);
            results = decodeLookup(resultString);
            testTypes = decodeLookup(testTypeString);
            testNames = decodeLookup(testNameString);

            Helper.saveString(context, CERTIFICATES_KEY, certificates.toString());
            Helper.saveString(context, VACCINATIONS_KEY, vaccinations.toString());
            Helper.saveString(context, MANUFACTURERS_KEY, manufacturers.toString());
            Helper.saveString(context, VACCINE_TYPES_KEY, vaccineTypes.toString());
            Helper.saveString(context, DISEASES_KEY, diseases.toString());
            Helper.saveString(context, RESULTS_KEY, results.toString());
            Helper.saveString(context, TEST_TYPES_KEY, testTypes.toString());
            Helper.saveString(context, TEST_NAMES_KEY, testNames.toString());

            sendMessage("Imported signature and vaccine data.");
        } catch (Exception e) {
            sendError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Expects JSON like {valueSetValues: {A: {display: Alpha}}} and returns {A: Alpha}. Entries
     * that are not objects are skipped, while an object without display throws and aborts the
     * import. An empty input decodes to no bytes and gives an empty table.
     */
    private JSONObject decodeLookup(String base64String) throws JSONException {
        JSONObject result = new JSONObject();

        byte[] data = Base64.decode(base64String, Base64.NO_WRAP);

        if (data.length > 0) {
            JSONObject certificatesObj = new JSONObject(new String(data));

            if (certificatesObj.has("valueSetValues") && certificatesObj.get("valueSetValues") instanceof JSONObject) {
                JSONObject vsv = certificatesObj.getJSONObject("valueSetValues");
                Iterator<String> keys = vsv.keys();

                while (keys.hasNext()) {
                    String key = keys.next();

                    if (vsv.has(key) && vsv.get(key) instanceof JSONObject) {
                        JSONObject lookup = vsv.getJSONObject(key);
                        result.put(key, lookup.getString("display"));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Expects JSON of the form {dsc_trust_list: {group: {keys: [{kid: K, x5c: [Base64 DER,
     * ...]}]}}} and returns K mapped to an array of certificate strings. Equal kids from different
     * groups or entries collect in one array.
     */
    private JSONObject decodeCertificates(String base64String) throws JSONException {
        JSONObject result = new JSONObject();

        byte[] data = Base64.decode(base64String, Base64.NO_WRAP);
        JSONObject certificatesObj = new JSONObject(new String(data));

        if (certificatesObj.has("dsc_trust_list") && certificatesObj.get("dsc_trust_list") instanceof JSONObject) {
            JSONObject trustList = certificatesObj.getJSONObject("dsc_trust_list");
            Iterator<String> keys = trustList.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                if (trustList.has(key) && trustList.get(key) instanceof JSONObject) {
                    JSONObject node = trustList.getJSONObject(key);

                    if (node.has("keys") && node.get("keys") instanceof JSONArray) {
                        JSONArray keysArray = node.getJSONArray("keys");

                        for (int j = 0; j < keysArray.length(); j++) {
                            if (keysArray.get(j) instanceof JSONObject) {
                                JSONObject innerNode = keysArray.getJSONObject(j); // with kid and x5c
                                // A key object without kid throws JSONException, which aborts the
                                // whole import.
                                String kid = innerNode.getString("kid");

                                // Entries with an empty kid or an empty or non-array x5c are
                                // skipped, a missing x5c throws, and only the first x5c
                                // certificate of each entry is stored.
                                if (!kid.isEmpty() && innerNode.get("x5c") instanceof JSONArray && innerNode.getJSONArray("x5c").length() > 0) {
                                    if (!result.has(kid)) {
                                        result.put(kid, new JSONArray());
                                    }

                                    result.getJSONArray(kid).put(innerNode.getJSONArray("x5c").getString(0));
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null, after logging, when the decoded bytes do not form a valid X.509 certificate.
     */
    private static X509Certificate base64ToX509Certificate(String base64) {
        byte[] decoded = Base64.decode(base64, Base64.NO_WRAP);
        ByteArrayInputStream in = new ByteArrayInputStream(decoded);
        CertificateFactory certFactory = null;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certFactory.generateCertificate(in);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getName returns the RFC 2253 form, so an issuer such as CN=CSCA,O=Health,C=DE gives DE, and
     * an issuer without C= gives an empty string.
     */
    private String getIssuerCountry(X509Certificate x509Certificate) {
        // Load Principal Name from Certificate
        String issuerName = x509Certificate.getIssuerX500Principal().getName();

        // First, match everything after C=, skipping chars that are escaped with `\,` (comma)
        Pattern pattern = Pattern.compile("C=((?:[^,]|\\\\,)+)");
        Matcher matcher = pattern.matcher(issuerName);

        if (matcher.find()) {
            return matcher.group(1); // the first capture group
        }

        return "";
    }
}
