// Stand-in for the dgca decoder's record of which decoding and verification steps succeeded.
package dgca.verifier.app.decoder.model;

/**
 * contextPrefix and schemaValidated have setters but no getters, so callers can record these two
 * steps but can never read them back.
 */
public class VerificationResult {
    private boolean contextPrefix;
    private boolean base45Decoded;
    private boolean zlibDecoded;
    private boolean schemaValidated;
    private boolean coseVerified;

    public void setContextPrefix(boolean contextPrefix) { this.contextPrefix = contextPrefix; }
    public boolean getBase45Decoded() { return base45Decoded; }
    public void setBase45Decoded(boolean base45Decoded) { this.base45Decoded = base45Decoded; }
    public boolean getZlibDecoded() { return zlibDecoded; }
    public void setZlibDecoded(boolean zlibDecoded) { this.zlibDecoded = zlibDecoded; }
    public void setSchemaValidated(boolean schemaValidated) { this.schemaValidated = schemaValidated; }
    public boolean getCoseVerified() { return coseVerified; }
    public void setCoseVerified(boolean coseVerified) { this.coseVerified = coseVerified; }
}
