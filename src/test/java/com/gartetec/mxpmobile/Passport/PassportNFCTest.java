/*
 * Tests the passport NFC read by tapping a simulated IsoDep tag whose APDUs are answered in
 * process by PassportChip, which holds DG1 and DG2 built from fixed MRZ fields. start enables NFC,
 * launches WebActivity and gives the page the BAC key before starting the passport reader, so
 * every tap is read with that key. PassportChip keeps session state across answer calls: the
 * challenge, the session keys, the selected file and the send sequence counter. These change in
 * the order the reader's commands arrive, so one chip object serves exactly one tap.
 */
package com.gartetec.mxpmobile.Passport;

import static com.gartetec.mxpmobile.AppRun.js;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.NFC.ChipLink;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import net.sf.scuba.data.Gender;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.Util;
import org.jmrtd.lds.DG1File;
import org.jmrtd.lds.DG2File;
import org.jmrtd.lds.FaceImageInfo;
import org.jmrtd.lds.FaceInfo;
import org.jmrtd.lds.MRZInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** J13: a passport chip read over NFC with BAC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, ChipLink.SimIsoDep.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PassportNFCTest {
    // The same three values seed both the page's key and the chip's BAC keys. Changing only KEY's
    // number, as the wrong-key check does, makes authentication fail.
    private static final String NUMBER = "C01X00T47", DOB = "740812", EXPIRY = "320101";
    private static final String KEY = "{\"number\":\"" + NUMBER + "\",\"dob\":\"" + DOB + "\",\"expiration\":\"" + EXPIRY + "\"}";
    private WebActivity web;

    @Before
    public void start() throws Exception {
        ChipLink.nfcOn();
        web = AppRun.start("", "1");
        js(web, "SetPassportKey", KEY);
        js(web, "NFCPassportStart", "");
    }

    /** A 24x32 portrait, red on the left, blue on the right. */
    private static FaceImageInfo face(ImageWriter writer, int type) throws IOException {
        BufferedImage image = new BufferedImage(24, 32, BufferedImage.TYPE_3BYTE_BGR);
        // Pixel i maps to column i % 24 and row i / 24. Columns 0 to 11 get the red-heavy colour
        // and 12 to 23 the blue-heavy one, so the later samples at x=3 and x=20 fall one in each
        // half.
        for (int i = 0; i < 24 * 32; i++) image.setRGB(i % 24, i / 24, i % 24 < 12 ? 0xD02020 : 0x2020D0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(image);
        }
        byte[] data = out.toByteArray();
        // The last argument is the image data type that tells the reader how to decode the stream.
        // Callers pass 0 with the JPEG writer and 1 with the JPEG 2000 writer.
        return new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, 0, 0, new int[3], new int[3], 1, 1, 0, 0, 0,
                new FaceImageInfo.FeaturePoint[0], 24, 32, new ByteArrayInputStream(data), data.length, type);
    }

    private static Tag tag() {
        // A fresh tag is built for every tap, always with the same identifier bytes and an empty
        // second array.
        return ChipLink.isoDep(new byte[]{0x08, 0x3C, 0x11, 0x5D}, new byte[0]);
    }

    @Test
    public void readsFaceWithBac() throws Exception {
        List<FaceImageInfo> jpeg = singletonList(face(ImageIO.getImageWritersByFormatName("jpeg").next(), 0));
        List<FaceImageInfo> jpeg2000 = singletonList(face(new J2KImageWriter(new J2KImageWriterSpi()), 1));
        for (List<FaceImageInfo> faces : List.of(jpeg, jpeg2000)) {
            ScriptRecorder.scripts.clear();
            // Clearing the recorder makes scripts().get(0) the first script produced by this tap.
            ChipLink.tap(web, tag(), new PassportChip(faces));
            assertTrue(ChipLink.waitForScript("NativeEvent('NFCPassport')"));
            String script = AppRun.scripts().get(0);
            // The Base64 payload sits between "FaceResult('" (12 characters, hence the +12) and
            // the first "')". Decoding it must give an image ImageIO can read, whichever format
            // the chip held.
            byte[] jpg = Base64.getDecoder().decode(script.substring(script.indexOf("FaceResult('") + 12, script.indexOf("')")));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpg));
            assertEquals(24 * 32, image.getWidth() * image.getHeight());
            // Only the red channel at the left sample and the blue channel at the right sample are
            // checked, against a threshold of 180 rather than exact values, so colour drift from
            // the lossy codecs is tolerated.
            assertTrue((image.getRGB(3, 16) >> 16 & 0xFF) > 180 && (image.getRGB(20, 16) & 0xFF) > 180);
        }
        // A different document number changes the key seed, so the chip's MAC or challenge check
        // in mutualAuthenticate fails and it answers with status 63 00.
        js(web, "SetPassportKey", KEY.replace(NUMBER, "C01X00T48"));
        assertEquals("Reading NFC chip failed (BAC Authentication Failed)", ChipLink.toastAfter(web, tag(), new PassportChip(jpeg)));
        js(web, "ClearPassportKey", "");
        assertEquals("Reading NFC chip failed (BAC key failed (Please scan the passport with the camera first))",
                ChipLink.toastAfter(web, tag(), new PassportChip(jpeg)));
    }

    @Test
    public void emptyOrMissingErrorMessages() throws Exception {
        // An empty face list still builds a chip, and a chip whose answer throws IOException fails
        // too. Both end in the generic toast with no detail in brackets.
        assertEquals("Reading NFC chip failed", ChipLink.toastAfter(web, tag(), new PassportChip(Collections.emptyList())));
        assertEquals("Reading NFC chip failed", ChipLink.toastAfter(web, tag(), command -> {
            throw new IOException();
        }));
    }

    /** A passport chip (ICAO 9303: BAC with 3DES keys from the MRZ, then secure messaging) serving EF.DG1 and EF.DG2. */
    static class PassportChip implements ChipLink.Chip {
        /**
         * Status word 90 00, appended to every successful answer.
         */
        private static final byte[] OK = {(byte) 0x90, 0};
        /**
         * Long-term BAC keys derived from the MRZ and used only for MUTUAL AUTHENTICATE.
         */
        private final SecretKey kEnc, kMac;
        private final byte[][] files;
        private final SecureRandom random = new SecureRandom();
        /**
         * rndIC is the last challenge issued. file is the data group picked by the last protected
         * SELECT and is read by READ BINARY.
         */
        private byte[] rndIC, file;
        /**
         * These stay null until authentication succeeds; a null ksEnc is how a plain SELECT is
         * told apart from a protected one.
         */
        private SecretKey ksEnc, ksMac;
        /**
         * The send sequence counter goes up once for each protected command and once for each
         * reply, matching what the reader does, so every reply MAC is computed over the value the
         * reader expects.
         */
        private long ssc;

        PassportChip(List<FaceImageInfo> faces) throws Exception {
            byte[] seed = Util.computeKeySeedForBAC(NUMBER, DOB, EXPIRY);
            kEnc = Util.deriveKey(seed, Util.ENC_MODE);
            kMac = Util.deriveKey(seed, Util.MAC_MODE);
            MRZInfo mrz = new MRZInfo("P", "AUT", "MUSTER", "ERIKA", NUMBER, "AUT", DOB, Gender.FEMALE, EXPIRY, "");
            // The index is the file identifier's low byte minus one: DG1 (01 01) gives 0 and DG2
            // (01 02) gives 1.
            files = new byte[][]{new DG1File(mrz).getEncoded(), new DG2File(singletonList(new FaceInfo(faces))).getEncoded()};
        }

        /** Plain SELECT applet, GET CHALLENGE, MUTUAL AUTHENTICATE; then protected SELECT EF (DO87 FID) and READ BINARY (DO97 Le). */
        @Override
        public byte[] answer(byte[] c) throws IOException {
            try {
                // The instruction byte at index 1 picks the command, with 0x84 for GET CHALLENGE,
                // 0x82 for MUTUAL AUTHENTICATE and 0xA4 for SELECT. Anything else is treated as
                // READ BINARY.
                switch (c[1]) {
                    case (byte) 0x84:
                        // A new 8-byte challenge is issued on every GET CHALLENGE and kept for the
                        // check in mutualAuthenticate.
                        random.nextBytes(rndIC = new byte[8]);
                        return cat(rndIC, OK);
                    case (byte) 0x82:
                        // After the 5-byte header come 40 bytes of data: a 32-byte cryptogram
                        // followed by an 8-byte MAC.
                        return mutualAuthenticate(Arrays.copyOfRange(c, 5, 45));
                    case (byte) 0xA4:
                        // Before authentication, SELECT is answered with a bare success status and
                        // no secure messaging.
                        if (ksEnc == null) return OK;
                        ssc++;
                        // Bytes 8 to 15 are the single encrypted block of DO87, after its tag,
                        // length and padding indicator at offsets 5 to 7. Byte 1 of the decrypted
                        // block is the low byte of the file identifier.
                        file = files[crypt(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(c, 8, 16))[1] - 1];
                        return reply(new byte[0]);
                    default:
                        ssc++;
                        // P1-P2 give the offset. c[7] is Le inside DO97 (97 01 Le at offsets 5 to
                        // 7). The slice is clipped at the end of the file; for example, a 300-byte
                        // file read at offset 256 with Le 0xDF returns bytes 256 to 299.
                        int offset = ByteBuffer.wrap(c, 2, 2).getShort();
                        return reply(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (c[7] & 0xFF))));
                }
            } catch (GeneralSecurityException e) {
                // Cipher and MAC failures surface as IOException, the only checked exception
                // answer declares.
                throw new IOException(e);
            }
        }

        /** E.IFD || M.IFD holds RND.IFD || RND.IC || K.IFD; answers E.IC || M.IC; session keys from K.IFD xor K.IC. */
        private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
            // Decrypting the first 32 bytes gives s = RND.IFD (0 to 7), RND.IC (8 to 15) and K.IFD
            // (16 to 31).
            byte[] e = Arrays.copyOf(data, 32), s = crypt(Cipher.DECRYPT_MODE, kEnc, e), kIC = new byte[16];
            // A bad MAC or an echoed challenge that differs both return 63 00 without touching
            // session state.
            if (!Arrays.equals(mac(kMac, e), Arrays.copyOfRange(data, 32, 40)) || !Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIC)) {
                return new byte[]{0x63, 0};
            }
            random.nextBytes(kIC);
            // The response plaintext swaps the nonces to RND.IC then RND.IFD, followed by K.IC. It
            // is encrypted before the next line overwrites kIC.
            byte[] r = crypt(Cipher.ENCRYPT_MODE, kEnc, cat(rndIC, Arrays.copyOf(s, 8), kIC));
            // kIC becomes K.IC xor K.IFD, the seed from which both session keys are derived.
            for (int i = 0; i < 16; i++) kIC[i] ^= s[16 + i];
            ksEnc = Util.deriveKey(kIC, Util.ENC_MODE);
            ksMac = Util.deriveKey(kIC, Util.MAC_MODE);
            // The initial counter is the last 4 bytes of RND.IC followed by the last 4 bytes of
            // RND.IFD, read as a big-endian long.
            ssc = ByteBuffer.wrap(cat(Arrays.copyOfRange(rndIC, 4, 8), Arrays.copyOfRange(s, 4, 8))).getLong();
            return cat(r, mac(kMac, r), OK);
        }

        /** DO87 (01 || encrypted data), DO99 (status), DO8E (MAC over SSC and both). */
        private byte[] reply(byte[] data) throws GeneralSecurityException {
            ssc++;
            byte[] do87 = new byte[0];
            if (data.length > 0) {
                byte[] enc = crypt(Cipher.ENCRYPT_MODE, ksEnc, pad(data));
                // The DO87 length counts the padding indicator byte as well. Below 127 bytes of
                // ciphertext it fits one length byte; otherwise 0x81 precedes it, so 224 bytes of
                // ciphertext give 87 81 E1 01.
                do87 = cat(enc.length < 127 ? new byte[]{(byte) 0x87, (byte) (enc.length + 1), 1}
                        : new byte[]{(byte) 0x87, (byte) 0x81, (byte) (enc.length + 1), 1}, enc);
            }
            byte[] body = cat(do87, new byte[]{(byte) 0x99, 2, (byte) 0x90, 0});
            // The MAC covers the counter as 8 big-endian bytes followed by DO87 and DO99; mac pads
            // this itself.
            return cat(body, new byte[]{(byte) 0x8E, 8}, mac(ksMac, cat(ByteBuffer.allocate(8).putLong(ssc).array(), body)), OK);
        }

        private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            // Uses a zero IV with no padding, so every caller passes whole 8-byte blocks.
            cipher.init(mode, key, new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        }

        private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
            // ISO 9797-1 algorithm 3 (retail MAC), taken from the BouncyCastle provider.
            Mac mac = Mac.getInstance("ISO9797Alg3Mac", new BouncyCastleProvider());
            mac.init(key);
            return mac.doFinal(pad(data));
        }

        private static byte[] pad(byte[] data) {
            // Always adds at least one byte: 5 bytes become 8, with 0x80 at index 5, and 8 bytes
            // become 16.
            byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
            padded[data.length] = (byte) 0x80;
            return padded;
        }

        private static byte[] cat(byte[]... parts) {
            ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
            for (byte[] p : parts) all.put(p);
            return all.array();
        }
    }
}
