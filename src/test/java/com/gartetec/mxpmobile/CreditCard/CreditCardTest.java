/*
 * Covers three card paths. readsEmvCard turns NFC on through ChipLink, starts the app, asks for
 * card reading and taps a simulated IsoDep tag whose replies come from emvCard, then looks for the
 * NFCCreditCard event among the evaluated scripts. scansCardWithCamera answers the OCR request 3
 * by running the scan activity first with a card, then with null. mapsSchemesAndDates calls
 * MXPCreditCard directly on bare numbers, EMV card objects and magnetic track strings.
 */
package com.gartetec.mxpmobile.CreditCard;

import static com.gartetec.mxpmobile.AppRun.js;
import static com.gartetec.mxpmobile.Util.Helper.bytesToHex;
import static com.gartetec.mxpmobile.Util.Helper.hexToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.NFC.ChipLink;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.github.devnied.emvnfccard.enums.EmvCardScheme;
import com.github.devnied.emvnfccard.model.EmvCard;
import com.github.devnied.emvnfccard.model.EmvTrack2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.GregorianCalendar;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ui.ScanCardActivity;

/** J14 (an EMV card over NFC), J15 (card OCR) and the card mapping. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, ChipLink.SimIsoDep.class})
public class CreditCardTest {
    // The application id the simulated card lists in its PPSE answer and accepts in SELECT.
    private static final String AID = "A0000000031010";

    // The length byte is half the hex length, in two hex digits: tlv("84", "0000") gives
    // "84020000"; values over 255 bytes do not fit.
    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /** A contactless Visa card: PPSE, SELECT, GPO with one AFL record, READ RECORD with track 2 and holder name. */
    private static byte[] emvCard(byte[] c) {
        // Command layout: c[1] is the instruction, c[2] and c[3] the parameters, c[4] the data
        // length, and the data from index 5, here turned to hex in name.
        String data = null, name = bytesToHex(Arrays.copyOfRange(c, 5, 5 + c[4]));
        // A4 is SELECT; selecting the PPSE name returns a directory with one application entry for
        // AID.
        if (c[1] == (byte) 0xA4 && name.equals(bytesToHex("2PAY.SYS.DDF01".getBytes()))) {
            data = tlv("6F", tlv("84", name) + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID) + tlv("50", "56495341") + tlv("87", "01")))));
        } else if (c[1] == (byte) 0xA4 && name.equals(AID)) {
            data = tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", "56495341")));
        } else if (c[1] == (byte) 0xA8) {
            data = tlv("77", tlv("82", "0000") + tlv("94", "08010100"));
        } else if (c[1] == (byte) 0xB2 && c[2] == 1 && c[3] == 0x0C) {
            // Track 2 data: number, separator D, then 2812 for expiry, which the test expects as
            // 12/2028; the holder appears as DOE/JOHN and comes out as JOHN DOE.
            data = tlv("70", tlv("57", "4111111111111111D28122010000000000000F") + tlv("5F20", bytesToHex("DOE/JOHN".getBytes())));
        }
        // Any other command gets the status 6A82 alone; success answers end in 9000.
        return hexToBytes(data == null ? "6A82" : data + "9000");
    }

    private static String event(String name) {
        // The first script containing the name, with JSON's escaped slashes restored so "12/2028"
        // compares literally; an empty string if none matches.
        return AppRun.scripts().stream().filter(s -> s.contains(name)).findFirst().orElse("").replace("\\/", "/");
    }

    @Test
    public void readsEmvCard() throws Exception {
        // NFC is turned on before the app starts.
        ChipLink.nfcOn();
        WebActivity web = AppRun.start("", "1");
        js(web, "NFCCreditCardStart", "");
        ChipLink.tap(web, ChipLink.isoDep(new byte[]{0x08, 0x77, 0x12, 0x4E}, hexToBytes("8073C821")), CreditCardTest::emvCard);
        assertTrue(ChipLink.waitForScript("NFCCreditCard"));
        assertTrue(event("NFCCreditCard").contains("NativeEvent('NFCCreditCard', {\"cardName\":\"JOHN DOE\","
                + "\"cardNumber\":\"4111111111111111\",\"cardExpDate\":\"12/2028\",\"TYPE\":\"ccVisa\"})"));
        // A card that answers only errors is not read
        assertEquals("Credit Card Not Read (not supported)",
                ChipLink.toastAfter(web, ChipLink.isoDep(new byte[]{0x08, 0x77, 0x12, 0x4F}, hexToBytes("8073C821")), c -> hexToBytes("6A82")));
    }

    @Test
    public void scansCardWithCamera() throws Exception {
        WebActivity web = AppRun.start("", "1");
        // The loop sends the same request twice: a card first, then null, which the scan screen
        // returns as a cancel.
        for (Card card : new Card[]{new Card("5500000000000004", "JANE ROE", "07/29"), null}) {
            js(web, "ScanCreditCard", "{\"scanName\":false}");
            ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
            assertEquals(3, request.requestCode);
            // getBooleanExtra defaults to true here, so false proves the app passed scanName false
            // as scanCardHolder.
            assertFalse(request.intent.getBooleanExtra("scanCardHolder", true));
            ScanCardActivity scan = Robolectric.buildActivity(ScanCardActivity.class, request.intent).setup().get();
            scan.setCardResult(card);
            // The scan activity's result code and intent are handed back to the web container, as
            // Android would after it finishes.
            shadowOf(web).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            AppRun.idle();
        }
        assertTrue(event("OCRCreditCard").contains("NativeEvent('OCRCreditCard', {\"cardName\":\"JANE ROE\","
                + "\"cardNumber\":\"5500000000000004\",\"cardExpDate\":\"07/29\",\"TYPE\":\"ccMasterCard\"});"));
        assertEquals("Credit Card Scan Cancelled", ShadowToast.getTextOfLatestToast());
    }

    private static MXPCreditCard emv(EmvCardScheme scheme, String number) {
        EmvTrack2 track2 = new EmvTrack2();
        track2.setCardNumber(number);
        // GregorianCalendar months count from 0, so 2 is March, which shows as 03/2027.
        track2.setExpireDate(new GregorianCalendar(2027, 2, 31).getTime());
        EmvCard card = new EmvCard();
        card.setType(scheme);
        card.setTrack2(track2);
        // Only a last name is set, and cardName comes out empty, as the trailing space in the
        // expected text shows.
        card.setHolderLastname("ROE");
        return new MXPCreditCard(card);
    }

    @Test
    public void mapsSchemesAndDates() {
        // The first matching prefix wins: narrow ones ahead of MasterCard 50-55 and Visa 4; -604 stands for "0604".
        String[] byNumber = {"5018000000000009 ccMaestro", "5019000000000000 ccDankort", "5500000000000004 ccMasterCard",
                "4026000000000002 ccVisaElectron", "4111111111111111 ccVisa", "6304000000000000 ccMaestro",
                "0604000000000000 ccMaestro", " ccMasterCard"};
        // The pair is the failure message, so a failing assertion names the number; an empty
        // number maps to ccMasterCard.
        for (String pair : byNumber) assertEquals(pair, pair.split(" ")[1], MXPCreditCard.getCardType(pair.split(" ")[0]));

        // The EMV scheme decides over the number: ccAMEX although the number starts with 4.
        assertEquals("ccAMEX", emv(EmvCardScheme.AMERICAN_EXPRESS, "4111111111111111").cardType);
        // A CB card gets the type its number's prefix maps to, ccMaestro for 5018.
        MXPCreditCard other = emv(EmvCardScheme.CB, "5018000000000009");
        assertEquals("ccMaestro 03/2027 ", other.cardType + " " + other.cardExpDate + " " + other.cardName);

        // Track 1 fields are split at ^: ROE/JANE becomes "ROE JANE" and expiry 2907, year then
        // month, becomes 07/29.
        MXPCreditCard track1 = new MXPCreditCard("%B4111111111111111^ROE/JANE^2907101000000?", 1);
        assertEquals("ROE JANE 07/29 ccVisa true", track1.cardName + " " + track1.cardExpDate + " " + track1.cardType + " " + track1.valid);
        // In track 2 the expiry follows =: 2512 becomes 12/25.
        MXPCreditCard track2 = new MXPCreditCard(";5500000000000004=2512101?", 2);
        assertEquals("12/25 ccMasterCard true", track2.cardExpDate + " " + track2.cardType + " " + track2.valid);
    }
}
