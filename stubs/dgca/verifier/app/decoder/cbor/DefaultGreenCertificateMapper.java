// Stand-in for the dgca decoder's mapper: reads the HCERT "eu_dgc_v1" CBOR map (nam, dob, v, t, r) into the model.
package dgca.verifier.app.decoder.cbor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import dgca.verifier.app.decoder.model.GreenCertificate;
import dgca.verifier.app.decoder.model.Person;
import dgca.verifier.app.decoder.model.RecoveryStatement;
import dgca.verifier.app.decoder.model.Test;
import dgca.verifier.app.decoder.model.Vaccination;

public class DefaultGreenCertificateMapper implements GreenCertificateMapper {
    /** The issuing country is the CWT issuer, or else the country of the first v/t/r entry. */
    @Override
    public GreenCertificate readValue(CBORObject dgc, String issuer) {
        CBORObject name = dgc.get("nam");
        List<Vaccination> vaccinations = list(dgc, "v", v -> new Vaccination(text(v, "tg"), text(v, "vp"), text(v, "mp"),
                text(v, "ma"), number(v, "dn"), number(v, "sd"), text(v, "dt"), text(v, "co"), text(v, "is")));
        List<Test> tests = list(dgc, "t", t -> new Test(text(t, "tt"), text(t, "nm"), text(t, "ma"), text(t, "sc"),
                text(t, "dr"), text(t, "tr"), text(t, "tc")));
        List<RecoveryStatement> recoveries = list(dgc, "r", r -> new RecoveryStatement(text(r, "fr"), text(r, "co"),
                text(r, "is"), text(r, "df"), text(r, "du")));

        for (String key : new String[]{"v", "t", "r"}) {
            List<String> countries = list(dgc, key, entry -> text(entry, "co"));
            if (issuer == null && countries != null && !countries.isEmpty()) {
                issuer = countries.get(0);
            }
        }

        return new GreenCertificate(name != null && name.getType() == CBORType.Map ? new Person(text(name, "gn"), text(name, "fn")) : null,
                text(dgc, "dob"), issuer, vaccinations, tests, recoveries);
    }

    private static <T> List<T> list(CBORObject dgc, String key, Function<CBORObject, T> read) {
        CBORObject array = dgc.get(key);
        if (array == null || array.getType() != CBORType.Array) {
            return null;
        }

        List<T> result = new ArrayList<>();
        for (CBORObject entry : array.getValues()) {
            if (entry.getType() == CBORType.Map) {
                result.add(read.apply(entry));
            }
        }
        return result;
    }

    private static String text(CBORObject map, String key) {
        CBORObject value = map.get(key);
        return value != null && value.getType() == CBORType.TextString ? value.AsString() : null;
    }

    private static int number(CBORObject map, String key) {
        CBORObject value = map.get(key);
        return value != null && value.getType() == CBORType.Integer ? value.AsInt32Value() : 0;
    }
}
