/*
 * An opened application that manages its containers by name, its fixed-size data files, and its
 * PINs through deprecated calls. List-returning calls fill the caller's list and report a result
 * code.
 */
package iie.dcs.securecore.cls;

import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import java.util.List;

public interface ILocalApplication extends IElement {
    /**
     * The tests expect each create or open to need its own close before the application can be
     * deleted.
     */
    ResultCode SKF_CloseApplication();

    @Deprecated
    ResultCode SKF_ChangePIN(long pinType, String oldPin, String newPin, PLong retryCount);

    @Deprecated
    ResultCode SKF_GetPINInfo(long pinType, PINInfo pinInfo);

    @Deprecated
    ResultCode SKF_VerifyPIN(long pinType, String pin, PLong retryCount);

    @Deprecated
    ResultCode SKF_UnblockPIN(String adminPIN, String newUserPIN, PLong retryCount);

    @Deprecated
    ResultCode SKF_ClearSecureState();

    ILocalContainer SKF_CreateContainer(String containerName) throws SecureCoreException;

    ResultCode SKF_DeleteContainer(String containerName);

    ResultCode SKF_EnumContainer(List<String> containerNameList);

    ILocalContainer SKF_OpenContainer(String containerName) throws SecureCoreException;

    ResultCode SKF_CreateFile(String fileName, long fileSize);

    ResultCode SKF_DeleteFile(String fileName);

    ResultCode SKF_EnumFiles(List<String> fileList);

    ResultCode SKF_GetFileInfo(String fileName, FileAttribute fileInfo);

    /**
     * Reads at most to the file's end: asking for 100 bytes from a 16-byte file returns 16, while
     * an offset past the end fails with SAR_INDATALENERR.
     */
    byte[] SKF_ReadFile(String pin, String fileName, long offset, long size) throws SecureCoreException;

    ResultCode SKF_WriteFile(String pin, String fileName, long offset, byte[] data, long size);
}
