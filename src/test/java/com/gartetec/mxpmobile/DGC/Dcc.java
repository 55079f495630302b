/*
 * Each instance makes a fresh P-256 key pair and a self-signed certificate, and serves both sides
 * a verifier needs. updateData packs signer certificates into a Base64 trust list keyed by kid,
 * and sign produces a signed vaccination certificate as HC1 QR text. The kid joins the two: the
 * first 8 bytes of the SHA-256 of the encoded certificate, placed in the trust list and in the
 * COSE protected header. The certificate's notAfter is also the CWT expiry, so an expired signer
 * yields expired certificates.
 */
package com.gartetec.mxpmobile.DGC;

import android.util.Base64;

import com.upokecenter.cbor.CBORObject;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;

import javax.security.auth.x500.X500Principal;

import COSE.AlgorithmID;
import COSE.Attribute;
import COSE.HeaderKeys;
import COSE.OneKey;
import COSE.Sign1Message;

/** A document signer the run makes (EC P-256 key, self-signed certificate) and EU DCCs it signs. */
public final class Dcc {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    private final KeyPair keys;
    private final X509Certificate certificate;
    private final byte[] kid;

    /** expired: the certificate, and the DCCs it signs, ran out yesterday; else they run a year on. */
    public Dcc(boolean expired) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        builder.setSerialNumber(BigInteger.valueOf(now));
        builder.setIssuerDN(new X500Principal("CN=DSC, C=AT"));
        builder.setSubjectDN(new X500Principal("CN=DSC, C=AT"));
        // Validity starts 400 days back, so both variants are already valid from their start.
        builder.setNotBefore(new Date(now - 400 * DAY));
        // Expired: notAfter is one day before now; otherwise 365 days after.
        builder.setNotAfter(new Date(now + (expired ? -DAY : 365 * DAY)));
        builder.setPublicKey(keys.getPublic());
        builder.setSignatureAlgorithm("SHA256withECDSA");
        certificate = builder.generate(keys.getPrivate());
        // The kid is the SHA-256 of the encoded certificate, cut to its first 8 bytes.
        kid = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()), 8);
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** CovidQRUpdateData's params: a trust list of these signers and the vaccine value set, each Base64 JSON. */
    public static String updateData(Dcc... signers) throws Exception {
        JSONArray keys = new JSONArray();
        for (Dcc signer : signers)
            keys.put(new JSONObject().put("kid", base64(signer.kid)).put("x5c", new JSONArray().put(base64(signer.certificate.getEncoded()))));
        JSONObject trust = new JSONObject().put("dsc_trust_list", new JSONObject().put("AT", new JSONObject().put("keys", keys)));
        JSONObject vaccines = new JSONObject().put("valueSetValues", new JSONObject().put("EU/1/20/1528", new JSONObject().put("display", "Comirnaty")));
        // Both JSON texts are Base64 encoded from their bytes and set as strings inside the outer
        // JSON.
        return new JSONObject().put("certificates", base64(trust.toString().getBytes())).put("vaccinations", base64(vaccines.toString().getBytes())).toString();
    }

    /** Erika Musterfrau's vaccination certificate as its QR text: "HC1:" Base45(zlib(COSE_Sign1(CWT))). */
    public String sign(boolean brokenSignature) throws Exception {
        CBORObject vaccination = CBORObject.NewMap().Add("tg", "840539006").Add("mp", "EU/1/20/1528").Add("dn", 2).Add("sd", 2)
                .Add("dt", "2021-06-01").Add("co", "AT").Add("is", "BMSGPK").Add("ci", "URN:UVCI:01:AT:TEST#1");
        CBORObject dgc = CBORObject.NewMap().Add("ver", "1.3.0").Add("dob", "1964-08-12").Add("v", CBORObject.NewArray().Add(vaccination))
                .Add("nam", CBORObject.NewMap().Add("fn", "Musterfrau").Add("gn", "Erika").Add("fnt", "MUSTERFRAU").Add("gnt", "ERIKA"));
        // CWT claims: 1 is the issuer, 4 the expiry in seconds (notAfter / 1000), and -260 holds
        // the certificate under key 1.
        CBORObject cwt = CBORObject.NewMap().Add(1, "AT").Add(4, certificate.getNotAfter().getTime() / 1000)
                .Add(-260, CBORObject.NewMap().Add(1, dgc));
        Sign1Message message = new Sign1Message();
        message.addAttribute(HeaderKeys.Algorithm, AlgorithmID.ECDSA_256.AsCBOR(), Attribute.PROTECTED);
        message.addAttribute(HeaderKeys.KID, CBORObject.FromObject(kid), Attribute.PROTECTED);
        message.SetContent(cwt.EncodeToBytes());
        message.sign(new OneKey(keys.getPublic(), keys.getPrivate()));
        byte[] cose = message.EncodeToBytes();
        // The signature is the last element of the encoded COSE_Sign1, so flipping the low bit of
        // the last byte keeps it parseable while verification fails.
        if (brokenSignature)
            cose[cose.length - 1] ^= 1;
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // Closing the stream finishes the zlib data; reading the buffer before close would give an
        // incomplete stream.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(cose);
        }
        byte[] data = zlib.toByteArray();
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
        StringBuilder text = new StringBuilder("HC1:");
        // Base45: each byte pair as a 16-bit number gives three digits, least significant first,
        // and a lone last byte gives two; bytes 0x01 0x00 give 256, that is 31, 5, 0, so "V50".
        for (int i = 0; i < data.length; i += 2) {
            boolean pair = i + 1 < data.length;
            int n = pair ? (data[i] & 255) * 256 + (data[i + 1] & 255) : data[i] & 255;
            for (int digits = pair ? 3 : 2; digits > 0; digits--, n /= 45)
                text.append(alphabet.charAt(n % 45));
        }
        return text.toString();
    }
}
