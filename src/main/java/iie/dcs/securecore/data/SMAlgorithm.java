/*
 * Algorithm names with their numeric identifiers; value() gives the number the core calls take as
 * algId or algID.
 */
package iie.dcs.securecore.data;

/**
 * Algorithm identifiers of GM/T 0006.
 */
public enum SMAlgorithm {
    SGD_SM3(0x00000001),
    SGD_SM4_ECB(0x00000401),
    SGD_SM4_CBC(0x00000402),
    SGD_RSA(0x00010000),
    SGD_SM2_1(0x00020100);

    private final long mValue;

    SMAlgorithm(long value) {
        mValue = value;
    }

    public long value() {
        return mValue;
    }
}
