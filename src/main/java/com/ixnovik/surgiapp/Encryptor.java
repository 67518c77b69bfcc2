/*
 * encrypt and decrypt mirror each other and share deriveKey. Both derive a 256-bit AES key from
 * the PIN and a salt with 10,000 PBKDF2 rounds, then run AES/GCM with a 128-bit tag. The packed
 * layout is 16 salt bytes, then 12 IV bytes, then the ciphertext with the tag at its end; decrypt
 * reads the salt back to rebuild the same key. No state is kept, so one instance serves any number
 * of calls.
 */
package com.ixnovik.surgiapp;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored credentials with the user's PIN. The key comes from the PIN through
 * PBKDF2 with a random salt, and AES/GCM with a random IV both hides and authenticates the text,
 * so a wrong PIN always fails instead of giving garbage. The salt, IV and ciphertext are packed
 * into one Base64 line, the form the credentials file holds.
 */
public class Encryptor {

    private static final int SALT_LENGTH = 16;
    /**
     * Twelve bytes is the IV size GCM uses directly, without hashing it first.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final int KEY_LENGTH_BITS = 256;
    private static final int ITERATIONS = 10000;

    /**
     * Returns Base64 without line breaks of salt, IV and ciphertext, in that order. Each call
     * draws a new salt and IV, so the same text and PIN give a different result every time.
     */
    public String encrypt(String plaintext, String passcode) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passcode, salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // GCM adds no padding and appends the 16-byte tag, so the ciphertext is the UTF-8
            // length plus 16. A 10-byte text packs to 16 + 12 + 26 = 54 bytes, which is 72 Base64
            // characters.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            ByteBuffer packed = ByteBuffer.allocate(salt.length + iv.length + ciphertext.length);
            packed.put(salt).put(iv).put(ciphertext);
            return Base64.encodeToString(packed.array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Throws when the PIN is wrong or the text was not made by encrypt: the GCM tag does not
     * match, or the text is not Base64 of the right length. Callers count any exception as a bad
     * PIN.
     */
    public String decrypt(String ciphertext, String passcode) {
        try {
            byte[] packed = Base64.decode(ciphertext, Base64.NO_WRAP);
            // The floor is 16 + 12 + 16 = 44 bytes, the size an empty plaintext gives. Anything
            // shorter cannot hold a tag, so it is refused before the cipher runs.
            if (packed.length < SALT_LENGTH + IV_LENGTH + TAG_LENGTH_BITS / 8)
                throw new IllegalArgumentException("Ciphertext too short");

            ByteBuffer buffer = ByteBuffer.wrap(packed);
            byte[] salt = new byte[SALT_LENGTH];
            buffer.get(salt);
            byte[] iv = new byte[IV_LENGTH];
            buffer.get(iv);
            byte[] encrypted = new byte[buffer.remaining()];
            buffer.get(encrypted);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(passcode, salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // The cause is kept, so a tag mismatch (AEADBadTagException) can still be told apart
            // from other failures when debugging.
            throw new IllegalArgumentException("Wrong passcode or damaged data", e);
        }
    }

    private SecretKeySpec deriveKey(String passcode, byte[] salt) throws GeneralSecurityException {
        // The factory returns KEY_LENGTH_BITS / 8 = 32 bytes, which SecretKeySpec labels as an AES
        // key, selecting AES-256.
        PBEKeySpec spec = new PBEKeySpec(passcode.toCharArray(), salt, ITERATIONS, KEY_LENGTH_BITS);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
