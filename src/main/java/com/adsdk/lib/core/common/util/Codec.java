package com.adsdk.lib.core.common.util;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The server protocol's reply encoding. The client sends its key with every request (DeviceInfo's
 * "unknowkey"), and the server answers with the reply encrypted by DES/CBC under that key (the key
 * bytes also serve as IV), as Base64 text.
 */
public class Codec {
    /**
     * With 36 symbols and 8 characters, the key is 8 ASCII bytes, the length DESKeySpec reads.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static String key = null;

    /** A key of eight characters, made once per process. */
    public static synchronized String getKey() {
        // The key must stay the same for the whole process, because replies are encrypted under
        // the key sent earlier. Synchronized so concurrent first calls share one key.
        if (key == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            key = sb.toString();
        }
        return key;
    }

    /** Returns the JSON text of a reply, or null when there is none or it does not decode. */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The same 8 bytes serve as both DES key and IV.
            byte[] k = getKey().getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)),
                    new IvParameterSpec(k));
            // trim drops line breaks around the Base64. A wrong key, bad padding or bad Base64 all
            // end in null.
            return new String(cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
