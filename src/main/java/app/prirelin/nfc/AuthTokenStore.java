/*
 * Persists one token string in an encrypted preferences file, using a 256-bit AES key kept in the
 * Android Keystore. save, load and clear each call prefs first, which checks the key spec, creates
 * the key if its alias is absent, and opens the file. The token then lives under the fixed key
 * "token".
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import androidx.security.crypto.EncryptedSharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

public final class AuthTokenStore {
    private static final String FILE = "identity_session";
    public static final AuthTokenStore INSTANCE = new AuthTokenStore();
    private static final String KEY = "token";

    private AuthTokenStore() {}

    /**
     * Opens the encrypted preferences anew on every call; nothing is cached. Throws
     * IllegalArgumentException if the built spec fails a check below, or IOException or
     * GeneralSecurityException if the keystore or the file cannot be opened.
     */
    private final SharedPreferences prefs(Context context) throws IOException, GeneralSecurityException
    {
        context.getApplicationContext();
        // Purpose 3 stands for encrypt plus decrypt, as the check below states; the following
        // checks reject any spec that is not AES-256 GCM without padding for both purposes.
        KeyGenParameterSpec keyGenParameterSpecBuild = new KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
        if (keyGenParameterSpecBuild == null) {
            throw new NullPointerException("KeyGenParameterSpec was null after build() check");
        }
        Object lock = AuthTokenStore.class;
        if (keyGenParameterSpecBuild.getKeySize() != 256) {
            throw new IllegalArgumentException("invalid key size, want 256 bits got " + keyGenParameterSpecBuild.getKeySize() + " bits");
        }
        if (!Arrays.equals(keyGenParameterSpecBuild.getBlockModes(), new String[] { "GCM" })) {
            throw new IllegalArgumentException("invalid block mode, want GCM got " + Arrays.toString(keyGenParameterSpecBuild.getBlockModes()));
        }
        if (keyGenParameterSpecBuild.getPurposes() != 3) {
            throw new IllegalArgumentException("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got " + keyGenParameterSpecBuild.getPurposes());
        }
        if (!Arrays.equals(keyGenParameterSpecBuild.getEncryptionPaddings(), new String[] { "NoPadding" })) {
            throw new IllegalArgumentException("invalid padding mode, want NoPadding got " + Arrays.toString(keyGenParameterSpecBuild.getEncryptionPaddings()));
        }
        // A key that requires user authentication must stay usable for at least one second
        // afterwards, because per-operation authentication is refused here.
        if (keyGenParameterSpecBuild.isUserAuthenticationRequired() && keyGenParameterSpecBuild.getUserAuthenticationValidityDurationSeconds() < 1) {
            throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
        }
        String keystoreAlias = keyGenParameterSpecBuild.getKeystoreAlias();
        // Locking on the class makes the alias check and key generation one step, so concurrent
        // callers cannot both create the key; an existing key is reused.
        synchronized (lock) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(keystoreAlias)) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    keyGenerator.init(keyGenParameterSpecBuild);
                    keyGenerator.generateKey();
                } catch (ProviderException e) {
                    throw new GeneralSecurityException(e.getMessage(), e);
                }
            }
        }
        // Preference names use AES256_SIV, which is deterministic, so an encrypted name can be
        // looked up again. Values use AES256_GCM.
        // The keyset names and the file name must stay fixed. Renaming either makes a stored token
        // unreadable.
        return EncryptedSharedPreferences.create("identity_session", keystoreAlias, context.getApplicationContext(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public final void clear(Context context) throws IOException, GeneralSecurityException
    {
        Intrinsics.checkNotNullParameter(context, "context");
        // apply writes asynchronously and reports no failure to the caller.
        prefs(context).edit().remove("token").apply();
    }

    public final String load(Context context) throws IOException, GeneralSecurityException
    {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returns null if no token has been saved or after clear.
        return prefs(context).getString("token", null);
    }

    public final void save(Context context, String str) throws IOException, GeneralSecurityException
    {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "token");
        // Overwrites any earlier token.
        prefs(context).edit().putString("token", str).apply();
    }
}
