/*
 * Hex formatting for byte arrays, two lower-case digits per byte.
 */
package iie.dcs.utils;

public class StringUtils {
    /**
     * Lower-case hex of the bytes; "" for null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF gives 0 to 255, so the byte -1 prints as ff.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
