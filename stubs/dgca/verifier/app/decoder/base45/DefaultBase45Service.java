// Stand-in for the dgca decoder's Base45 decoder (RFC 9285); records success in the VerificationResult.
package dgca.verifier.app.decoder.base45;

import java.io.ByteArrayOutputStream;

import dgca.verifier.app.decoder.model.VerificationResult;

public class DefaultBase45Service implements Base45Service {
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    @Override
    public byte[] decode(String input, VerificationResult verificationResult) {
        verificationResult.setBase45Decoded(false);
        if (input == null || input.length() % 3 == 1) {
            return new byte[0];
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < input.length(); i += 3) {
            int chunk = Math.min(3, input.length() - i);
            int value = 0;
            for (int j = chunk - 1; j >= 0; j--) {
                int digit = ALPHABET.indexOf(input.charAt(i + j));
                if (digit < 0) {
                    return new byte[0];
                }
                value = value * 45 + digit;
            }
            if (value > (chunk == 3 ? 0xFFFF : 0xFF)) {
                return new byte[0];
            }
            if (chunk == 3) {
                out.write(value >> 8);
            }
            out.write(value & 0xFF);
        }

        verificationResult.setBase45Decoded(true);
        return out.toByteArray();
    }
}
