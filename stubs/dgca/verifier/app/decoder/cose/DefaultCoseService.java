// Stand-in for the dgca decoder's COSE_Sign1 parser; hands on to cose-java for the CBOR structure.
package dgca.verifier.app.decoder.cose;

import COSE.HeaderKeys;
import COSE.Message;
import COSE.MessageTag;
import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import dgca.verifier.app.decoder.model.CoseData;
import dgca.verifier.app.decoder.model.VerificationResult;

public class DefaultCoseService implements CoseService {
    /** Returns the payload and the KID (protected header first, then unprotected), or null if it is no COSE_Sign1. */
    @Override
    public CoseData decode(byte[] input, VerificationResult verificationResult) {
        try {
            Message message = Message.DecodeFromBytes(input, MessageTag.Sign1);
            CBORObject kid = message.findAttribute(HeaderKeys.KID);
            return new CoseData(message.GetContent(), kid != null && kid.getType() == CBORType.ByteString ? kid.GetByteString() : null);
        } catch (Exception e) {
            return null;
        }
    }
}
