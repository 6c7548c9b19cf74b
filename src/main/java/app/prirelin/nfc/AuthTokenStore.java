package app.prirelin.nfc;

import A1.A_2;

import B0.w_2;

import P3.e_2;

import V2.n_2;

import W2.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import h3.F_2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import k.f1_2;

/**
 * Stores one token under the key "token" in the encrypted preferences file identity_session.
 */
public final class AuthTokenStore {
    private static final String FILE = "identity_session";
    public static final AuthTokenStore INSTANCE = new AuthTokenStore();
    private static final String KEY = "token";

    private AuthTokenStore() {}

    /**
     * Rebuilds the encrypted preferences on every call. The AndroidKeyStore master key is created
     * only when its alias is missing, and reused after that.
     */
    private final SharedPreferences prefs(Context context) throws IOException, GeneralSecurityException
    {
        context.getApplicationContext();
        // Purposes 3 means encrypt and decrypt. A different alias points to a different master
        // key, and keysets written under the old key could no longer be read.
        KeyGenParameterSpec keyGenParameterSpecBuild = new KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
        if (keyGenParameterSpecBuild == null) {
            throw new NullPointerException("KeyGenParameterSpec was null after build() check");
        }
        Object lock = R0.c_2.a;
        // These checks reject any spec that is not a 256-bit GCM, NoPadding, encrypt-and-decrypt
        // key, or that needs authentication for each use.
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
        if (keyGenParameterSpecBuild.isUserAuthenticationRequired() && keyGenParameterSpecBuild.getUserAuthenticationValidityDurationSeconds() < 1) {
            throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
        }
        String keystoreAlias = keyGenParameterSpecBuild.getKeystoreAlias();
        // The check and the generation happen under one lock, so concurrent callers cannot both
        // create the key.
        synchronized (lock) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded before aliases can be queried.
            keyStore.load(null);
            if (!keyStore.containsAlias(keystoreAlias)) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    keyGenerator.init(keyGenParameterSpecBuild);
                    keyGenerator.generateKey();
                } catch (ProviderException e) {
                    // Provider failures are rethrown as GeneralSecurityException, so callers
                    // handle a single checked type.
                    throw new GeneralSecurityException(e.getMessage(), e);
                }
            }
        }
        // Read for its class initialization side effect
        int configMarker = a3.a_2.a;
        n_2.h(a3.c_2.b);
        if (!Z2.a_2.a()) {
            W2.f_2[] keyTypeEntries = { new W2.f_2(V2.c_2.class, 9) };
            n_2.f(new h(F_2.class, keyTypeEntries, 8), true);
        }
        W2.a_2.a();
        Context appContext = context.getApplicationContext();
        f1_2 keysetBuilder = new f1_2();
        // Preference names use AES256_SIV, which is deterministic, so an encrypted name can be
        // looked up again. Values use AES256_GCM.
        keysetBuilder.f = V2.b_2.a("AES256_SIV");
        if (appContext == null) {
            throw new IllegalArgumentException("need an Android context");
        }
        keysetBuilder.a = appContext;
        // The keyset names and the file name must stay fixed. Renaming either makes a stored token
        // unreadable.
        keysetBuilder.b = "__androidx_security_crypto_encrypted_prefs_key_keyset__";
        keysetBuilder.c = "identity_session";
        String string = A_2.A("android-keystore://", keystoreAlias);
        if (!string.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        keysetBuilder.d = string;
        b3.a_2 keyManager = keysetBuilder.c();
        w_2 aesSivHandle;
        synchronized (keyManager) {
            aesSivHandle = keyManager.a.c();
        }
        f1_2 keysetBuilder2 = new f1_2();
        keysetBuilder2.f = V2.b_2.a("AES256_GCM");
        keysetBuilder2.a = appContext;
        keysetBuilder2.b = "__androidx_security_crypto_encrypted_prefs_value_keyset__";
        keysetBuilder2.c = "identity_session";
        String string2 = A_2.A("android-keystore://", keystoreAlias);
        if (!string2.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        keysetBuilder2.d = string2;
        b3.a_2 valueManager = keysetBuilder2.c();
        w_2 aesGcmHandle;
        synchronized (valueManager) {
            aesGcmHandle = valueManager.a.c();
        }
        V2.c_2 daead = (V2.c_2) aesSivHandle.z(V2.c_2.class);
        V2.a_2 aead = (V2.a_2) aesGcmHandle.z(V2.a_2.class);
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("identity_session", 0);
        return new R0.b_2(sharedPreferences, aead, daead);
    }

    public final void clear(Context context) throws IOException, GeneralSecurityException
    {
        e_2.e("context", context);
        prefs(context).edit().remove("token").apply();
    }

    public final String load(Context context) throws IOException, GeneralSecurityException
    {
        e_2.e("context", context);
        // Returns null when no token is stored. Key or keyset setup failures propagate as
        // exceptions.
        return prefs(context).getString("token", null);
    }

    public final void save(Context context, String str) throws IOException, GeneralSecurityException
    {
        e_2.e("context", context);
        e_2.e("token", str);
        prefs(context).edit().putString("token", str).apply();
    }
}
