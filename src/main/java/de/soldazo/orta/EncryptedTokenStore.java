/*
 * Keeps this device's identity: the device id in plain text and the device token encrypted with
 * AES/GCM under a key that AndroidKeyStore generates and never hands out.
 */
package de.soldazo.orta;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Gerätekennung und verschlüsseltes Geräte-Token. */
final class EncryptedTokenStore {
    /**
     * Alias of the AES key in AndroidKeyStore; save and load both reach the key through key(), so
     * a different alias would make key() generate a new key that cannot decrypt a token already
     * stored.
     */
    private static final String KEY_ALIAS = "orta_device_token";
    /**
     * The same transformation serves both directions; load must pass the IV stored at save time,
     * because GCM cannot decrypt without it.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private final SharedPreferences prefs;

    EncryptedTokenStore(Context context) {
        // Shares the preferences file of LocationShareService, so the keys used here (device_id,
        // device_token, device_token_iv) sit beside the service's own entries.
        prefs = context.getSharedPreferences(LocationShareService.PREFS, Context.MODE_PRIVATE);
    }

    /** Null until pairing or enrollment saved an identity. */
    String deviceId() {
        // Reads the plain id only and never touches the key store, so it is a cheap check for
        // whether this device has an identity.
        return prefs.getString("device_id", null);
    }

    /** Returns the device token; throws when this device is not set up. */
    String load() throws GeneralSecurityException {
        String token = prefs.getString("device_token", null), iv = prefs.getString("device_token_iv", null);
        // All three entries must exist; a missing ciphertext or IV counts as not set up, just like
        // a missing id.
        if (deviceId() == null || token == null || iv == null) {
            throw new IllegalStateException("Gerät ist nicht eingerichtet.");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Decrypts with a 128-bit tag length and the stored IV; a changed ciphertext or a wrong IV
        // makes doFinal throw a GeneralSecurityException instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.getDecoder().decode(iv)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8);
    }

    void save(String deviceId, String token) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key store chooses the IV, as AndroidKeyStore requires for encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // After doFinal, cipher.getIV() gives back the IV the key store chose, which is stored
        // beside the ciphertext.
        byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // Id, ciphertext and IV go into one edit; commit writes synchronously and returns false on
        // failure, which is turned into an exception.
        if (!prefs.edit().putString("device_id", deviceId)
                .putString("device_token", Base64.getEncoder().encodeToString(sealed))
                .putString("device_token_iv", Base64.getEncoder().encodeToString(cipher.getIV()))
                .commit()) {
            throw new IllegalStateException("Gerätekennung nicht gespeichert.");
        }
    }

    private static SecretKey key() throws GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        try {
            // AndroidKeyStore needs load(null) before use; its IOException is wrapped so that
            // callers handle only GeneralSecurityException.
            store.load(null);
        } catch (java.io.IOException exception) {
            throw new GeneralSecurityException(exception);
        }
        // Reuses the existing key, so only the first call ever generates one.
        if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM without padding and to encrypt and decrypt, which matches
        // TRANSFORMATION; any other mode would be refused.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
