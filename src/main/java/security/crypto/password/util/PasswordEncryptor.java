/*
 * Turns a password into the lower-case hex MD5 of its UTF-8 bytes; AccountApi.setPassword sends
 * this instead of the plain text.
 */
package security.crypto.password.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a password before it leaves the app: the login SDK is told it is already MD5.
 */
public final class PasswordEncryptor {

    private PasswordEncryptor() {
    }

    /** The lower-case hex MD5 of the password's UTF-8 bytes. */
    public static String encrypt(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a byte unsigned with two digits, so -1 gives "ff" and 5 gives "05";
                // the 16 digest bytes make 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
