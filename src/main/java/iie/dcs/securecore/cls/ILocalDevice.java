/*
 * The device root covers app authentication, server and license setup, the PIN-protected root key,
 * and application management. It also runs the public-key operations that need no container:
 * verification, external encryption and hashing.
 */
package iie.dcs.securecore.cls;

import android.content.Context;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.data.DeviceInfo;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import java.net.InetSocketAddress;
import java.util.List;

public interface ILocalDevice extends IElement {
    ResultCode Initialize(Context context);

    @Deprecated
    void SetServerInfo(String ip, int port);

    void SetServerList(List<InetSocketAddress> list);

    boolean SetAppAuthInfo(String appID, String appSecret);

    boolean SetLicenseFile(String filePath);

    ResultCode AppAuthenticate(String appID, String appSecret, String deviceID);

    ResultCode CheckRootKeyExistence();

    /**
     * The tests generate the root key before any file or container operation that takes a PIN.
     */
    ResultCode GenerateRootKey(String PIN);

    String GetRootKeyID();

    ResultCode ChangePIN(String oldPIN, String newPIN);

    ResultCode RecoveryRootKey(String pin, String keyID);

    /**
     * Also closes every application and hash still open, so their handles then give
     * SAR_INVALIDHANDLEERR and a closed application can be deleted.
     */
    ResultCode SKF_DisconnectDev();

    ResultCode SKF_SetLabel(String label) throws UnsupportedOperationException;

    DeviceInfo SKF_GetDevInfo();

    ResultCode SKF_LockDev(long timeOut) throws UnsupportedOperationException;

    ResultCode SKF_UnlockDev() throws UnsupportedOperationException;

    byte[] SKF_Transmit(byte[] command) throws UnsupportedOperationException;

    ResultCode SKF_ChangeDevAuthKey(byte[] keyValue);

    ResultCode SKF_DevAuth(String appID, String appSecret);

    /**
     * A name containing "/" gives SAR_INVALIDPARAMERR, and an existing name gives
     * SAR_APPLICATIONEXISTS.
     */
    ILocalApplication SKF_CreateApplication(String appName) throws SecureCoreException;

    ResultCode SKF_EnumApplication(List<String> appNameList);

    /**
     * Fails with SAR_APPLICATIONALREADYOPENED while any holder still has the application open.
     */
    ResultCode SKF_DeleteApplication(String appName);

    ILocalApplication SKF_OpenApplication(String appName) throws SecureCoreException;

    ResultCode SKF_GenRandom(byte[] random);

    ResultCode SKF_RSAVerify(RSAPublicKeyBlob pubKeyBlob, byte[] data, byte[] signature);

    ResultCode SKF_ECCVerify(ECCPublicKeyBlob pubKeyBlob, byte[] hashData, ECCSignatureBlob signatureBlob);

    ResultCode SKF_ECCHashAndVerify(ECCPublicKeyBlob pubKeyBlob, byte[] data, ECCSignatureBlob signatureBlob);

    ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob pubKeyBlob, byte[] plainText, ECCCipherBlob cipherBlob);

    /**
     * With a null key and ID this is plain SM3; with both, SM3 first takes the signer's Z value,
     * and a 33-byte ID is rejected.
     */
    IHash SKF_DigestInit(long algID, ECCPublicKeyBlob pubKeyBlob, byte[] ID) throws SecureCoreException;
}
