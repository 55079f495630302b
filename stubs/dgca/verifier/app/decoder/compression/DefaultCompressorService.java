// Stand-in for the dgca decoder's zlib inflater (java.util.zip); records success in the VerificationResult.
package dgca.verifier.app.decoder.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import dgca.verifier.app.decoder.model.VerificationResult;

public class DefaultCompressorService implements CompressorService {
    @Override
    public byte[] decode(byte[] input, VerificationResult verificationResult) {
        verificationResult.setZlibDecoded(false);
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(input))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            verificationResult.setZlibDecoded(true);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
