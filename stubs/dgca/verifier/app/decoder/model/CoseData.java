// Stand-in for the dgca decoder's COSE_Sign1 contents: the CBOR payload and the key id.
package dgca.verifier.app.decoder.model;

public class CoseData {
    private final byte[] cbor;
    private final byte[] kid;

    public CoseData(byte[] cbor, byte[] kid) {
        this.cbor = cbor;
        this.kid = kid;
    }

    public byte[] getCbor() { return cbor; }
    public byte[] getKid() { return kid; }
}
