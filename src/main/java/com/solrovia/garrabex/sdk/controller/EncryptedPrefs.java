/*
 * Stores string settings either in the default SharedPreferences as plain text or, once the
 * "migrated" flag there is true, in a separate "<package>_enc_preferences" file. Values in that
 * file are AES-GCM ciphertext with the IV prepended and Base64 encoded. getString, putString and
 * remove check that flag on every call to pick the store. migrateToEncrypted sets the flag after
 * moving the listed entries. The AES key is rebuilt on each encrypt or decrypt from the device's
 * ANDROID_ID. One process-wide instance is shared, and each public method body runs under a lock
 * on it.
 */
package com.solrovia.garrabex.sdk.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPrefs {
    /**
     * Set by the first getInstance call. createKey reads the context through this static field, so
     * getInstance must have run before any encrypt or decrypt.
     */
    private static EncryptedPrefs instance;

    /**
     * Fixed from the first getInstance call. Contexts passed to later calls are ignored.
     */
    private final Context context;
    private String prefsName;
    /**
     * Bytes of random IV placed before every ciphertext. decrypt reads back exactly this many
     * bytes, so changing it makes existing stored values unreadable.
     */
    private static final int IV_SIZE = 12;
    private EncryptedPrefs(Context context) {
        this.context = context;
        prefsName = context.getPackageName() + "_enc_preferences";
    }

    /**
     * Copies the seed's bytes (default charset) into a zeroed array of the target length. Trailing
     * bytes stay zero, so "abc" with target 16 gives 3 seed bytes and 13 zero bytes. Callers pass
     * only seeds shorter than the target.
     */
    private static byte[] padKey(int target, String seed) {
        byte[] temp = new byte[target];
        byte[] seedBytes = seed.getBytes();
        for (int i = 0; i < seedBytes.length; i++) {
            temp[i] = seedBytes[i];
        }
        return temp;
    }

    private static Key createKey() {
        byte[] keyBytes;

        String deviceId;

        // The key depends only on this value. If ANDROID_ID changes, stored ciphertext fails its
        // tag check, and decrypt then returns an empty string.
        deviceId = Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A valid AES key can be 16, 24, or 32 bytes long
        if (deviceId.length() < 16) {
            // Ids shorter than 16 characters are zero-padded to 16 bytes. A 20-character id falls
            // to the next branch and becomes 24 bytes, and a 28-character id becomes 32 bytes.
            keyBytes = padKey(16, deviceId);
        } else if (deviceId.length() < 24 && deviceId.length() > 16) {
            keyBytes = padKey(24, deviceId);
        } else if (deviceId.length() < 32 && deviceId.length() > 24) {
            keyBytes = padKey(32, deviceId);
        }
        else {
            // Ids of exactly 16, 24 or 32 characters, and longer ones, use their raw bytes
            // unchanged as the key.
            keyBytes = deviceId.getBytes();
        }

        return new SecretKeySpec(keyBytes, "AES/GCM/NoPadding");
    }

    private String encrypt(String value) {
        try {
            Key key = createKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // A fresh random IV for each call means encrypting the same value twice gives
            // different stored strings.
            byte[] ivbytes = new byte[IV_SIZE];
            SecureRandom random = new SecureRandom();
            random.nextBytes(ivbytes);

            // 128 is the GCM tag length in bits. doFinal appends a 16-byte tag to the ciphertext,
            // which decrypt checks.
            final GCMParameterSpec spec = new GCMParameterSpec(128, ivbytes);
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            byte[] encryptedBytesWithoutIv = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            // prepend IV to encrypted data
            byte[] encryptedValueBytes = new byte[encryptedBytesWithoutIv.length + ivbytes.length];
            // Stored layout is IV (12 bytes) then ciphertext plus tag. A 5-byte value becomes 12 +
            // 5 + 16 = 33 bytes, which encodes to 44 Base64 characters.
            System.arraycopy(ivbytes, 0, encryptedValueBytes, 0, ivbytes.length);
            System.arraycopy(encryptedBytesWithoutIv, 0, encryptedValueBytes, ivbytes.length, encryptedBytesWithoutIv.length);

            // NO_PADDING here must match the NO_PADDING flag decrypt uses for decoding.
            return Base64.encodeToString(encryptedValueBytes, Base64.NO_PADDING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String decrypt(String encryptedEncodedValue) {
        try {
            Key key = createKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // Reverses encrypt's encoding. The first IV_SIZE bytes are the IV, and the rest is
            // ciphertext with its tag.
            byte[] encryptedEncodedBytesWithIv = Base64.decode(encryptedEncodedValue, Base64.NO_PADDING);

            // get IV from encrypted and encoded data
            byte[] ivbytes = Arrays.copyOfRange(encryptedEncodedBytesWithIv, 0, IV_SIZE);

            final GCMParameterSpec spec = new GCMParameterSpec(128, ivbytes);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            // Decrypts only the bytes after the IV, using the offset and length form of doFinal
            // instead of copying the array.
            byte[] decryptedBytes = cipher.doFinal(encryptedEncodedBytesWithIv, IV_SIZE, encryptedEncodedBytesWithIv.length - IV_SIZE);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            // This occurs if the key was changed. In this situation, this is not an error;
            // an empty value is returned.
            return "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls create
     * only one.
     */
    public static EncryptedPrefs getInstance(Context context) {
        synchronized (EncryptedPrefs.class) {
            if (instance == null) {
                instance = new EncryptedPrefs(context);
            }
        }

        return instance;
    }

    /**
     * Runs its body once per install, guarded by the "migrated_algorithm_change" flag in the
     * default preferences. It deletes every listed key that currently holds a String in the
     * encrypted file. The flag is set even when the list is null or empty, so a later call with a
     * real list removes nothing.
     */
    public void migrateAlgorithm(List<String> list) {
        synchronized (this) {
            String migration_key_name = "migrated_algorithm_change";
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (!preferences.getBoolean(migration_key_name, false)) {
                SharedPreferences.Editor preferenceEditor = preferences.edit();

                // Remove the listed encrypted entries if preferences were passed in
                if (list != null && list.size() > 0) {
                    SharedPreferences encPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

                    for (Map.Entry<String, ?> e : encPreferences.getAll().entrySet()) {
                        String key = e.getKey();
                        Object value = e.getValue();
                        // Only String values are handled
                        if (value instanceof String) {
                            // Skip the migrated_algorithm_change key since it needs to persist
                            if (!key.contentEquals(migration_key_name)) {
                                // if key is in the list of the ones passed in
                                if (list.contains(key)) {
                                    // The delete goes through remove(), which chooses its store
                                    // from the "migrated" flag rather than from the file being
                                    // iterated.
                                    this.remove(key);
                                }
                            }
                        }
                    }
                }
                // note migration done
                preferenceEditor.putBoolean(migration_key_name, true);
                // apply() writes asynchronously, but the in-memory flag is updated at once, so a
                // repeat call in the same process skips the body.
                preferenceEditor.apply();
            }
        }
    }

    /**
     * Before migration, reads the plain value directly. After migration, decrypts the stored
     * ciphertext. An entry whose tag check fails yields an empty string rather than defaultValue.
     */
    public String getString2(String key, String defaultValue) {
        String result;

        synchronized (this) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Check if we should retrieve from the encrypted shared preferences or the old shared preferences
            if (preferences.getBoolean("migrated", false)) {
                SharedPreferences encPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                String encryptedEncodedValue = encPreferences.getString(key, null);
                if (encryptedEncodedValue != null) {
                    result = decrypt(encryptedEncodedValue);
                } else {
                    result = defaultValue;
                }
            } else {
                // The same key may still exist in the plain store after migration only if it was
                // not listed, and this branch is then never reached for it.
                result = preferences.getString(key, defaultValue);
            }
        }

        return result;
    }

    /**
     * The same read as getString2, under the name most callers use.
     */
    public String getString(String key, String defaultValue) {
        return getString2(key, defaultValue);
    }

    /**
     * Runs once, guarded by the "migrated" flag. Each listed key holding a String in the default
     * preferences is encrypted into the encrypted file and removed from the plain store.
     * Non-String values and unlisted keys stay where they are. The flag is set even for a null or
     * empty list, after which all reads and writes use the encrypted file.
     */
    public void migrateToEncrypted(List<String> list) {
        synchronized (this) {
            String migration_key_name = "migrated";
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (!preferences.getBoolean(migration_key_name, false)) {
                SharedPreferences.Editor preferenceEditor = preferences.edit();

                // Migrate the shared preferences if preferences were passed in
                if (list != null && list.size() > 0) {
                    SharedPreferences encPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor encPreferenceEditor = encPreferences.edit();

                    // Iterates a snapshot from getAll(). Removals go through the editor and take
                    // effect only at apply(), so they do not disturb this loop.
                    for (Map.Entry<String, ?> e : preferences.getAll().entrySet()) {
                        String key = e.getKey();
                        Object value = e.getValue();
                        // Migrate only String values
                        if (value instanceof String) {
                            // Skip the migrated key since it needs to persist
                            if (!key.contentEquals(migration_key_name)) {
                                // Migrate if key is in the list of the ones passed in
                                if (list.contains(key)) {
                                    // Migrate the entry
                                    encPreferenceEditor.putString(key, this.encrypt((String) value));
                                    // Remove the entry
                                    preferenceEditor.remove(key);
                                }
                            }
                        }
                    }

                    // The encrypted entries are applied before the plain removals and the flag, so
                    // the values are in the encrypted store by the time reads switch to it.
                    encPreferenceEditor.apply();
                }

                // note migration done
                preferenceEditor.putBoolean(migration_key_name, true);
                preferenceEditor.apply();
            }
        }
    }

    /**
     * Chooses the store the same way getString does. A null value bypasses encryption, and
     * SharedPreferences treats putString with null as removing the key.
     */
    public void putString(String key, String value) {
        synchronized (this) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Check if we should write to the encrypted shared preferences or the old shared preferences
            if (preferences.getBoolean("migrated", false)) {
                SharedPreferences encPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor encPreferenceEditor = encPreferences.edit();

                // Allows for null values which overwrite existing values
                String encryptedEncodedValue;
                if (value != null) {
                    encryptedEncodedValue = this.encrypt(value);
                } else {
                    encryptedEncodedValue = value;
                }

                encPreferenceEditor.putString(key, encryptedEncodedValue);
                encPreferenceEditor.apply();
            } else {
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                preferenceEditor.putString(key, value);
                preferenceEditor.apply();
            }
        }
    }

    /**
     * Removes the key from whichever store the "migrated" flag currently selects. The other store
     * is left untouched.
     */
    public void remove(String key) {
        synchronized (this) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Check if we should remove from the encrypted shared preferences or the old shared preferences
            if (preferences.getBoolean("migrated", false)) {
                SharedPreferences encPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor encPreferenceEditor = encPreferences.edit();
                encPreferenceEditor.remove(key);
                encPreferenceEditor.apply();
            } else {
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                preferenceEditor.remove(key);
                preferenceEditor.apply();
            }
        }
    }
}
