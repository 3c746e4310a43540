/*
 * Encrypts strings with a 256-bit AES key held in the Android Keystore under a fixed alias,
 * creating the key on first use, and writes "v1:" plus Base64 of the IV followed by the ciphertext
 * and tag. decrypt checks the prefix and minimum length, splits at the fixed IV length and lets
 * GCM verify the tag, so any change to the stored text makes decryption fail. Both directions
 * fetch the key through key() on every call.
 */
package com.valnonix.manager;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES/GCM encryption backed by Android Keystore with a fresh IV on every write. */
public final class FusionCrypto {
    private static final String ALIAS = "fusion_vault_aes_v1";
    private static final String PREFIX = "v1:";
    /**
     * decrypt splits at this offset, so stored values read back only while cipher.getIV() in
     * encrypt returns 12 bytes.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private FusionCrypto() {}

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // An existing key is always reused so earlier entries stay readable; a new key is
        // generated only when the alias is absent.
        if (ks.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public static String encrypt(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one for this call and getIV returns it.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        // Java's GCM output is the ciphertext with the 128-bit tag appended.
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] combined = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
        return PREFIX + Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    public static String decrypt(String encodedCipher) throws Exception {
        if (encodedCipher == null || !encodedCipher.startsWith(PREFIX)) throw new SecurityException("Unrecognized encrypted vault entry");
        byte[] combined = Base64.decode(encodedCipher.substring(PREFIX.length()), Base64.NO_WRAP);
        // The floor is 12 IV bytes plus 16 tag bytes, 28 in all; an empty plaintext encrypts to
        // exactly 28.
        if (combined.length < IV_BYTES + TAG_BITS / 8) throw new SecurityException("Invalid encrypted vault entry");
        byte[] iv = Arrays.copyOfRange(combined, 0, IV_BYTES);
        byte[] cipherText = Arrays.copyOfRange(combined, IV_BYTES, combined.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        // doFinal throws if the tag does not verify, for example after the text was edited or the
        // key was replaced.
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
