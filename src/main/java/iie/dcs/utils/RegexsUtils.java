/*
 * Pattern constants are compiled once and shared by every check. Each check uses matches(), so the
 * whole string must fit the pattern, not just a part of it.
 */
package iie.dcs.utils;

import java.util.regex.Pattern;

/**
 * Format checks for the values callers hand in. Each is false for null or empty input.
 */
public class RegexsUtils {
    /**
     * 1 to 64 letters, digits, "_" or "-".
     */
    private static final Pattern APP_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    /**
     * Adds "+", "/" and "=" to the ID's character set, so Base64 text fits, up to 128 characters.
     */
    private static final Pattern APP_SECRET = Pattern.compile("[A-Za-z0-9+/=_-]{1,128}");
    /**
     * 6 to 16 visible ASCII characters with no spaces: "123456" passes and "1" fails.
     */
    private static final Pattern PIN = Pattern.compile("\\p{Graph}{6,16}");
    // the hex SM3 digest that GetRootKeyID gives
    private static final Pattern KEY_ID = Pattern.compile("[0-9a-fA-F]{64}");
    // no "/": it joins the calling package's name to the application's
    private static final Pattern APPLICATION_NAME = Pattern.compile("[^/\\p{Cntrl}]{1,32}");
    /**
     * Any 1 to 64 characters except control characters; spaces and "/" are allowed here.
     */
    private static final Pattern CONTAINER_NAME = Pattern.compile("[^\\p{Cntrl}]{1,64}");
    /**
     * Like container names, but at most 32 characters.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[^\\p{Cntrl}]{1,32}");

    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }

    public static boolean isValidAppID(String appID) {
        return matches(APP_ID, appID);
    }

    public static boolean isValidAppSecret(String appSecret) {
        return matches(APP_SECRET, appSecret);
    }

    public static boolean isValidPIN(String pin) {
        return matches(PIN, pin);
    }

    public static boolean isValidKeyID(String keyID) {
        return matches(KEY_ID, keyID);
    }

    public static boolean isValidApplicationName(String name) {
        return matches(APPLICATION_NAME, name);
    }

    public static boolean isValidContainerName(String name) {
        return matches(CONTAINER_NAME, name);
    }

    public static boolean isValidFileName(String name) {
        return matches(FILE_NAME, name);
    }
}
