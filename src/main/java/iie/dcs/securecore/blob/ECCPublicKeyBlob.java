/*
 * Holds an SM2 public key and parses its fixed byte form; the other blob classes reuse
 * COORDINATE_LENGTH and fits for their own length checks.
 */
package iie.dcs.securecore.blob;

import java.util.Arrays;

/**
 * SKF's ECCPUBLICKEYBLOB. Its byte form is BitLen as 4 bytes little-endian, then X and Y, each
 * right-aligned in 64 bytes.
 */
public class ECCPublicKeyBlob {
    static final int COORDINATE_LENGTH = 64;
    /**
     * 4 + 2 * 64 = 132 bytes.
     */
    public static final int BLOB_LENGTH = 4 + 2 * COORDINATE_LENGTH;

    private long mBitLen = 0;
    private byte[] mXCoordinate = new byte[COORDINATE_LENGTH];
    private byte[] mYCoordinate = new byte[COORDINATE_LENGTH];

    public byte[] getXCoordinate() {
        return mXCoordinate;
    }

    public byte[] getYCoordinate() {
        return mYCoordinate;
    }

    /**
     * Reads the byte form; false, and nothing changed, when the array is not BLOB_LENGTH long.
     */
    public boolean readFromByteArray(byte[] blob) {
        if (blob == null || blob.length != BLOB_LENGTH) {
            return false;
        }
        // Masking each byte with 0xFFL stops sign extension, so the bytes 00 01 00 00 give 256
        // rather than a negative number.
        mBitLen = (blob[0] & 0xFFL) | (blob[1] & 0xFFL) << 8 | (blob[2] & 0xFFL) << 16 | (blob[3] & 0xFFL) << 24;
        // copyOfRange gives the coordinates their own arrays, so later changes to the caller's
        // array do not reach them.
        mXCoordinate = Arrays.copyOfRange(blob, 4, 4 + COORDINATE_LENGTH);
        mYCoordinate = Arrays.copyOfRange(blob, 4 + COORDINATE_LENGTH, BLOB_LENGTH);
        return true;
    }

    public boolean isValid() {
        // BitLen may be at most 8 * 64 = 512; it starts at 0 and only readFromByteArray changes
        // it.
        return fits(mXCoordinate, COORDINATE_LENGTH) && fits(mYCoordinate, COORDINATE_LENGTH) && mBitLen <= 8 * COORDINATE_LENGTH;
    }

    public static boolean isValid(ECCPublicKeyBlob blob) {
        return blob != null && blob.isValid();
    }

    static boolean fits(byte[] field, int length) {
        return field != null && field.length <= length;
    }
}
