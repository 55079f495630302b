/*
 * Carries the outcome of one decodeCode run: the error constructor sets only the message, while
 * the success constructor leaves the error empty and fills the decoded data, key id, issuer
 * country and expiry flag.
 */
package com.gartetec.mxpmobile.DGC;

import dgca.verifier.app.decoder.cbor.GreenCertificateData;
import dgca.verifier.app.decoder.model.VerificationResult;

public class DGCVerificationResult {
    boolean certificateExpired = false;
    VerificationResult verificationResult = null;
    GreenCertificateData greenCertificateData = null;
    String base64EncodedKid = "";
    String certificateIssuingCountryIsoCode = "";
    String error = "";

    public DGCVerificationResult(String errorMessage, VerificationResult verificationResult) {
        this.error = errorMessage;
        this.verificationResult = verificationResult;
    }

    public DGCVerificationResult(boolean certificateExpired, GreenCertificateData greenCertificateData, String base64EncodedKid,
                                 String certificateIssuingCountryIsoCode, VerificationResult verificationResult) {
        this.certificateExpired = certificateExpired;
        this.greenCertificateData = greenCertificateData;
        this.base64EncodedKid = base64EncodedKid;
        this.certificateIssuingCountryIsoCode = certificateIssuingCountryIsoCode;
        this.verificationResult = verificationResult;
    }

    /**
     * True only for an unexpired, decoded, key-matched result with no error; an error result
     * always fails because its data stays null.
     */
    public boolean isValid() {
        return !certificateExpired && greenCertificateData != null && !base64EncodedKid.isEmpty() && error.isEmpty();
    }
}
