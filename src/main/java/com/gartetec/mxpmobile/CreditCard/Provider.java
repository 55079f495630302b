package com.gartetec.mxpmobile.CreditCard;

import android.nfc.tech.IsoDep;

import com.github.devnied.emvnfccard.exception.CommunicationException;
import com.github.devnied.emvnfccard.parser.IProvider;

import java.io.IOException;

/**
 * emvnfccard's link to the card: sends the parser's APDUs over the IsoDep tag that CreditCardNFC
 * has connected and set here.
 */
public class Provider implements IProvider {

    private IsoDep mTagCom;

    public void setmTagCom(IsoDep mTagCom) {
        this.mTagCom = mTagCom;
    }

    @Override
    public byte[] transceive(byte[] pCommand) throws CommunicationException {
        try {
            // mTagCom has to be set and connected before the parser runs; only the IOException's
            // message is passed on.
            return mTagCom.transceive(pCommand);
        } catch (IOException e) {
            throw new CommunicationException(e.getMessage());
        }
    }

    /**
     * The card's answer to select: its historical bytes, or for NFC-B cards the higher-layer
     * response.
     */
    @Override
    public byte[] getAt() {
        byte[] at = mTagCom.getHistoricalBytes();
        if (at == null) {
            // getHistoricalBytes gives null for tags that are not NFC-A, and getHiLayerResponse is
            // the NFC-B counterpart.
            at = mTagCom.getHiLayerResponse();
        }
        return at;
    }
}
