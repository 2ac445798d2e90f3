// Stand-in for the maker's server (not part of the app): decrypts the app's tokens
// (DES/CBC/PKCS5Padding, Base64 as the app's web/Crypto writes them).
package server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Des {
    private Des() {
    }

    /** Parses "4d,61,..." (comma-separated hex bytes) like Crypto.hexToBytes. */
    static byte[] hex(String list) {
        String[] parts = list.trim().split(",");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i].trim(), 16);
        }
        return out;
    }

    /** A string key: its first 8 UTF-8 bytes, or null when it is too short to be a DES key. */
    static byte[] key(String s) {
        if (s == null) {
            return null;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return b.length < 8 ? null : Arrays.copyOf(b, 8);
    }

    /** Decrypts a token; null if it is not valid Base64 or does not unpad under this key. */
    static String decrypt(String token, byte[] key, byte[] iv) {
        try {
            byte[] data = Base64.getDecoder().decode(token.replaceAll("\\s", ""));
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
            return new String(c.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
