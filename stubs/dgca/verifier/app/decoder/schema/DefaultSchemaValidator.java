// Stand-in for the dgca decoder's schema check: the HCERT fields the model reads are present with their types (recorded only).
package dgca.verifier.app.decoder.schema;

import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import dgca.verifier.app.decoder.model.VerificationResult;

public class DefaultSchemaValidator implements SchemaValidator {
    // required text fields per entry list; a leading '#' marks an integer
    private static final String[][] ENTRIES = {
            {"v", "tg vp mp ma #dn #sd dt co is ci"},
            {"t", "tg tt sc tr co is ci"},
            {"r", "tg fr co is df du ci"},
    };

    /** Valid: a CWT with -260/1 holding ver, nam.fnt, dob and exactly one non-empty v/t/r list of complete entries. */
    @Override
    public boolean validate(byte[] cbor, VerificationResult verificationResult) {
        boolean valid = false;
        try {
            CBORObject dgc = CBORObject.DecodeFromBytes(cbor).get(CBORObject.FromObject(-260)).get(CBORObject.FromObject(1));
            valid = has(dgc, "ver dob") && dgc.get("nam").getType() == CBORType.Map && has(dgc.get("nam"), "fnt");

            int lists = 0;
            for (String[] entry : ENTRIES) {
                CBORObject array = dgc.get(entry[0]);
                if (array == null) {
                    continue;
                }
                lists++;
                valid &= array.getType() == CBORType.Array && array.size() > 0;
                for (CBORObject item : array.getValues()) {
                    valid &= item.getType() == CBORType.Map && has(item, entry[1]);
                }
            }
            valid &= lists == 1;
        } catch (Exception e) {
            valid = false;
        }
        verificationResult.setSchemaValidated(valid);
        return valid;
    }

    private static boolean has(CBORObject map, String fields) {
        for (String field : fields.split(" ")) {
            boolean integer = field.startsWith("#");
            CBORObject value = map.get(integer ? field.substring(1) : field);
            if (value == null || value.getType() != (integer ? CBORType.Integer : CBORType.TextString)) {
                return false;
            }
        }
        return true;
    }
}
