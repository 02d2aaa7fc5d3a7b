// Replacement for the unavailable library class at.letto.tools.ENCRYPT: written from its callers.
package at.letto.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** MD5-Pruefsummen (Passwoerter, Dateien) und umkehrbare Verschluesselung gespeicherter Einstellungen */
public class ENCRYPT {

    /** fester Anwendungsschluessel fuer enc/dec (AES-128) */
    private static final SecretKeySpec KEY = new SecretKeySpec(md5Bytes("app-settings-key".getBytes(StandardCharsets.UTF_8)), "AES");

    /** MD5 des Textes (UTF-8) als Hex-String mit 32 Kleinbuchstaben */
    public static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    /** MD5 der Bytes als Hex-String mit 32 Kleinbuchstaben */
    public static String md5(byte[] b) {
        return HexFormat.of().formatHex(md5Bytes(b));
    }

    private static byte[] md5Bytes(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Verschluesselt den Text: AES mit dem Anwendungsschluessel, Ergebnis Base64 */
    public static String enc(String s) {
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, s.getBytes(StandardCharsets.UTF_8)));
    }

    /** Entschluesselt einen mit enc erzeugten Text */
    public static String dec(String s) {
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(s.trim())), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, KEY);
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("Ver-/Entschluesselung fehlgeschlagen", e);
        }
    }
}
