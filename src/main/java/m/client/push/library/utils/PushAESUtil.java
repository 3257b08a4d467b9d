package m.client.push.library.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a key and IV derived from the app's package name (the two halves of
 * its SHA-256), so the same text always encrypts the same way and encrypted keys can be looked up.
 * The cipher text is Base64 without line breaks.
 */
public class PushAESUtil {

    /**
     * Built from the first context passed. Every context of the app has the same package name, so
     * later ones would give the same key.
     */
    private static PushAESUtil sInstance;

    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    private PushAESUtil(Context context) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
        // The digest is 32 bytes: bytes 0 to 15 form an AES-128 key, bytes 16 to 31 the IV.
        mKey = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
        mIv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
    }

    public static synchronized PushAESUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAESUtil(context);
        }
        return sInstance;
    }

    public String encrypt(String plain) throws GeneralSecurityException {
        // A new Cipher per call, since Cipher objects are not thread-safe and this instance is
        // shared.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
        // NO_WRAP gives a single line, so the same plain text always yields the identical string
        // to use as a preferences key.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Throws when the text is not Base64 or not encrypted with this app's key.
     */
    public String decrypt(String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
