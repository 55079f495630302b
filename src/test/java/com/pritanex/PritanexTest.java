/*
 * Robolectric tests that check SDK behaviour the reader code depends on: parcel round trips, APDU
 * parsing with extended Lc, a driver error rethrown when its parcel is read, one preference key
 * string and PNG decoding into a Bitmap. Parcelables go through unparcel, which writes each one
 * with writeParcelable and reads it back through the class's CREATOR. The APDU tests build their
 * byte streams with the apdu helper and compare what the parser returns.
 */
package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.pritanex.preferences.PritanexBarcodePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Rules of the Pritanex SDK that J22's reader rests on: parcels, APDUs, errors from the driver, keys, images. */
@RunWith(RobolectricTestRunner.class)
public class PritanexTest {

    /** As the framework reads a Parcelable from a Bundle or Intent: its CREATOR found by reflection. */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T unparcel(T p) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(p, 0);
        // Rewinding is required because writing leaves the position at the end, where
        // readParcelable would find no data.
        parcel.setDataPosition(0);
        return (T) parcel.readParcelable(PritanexTest.class.getClassLoader());
    }

    @Test
    public void parcelablesAreReadBack() throws Exception {
        // The expected text lists the header, then Lc 02 (the data length), then the two data
        // bytes.
        assertEquals("00 B0 00 00 02 01 02", unparcel(new PritanexAPDU(0x00, 0xB0, 0, 0, new byte[]{1, 2})).toString());
        // 0x5F has its low five bits all set (0x1F), which under BER marks a two-byte tag, so the
        // tag is 0x5F2E, followed by length 1 and value 7.
        assertEquals(0x5F2E, unparcel(new PritanexBerTlv(new byte[]{0x5F, 0x2E, 1, 7})).getTag());
        assertEquals("Alice", unparcel(new PritanexFingerprintUserRecord("Alice", null)).getDatabaseUserID());
        assertEquals(0x90, unparcel(new PritanexResponseAPDU(new byte[0], 0x90, 0)).getSW1());
        assertEquals(2f, unparcel(new PritanexSignatureCapturePoint(1f, 2f)).y, 0f);
        assertEquals(PritanexProxcard.TYPE.MIFARE, unparcel(new PritanexProxcardDataType(new byte[]{1}, PritanexProxcard.TYPE.MIFARE)).getType());
        assertEquals(32, unparcel(new PritanexSmartcardSession()).IFSC);
    }

    /** CLA INS P1 P2, then n data bytes after the given Lc bytes. */
    private static byte[] apdu(int n, int... lc) {
        byte[] stream = new byte[4 + lc.length + n];
        // CLA, P1 and P2 stay 0 and only INS is set. The data bytes are i counted from the Lc
        // field, so the first data byte equals lc.length, not 0.
        stream[1] = (byte) 0xD6;
        for (int i = 0; i < stream.length - 4; i++) {
            stream[4 + i] = (byte) (i < lc.length ? lc[i] : i);
        }
        return stream;
    }

    @Test
    public void longDataIsSentWithExtendedLc() {
        // 300 is 0x012C, more than a short Lc byte can hold, so the leading 00 marks an extended
        // Lc. The stream is 4+3+300 = 307 bytes, and getAPDU must rebuild it byte for byte.
        byte[] stream = apdu(300, 0, 0x01, 0x2C);
        assertArrayEquals(stream, PritanexAPDU.fromStream(stream).getAPDU());
    }

    @Test
    public void extendedStreamOf261BytesKeepsItsLc() {
        // The stream has 4+3+254 = 261 bytes, the same length as a short APDU with 255 data bytes
        // and an Le (4+1+255+1), so the length alone does not show the form. The data must come
        // out as bytes 7 to 260.
        byte[] stream = apdu(254, 0, 0, 0xFE);
        assertArrayEquals(Arrays.copyOfRange(stream, 7, 261), PritanexAPDU.fromStream(stream).getLcData());
    }

    @Test
    public void driverErrorIsRethrownInTheClient() throws Exception {
        RemotePritanexException service = new RemotePritanexException();
        service.setThrowable(new InternalError("reader fault"));
        Parcel reply = Parcel.obtain();
        // The exception object writes its throwable into the parcel, and reading it back is
        // expected to throw that InternalError instead of returning an object.
        service.writeToParcel(reply, 0);
        reply.setDataPosition(0);
        assertThrows(InternalError.class, () -> RemotePritanexException.CREATOR.createFromParcel(reply));
    }

    @Test
    public void rightCropHasItsOwnKey() {
        // The assertion pins the exact key string, so renaming the key breaks this test.
        assertEquals("ImagerShipPreferences.cropRightInt 639", PritanexBarcodePreferences.ImagerShipPreferences.cropRightInt);
    }

    @Test
    public void pngIrisImageIsDecoded() throws Exception {
        // A new BufferedImage starts with every pixel 0, which is black in a grey image.
        BufferedImage grey = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(grey, "png", png);
        Bitmap bitmap = PritanexIris.getBitmapFromImageData(png.toByteArray(), PritanexIris.ImageType.MONO_PNG, 16, 16);
        assertEquals(16, bitmap.getWidth());
        // Black decodes to opaque black, alpha FF and RGB 0, so 0xFF000000 shows that the alpha
        // channel was set as well.
        assertEquals(0xFF000000, bitmap.getPixel(5, 5));
    }
}
