/*
 * Kinds of core element, each paired with a fixed numeric code that value() returns and
 * EnumUtils.getEnum maps back.
 */
package iie.dcs.securecore.data;

public enum ElementType {
    Unknown(0),
    Device(1),
    Application(2),
    Container(3),
    SessionKey(4),
    Mac(5),
    Hash(6),
    Agreement(7);

    private final long mValue;

    ElementType(long value) {
        mValue = value;
    }

    public long value() {
        return mValue;
    }
}
