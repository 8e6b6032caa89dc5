/*
 * Filled in one step by set, so the four values always come from the same report; a fresh instance
 * reads as an empty name and zeros.
 */
package iie.dcs.securecore.data;

/**
 * An application file's name, size and access rights, as SKF_GetFileInfo reports them.
 */
public class FileAttribute {
    private String mFileName = "";
    private long mFileSize = 0;
    private long mReadRights = 0;
    private long mWriteRights = 0;

    public void set(String fileName, long fileSize, long readRights, long writeRights) {
        mFileName = fileName;
        mFileSize = fileSize;
        mReadRights = readRights;
        mWriteRights = writeRights;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public long getReadRights() {
        return mReadRights;
    }

    public long getWriteRights() {
        return mWriteRights;
    }

    @Override
    public String toString() {
        // For example, a 16-byte file "f" with rights 1 and 2 prints f(size=16, read=1, write=2).
        return mFileName + "(size=" + mFileSize + ", read=" + mReadRights + ", write=" + mWriteRights + ")";
    }
}
