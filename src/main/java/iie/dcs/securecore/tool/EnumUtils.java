/*
 * Maps a stored number back to its enum constant by calling each constant's value() through
 * reflection.
 */
package iie.dcs.securecore.tool;

public class EnumUtils {
    /**
     * Returns the constant of the enum whose value() equals value, or null when none does.
     */
    public static <T extends Enum<T>> T getEnum(Class<T> enumClass, long value) {
        try {
            java.lang.reflect.Method valueMethod = enumClass.getMethod("value");
            for (T constant : enumClass.getEnumConstants()) {
                // invoke boxes value()'s long into a Long; the cast and comparison against a long
                // unbox it, so numbers are compared rather than object identity.
                if (((Long) valueMethod.invoke(constant)) == value) {
                    return constant;
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(enumClass.getName() + " has no value()", ex);
        }
        return null;
    }
}
