/*
 * Reads a passport chip over NFC on a background AsyncTask: it opens the card, selects the applet,
 * performs BAC, reads DG1 (MRZ, only logged) and the first DG2 face image, then hands the bitmap
 * or an error message to the delegate on the UI thread. The BAC key comes from values set with
 * setPassportKey or, failing that, from the passport last read by PassportOCR. The error field is
 * shared between the background step, which writes it, and onPostExecute, which reads it;
 * handlePassportNFC resets it before each run.
 */
package com.gartetec.mxpmobile.Passport;

import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import at.valtedor.android.apps.imagedecoder.BitmapImageFactory;

import com.gartetec.mxpmobile.NFC.NFCHandler;
import com.gartetec.mxpmobile.Util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import net.sf.scuba.smartcards.IsoDepCardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.DG1File;
import org.jmrtd.lds.DG2File;
import org.jmrtd.lds.FaceImageInfo;
import org.jmrtd.lds.FaceInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PassportNFC {
    private static final String LOG_TAG = "MXP Mobile PassportNFC";
    private String error;
    private NFCHandler.NFCHandlerDelegate delegate;

    public PassportNFC(NFCHandler.NFCHandlerDelegate delegate) {
        this.delegate = delegate;
        // Puts the Spongy Castle provider first in the JCA preference order for the crypto used in
        // the chip session; this runs on every construction.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private class AsyncPassportRead extends AsyncTask<IsoDep, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(IsoDep... tags) {

            Bitmap faceImage = null;
            // Only the first tag passed to execute is used.
            IsoDep tag = tags [0];

            PassportService ps = null; InputStream dg1In = null, dg2In = null;
            try {

                IsoDepCardService service = new IsoDepCardService(tag);
                ps = new PassportService(service);

                // The order matters: the applet must be selected and BAC completed before the DG1
                // and DG2 streams can be read.
                ps.open();
                ps.sendSelectApplet(false);
                publishProgress("Authenticating NFC");
                BACKey key = getBACKey();
                // If key building fails, its wrapped message ends up in error through the outer
                // catch, e.g. "BAC key failed (Please scan the passport with the camera first)".
                ps.doBAC(key);
                dg1In = ps.getInputStream(PassportService.EF_DG1); //dg1 file
                DG1File dg1File = (DG1File) LDSFileUtil.getLDSFile(PassportService.EF_DG1, dg1In);
                Logger.i(LOG_TAG, dg1File.getMRZInfo().toString().trim());

                publishProgress("Reading Photo");
                dg2In = ps.getInputStream(PassportService.EF_DG2); //dg2 file
                DG2File dg2File = (DG2File) LDSFileUtil.getLDSFile(PassportService.EF_DG2, dg2In);
                List<FaceImageInfo> allFaceImageInfos = new ArrayList<>();
                for (FaceInfo faceInfo: dg2File.getFaceInfos()) {
                    allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
                }
                if (!allFaceImageInfos.isEmpty()) {
                    try {
                        FaceImageInfo faceImageInfo = allFaceImageInfos.iterator().next();
                        InputStream faceImageInputStream = faceImageInfo.getImageInputStream();
                        byte[] buffer = new byte[faceImageInfo.getImageLength()];
                        // The buffer is sized from the declared image length, and decoding is
                        // tried whenever read returns a positive count.
                        int readBytes = faceImageInputStream.read(buffer, 0, faceImageInfo.getImageLength());
                        if (readBytes > 0) {
                            BitmapImageFactory bif = BitmapImageFactory.get(buffer);
                            if( bif != null )
                                faceImage = bif.getImage();
                            else
                                error = "Image Decoding Failed";
                        }
                    } catch (Exception e) {
                        error = e.getMessage();
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // A mutual-authentication failure from BAC is shown as a short fixed message; any
                // other exception keeps its own message, which may be null.
                if( e.getMessage() != null && e.getMessage().contains("Mutual authentication failed") )
                    error = "BAC Authentication Failed";
                else
                    error = e.getMessage();
                e.printStackTrace();
            }
            finally {
                // A close failure is the error only when the read itself gave none, so the read's
                // reason is the one shown.
                if( ps != null ) try { ps.close(); } catch (Exception e) { if( error == null || error.isEmpty() ) error = e.getMessage(); e.printStackTrace(); }
                if( dg1In != null ) try { dg1In.close(); } catch (IOException e) { if( error == null || error.isEmpty() ) error = e.getMessage(); e.printStackTrace(); }
                if( dg2In != null ) try { dg2In.close(); } catch (IOException e) { if( error == null || error.isEmpty() ) error = e.getMessage(); e.printStackTrace(); }
            }

            return faceImage;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            delegate.nfcProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            delegate.nfcStart();
        }

        @Override
        protected void onPostExecute(Bitmap faceImage) {
            // nfcEnd is called before either outcome. An empty error gives just "Reading NFC chip
            // failed"; otherwise the message is appended, e.g. "Reading NFC chip failed (BAC
            // Authentication Failed)".
            super.onPostExecute(faceImage);
            delegate.nfcEnd();
            if( faceImage != null )
                delegate.nfcResult(NFCHandler.NFCResultType.PASSPORT_IMAGE, faceImage);
            else
                delegate.nfcError("Reading NFC chip failed" + (error != null && error.length() > 0 ? " (" + error + ")": ""));
        }
    }

    public void handlePassportNFC(Tag tag) {
        // Resets error to "" so a message from an earlier run is not reported and the close
        // handlers can tell whether this read already set one.
        error = "";
        AsyncPassportRead task = new AsyncPassportRead();
        task.execute(IsoDep.get(tag));
    }

    /**
     * Runs on the caller's thread and does blocking card I/O. It returns true only if opening and
     * applet selection both succeed; any exception gives false.
     */
    public boolean isTagPassport(Tag tag) {
        PassportService service = null;
        try {
            IsoDep isoDep = IsoDep.get(tag);
            net.sf.scuba.smartcards.CardService cardService = new net.sf.scuba.smartcards.IsoDepCardService(isoDep);
            service = new PassportService(cardService);
            service.open();
            service.sendSelectApplet(false);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if( service != null ) service.close();
        }
        return false;
    }

    /**
     * Document number, birth date and expiry used for BAC; per the MRZ layout, the dates are
     * yyMMdd.
     */
    private String number = "", expiration = "", dob = "";
    public void setPassportKey(String number, String dob, String expiration) {
        this.number = number;
        this.dob = dob;
        this.expiration = expiration;
    }
    /**
     * Manual values win only when all three are non-empty; otherwise the key comes from the last
     * passport read by the camera, which must be of type PASSPORT. Every failure, including one
     * from the BACKey constructor, is rethrown with the "BAC key failed" prefix.
     */
    private BACKey getBACKey() throws Exception {
        try {
            if (number != null && number.length() > 0 &&
                    dob != null && dob.length() > 0 &&
                    expiration != null && expiration.length() > 0)
                return new BACKey(this.number, this.dob, this.expiration);
            if (PassportOCR.lastReadPassport == null)
                throw new Exception("Please scan the passport with the camera first");
            if (PassportOCR.lastReadPassport.getType() != Passport.DocumentType.PASSPORT)
                throw new Exception("Last scanned document was not a passport");
            return new BACKey(PassportOCR.lastReadPassport.getDocumentNumber(),
                    PassportOCR.lastReadPassport.getDateOfBirth(),
                    PassportOCR.lastReadPassport.getDateOfExpiry());
        } catch (Exception e) {
            throw new Exception("BAC key failed (" + e.getMessage() + ")");
        }
    }

    /**
     * Setting the values to null makes getBACKey fall back to the last camera-read passport on the
     * next read.
     */
    public void clearBACKey() {
        this.number = null;
        this.expiration = null;
        this.dob = null;
    }
}
