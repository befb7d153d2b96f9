package pay.payfunc.paysdk.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** The pay config file's format: the DES (ECB, PKCS5 padding) encryption of its JSON, as hex text. */
public class CryDes {

    /**
     * Surrounding whitespace is trimmed. An odd trailing digit is dropped, and a non-hex pair
     * throws NumberFormatException. For example, "0aff" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] parse2Byte(String hex) {
        String text = hex.trim();
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * DESKeySpec uses only the key's first 8 bytes and throws if it has fewer.
     */
    public static byte[] DesDecrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return cipher.doFinal(data);
    }
}
