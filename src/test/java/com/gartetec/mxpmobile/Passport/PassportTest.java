/*
 * Checks Passport's MRZ rules without Android. read builds a Passport with only the type and the
 * MRZ lines set, and validChecksums and format are then called on it.
 */
package com.gartetec.mxpmobile.Passport;

import static com.gartetec.mxpmobile.Passport.Passport.DocumentType.IDCARD;
import static com.gartetec.mxpmobile.Passport.Passport.DocumentType.PASSPORT;
import static com.gartetec.mxpmobile.Passport.Passport.DocumentType.VISA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MRZ rules PassportOCR applies to what it read: check digits per document type, O/0 mending, the line format. */
public class PassportTest {
    private static final String TD3 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";

    private static Passport read(Passport.DocumentType type, String... lines) {
        Passport passport = new Passport();
        passport.type = type;
        passport.MRZ = lines;
        return passport;
    }

    @Test
    public void checkDigitsOfTd3Td2AndTd1() {
        // Weights 7, 3, 1 repeat over the digits: 5·7 + 2·3 + 0·1 + 7·7 + 2·3 + 7·1 = 103, and 103
        // mod 10 = 3.
        assertEquals(3, Passport.getChecksum("520727"));
        assertTrue(read(PASSPORT, TD3, "L898902C36UTO7408122F1204159ZE184226B<<<<<10").validChecksums());
        // Only the final composite digit differs, 0 versus 1, and that alone makes validation
        // fail.
        assertFalse(read(PASSPORT, TD3, "L898902C36UTO7408122F1204159ZE184226B<<<<<11").validChecksums());
        assertTrue(read(VISA, "V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<", "L8988901C4XXX4009078F9612109<<<<<<<<").validChecksums());
        assertFalse(read(VISA, "V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<", "L8988901C4XXX4009078F9612108<<<<<<<<").validChecksums());
        String[] td1 = {"I<UTOD231458907<<<<<<<<<<<<<<<", "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<"};
        assertTrue(read(IDCARD, td1).validChecksums());
        // Raising the birth date's check digit from 2 to 3 must make the TD1 lines fail.
        td1[1] = td1[1].replace("7408122", "7408123");
        assertFalse(read(IDCARD, td1).validChecksums());
    }

    @Test
    public void letterOReadForZeroIsMendedByTheCheckDigit() {
        // The document number is read as "LO898902C". Its check digit 9 only holds with a zero in
        // the second place, and format writes the mended number with the lines joined by a literal
        // backslash and n.
        Passport passport = read(PASSPORT, TD3, "LO898902C9UTO7408122F1204159ZE184226B<<<<<14");
        assertTrue(passport.validChecksums());
        assertEquals(TD3 + "\\nL0898902C9UTO7408122F1204159ZE184226B<<<<<14", passport.format());
        // With check digit 8 neither reading matches, so nothing is mended and validation fails.
        assertFalse(read(PASSPORT, TD3, "LO898902C8UTO7408122F1204159ZE184226B<<<<<14").validChecksums());
    }
}
