// Stand-in for the dgca decoder's prefix check: strips the HCERT "HC1:" context prefix and records whether it was there.
package dgca.verifier.app.decoder.prefixvalidation;

import dgca.verifier.app.decoder.model.VerificationResult;

public class DefaultPrefixValidationService implements PrefixValidationService {
    private static final String PREFIX = "HC1:";

    @Override
    public String decode(String input, VerificationResult verificationResult) {
        boolean hasPrefix = input.startsWith(PREFIX);
        verificationResult.setContextPrefix(hasPrefix);
        return hasPrefix ? input.substring(PREFIX.length()) : input;
    }
}
