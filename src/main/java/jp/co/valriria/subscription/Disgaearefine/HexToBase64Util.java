/*
 * Turns a hex string into unpadded URL-safe Base64 by first parsing each pair of hex digits into
 * one byte.
 */
package jp.co.valriria.subscription.Disgaearefine;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class HexToBase64Util {
    private static byte[] HexToByteArray(String hex) {

        List<Byte> list = new ArrayList<Byte>();

        // An odd-length input gets a trailing '0', so "abc" becomes bytes 0xAB, 0xC0.
        if ((hex.length() % 2) != 0) {
            hex += '0';
        }

        int length = hex.length();
        for (int i = 0; i < length; i += 2) {
            String substring = hex.substring(i, i + 2);
            // A non-hex pair makes parseInt throw NumberFormatException.
            int num = Integer.parseInt(substring, 16);
            if (num > 255) {
                return null;
            }
            list.add((byte) num);
        }

        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    static String HexToBase64(String hex) {
        // Line breaks and '=' padding are removed, so 0xAB 0xC0 gives "q8A" instead of "q8A=".
        return Base64.encodeToString(HexToByteArray(hex), Base64.URL_SAFE)
                .replace("\n", "")
                .replace("=", "");
    }
}
