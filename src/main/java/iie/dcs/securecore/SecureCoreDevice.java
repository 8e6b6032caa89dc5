/*
 * Exposes a process-wide local secure-core device through ILocalDevice, forwarding each operation
 * to CoreLib and turning its long return codes into ResultCode values or SecureCoreException.
 * Credentials (SetAppAuthInfo or SetLicenseFile) and servers must be set before Initialize.
 * Initialize starts the core, authenticates, and records the calling package name, which prefixes
 * every application name. Applications, containers, session keys, MACs, agreements and hashes are
 * inner classes arranged as a tree: each parent keeps a list of its open children, a child removes
 * itself when closed, and closing a parent drains its lists first. PIN-protected operations first
 * make the local data encryption key available, recovering it from the PIN if needed, and erase it
 * again after the core call.
 */
package iie.dcs.securecore;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.cls.IElement;
import iie.dcs.securecore.cls.IHash;
import iie.dcs.securecore.cls.ILocalAgreement;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.DeviceInfo;
import iie.dcs.securecore.data.ElementType;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.securecore.tool.EnumUtils;
import iie.dcs.utils.LogUtils;
import iie.dcs.utils.PhoneStateUtils;
import iie.dcs.utils.RegexsUtils;
import iie.dcs.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SecureCoreDevice extends BaseElement implements ILocalDevice {
    /**
     * Upper bound in bytes for the user ID arrays given to digest init and the ECC agreement
     * calls; longer IDs are rejected before CoreLib is reached.
     */
    private final static int MAX_USER_ID_LENGTH = 32;
    /**
     * Package name of the calling app, set by Initialize. It is static and starts empty, so an
     * application name built before Initialize starts with a bare slash: "" + "/" + "wallet" gives
     * "/wallet".
     */
    private static String mAppName = "";

    /**
     * Private, so getInstance is the only way to obtain the device. The element has no parent,
     * handle 0 and name "SC-LOC", and its type is set to Device after BaseElement is constructed.
     */
    private SecureCoreDevice() {
        super(null, 0, "SC-LOC");
        super.mType = ElementType.Device;
        LogUtils.i("SC-LOC", "Secure core deivce constructed");
    }

    /**
     * When the device object is garbage collected, BaseElement's finalizer runs first, and then
     * CoreLib.Finalize releases the native library state.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        CoreLib.getInstance().Finalize();
        LogUtils.i("SC-LOC", "Secure core device deconstructed");
    }

    /**
     * Holds the one device object that getInstance creates on demand.
     */
    private static ILocalDevice mDevice = null;

    /**
     * Creates the device on the first call and returns that same object on every later call.
     */
    @NonNull
    public static ILocalDevice getInstance() {
        if (mDevice == null) {
            mDevice = new SecureCoreDevice();
            LogUtils.i("SC-LOC", "Create new SecureCore Device instance");
        }
        return mDevice;
    }

    /**
     * Makes the local data encryption key usable before a PIN-protected operation. If
     * CheckDataEncryptionKeyStatus reports anything but SAR_OK, it tries RecoveryDataEncryptionKey
     * with the PIN. The core's own error code is only logged and collapsed to SAR_FAIL, so callers
     * see just success or failure and turn failure into SAR_DATAKEYERR. Callers pair a successful
     * call with EraseDataEncryptionKey after their core operation.
     */
    private static long ConfirmDataEncryptionStatus(@NonNull String pin) {
        LogUtils.i("SC-LOC", "ConfirmDataEncryptionStatus: begin");
        // check data encryption key status first
        long ret;
        if (ResultCode.SAR_OK.value() != (ret = CoreLib.getInstance().CheckDataEncryptionKeyStatus())) {
            LogUtils.i("SC-LOC", "ConfirmDataEncryptionStatus: local data encryption key is not ready, ret=" + Long.toHexString(ret) + ", try to recovery");
            if (ResultCode.SAR_OK.value() != (ret = CoreLib.getInstance().RecoveryDataEncryptionKey(pin))) {
                LogUtils.e("SC-LOC", "ConfirmDataEncryptionStatus: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                return ResultCode.SAR_FAIL.value();
            }
        }

        LogUtils.i("SC-LOC", "ConfirmDataEncryptionStatus: local data encryption key is ready");
        return ResultCode.SAR_OK.value();
    }

    /**
     * Applications created or opened through this device. SKF_DeleteApplication and
     * SKF_OpenApplication search it by full prefixed name, and each Application removes itself
     * once its last reference is closed.
     */
    private List<ILocalApplication> mAppList = new ArrayList<>();
    /**
     * Hash sessions started by SKF_DigestInit. Each Hash removes itself in SKF_CloseHandle, which
     * is what lets SKF_DisconnectDev drain the list.
     */
    private List<IHash> mHashList = new ArrayList<>();
    /**
     * Servers handed to CoreLib in Initialize. This may be the very list object passed to
     * SetServerList, and Initialize reorders it in place.
     */
    private List<InetSocketAddress> mServerList = new ArrayList<>();
    /**
     * Credentials sent by Initialize to DevAuth; they stay empty unless SetAppAuthInfo or
     * SetLicenseFile runs first.
     */
    private String mAppID = "";
    private String mAppSecret = "";

    /**
     * Runs startup in a fixed order: initialize CoreLib with the data and log directories, order
     * and install the server list, authenticate with the stored credentials and the device ID,
     * then record the package name and have CoreLib check that app's directory. Each step stops
     * the sequence on failure and returns the core's code as a ResultCode. A failed DevAuth
     * therefore leaves mAppName as it was.
     */
    public ResultCode Initialize(@NonNull Context context) {
        LogUtils.i("SC-LOC", "Initialize: begin");
        if (context == null) {
            LogUtils.e("SC-LOC", "Initialize: context can't be null");
            return ResultCode.SAR_OBJERR;
        }

        // arrange data path
        String dataDir = context.getFilesDir().getPath();
        String logDir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
        LogUtils.i("SC-LOC", "Initialize: try to initialize secure core, dataDir=" + dataDir + ", logDir=" + logDir);
        long ret;
        // dataDir is the app's private files directory, and logs go to the Downloads folder of
        // external storage.
        if (ResultCode.SAR_OK.value() != (ret = CoreLib.getInstance().Initialize(dataDir, logDir))) {
            LogUtils.e("SC-LOC", "Initialize: failed to set RootDir=" + dataDir + ", LogDir=" + logDir + ", ret=" + ret);
            return EnumUtils.getEnum(ResultCode.class, ret);
        }
        LogUtils.i("SC-LOC", "Initialize: set coop server list info");
        String deviceID = PhoneStateUtils.getDeviceID(context); // use last number of device id as load balance factor
        // Reordering happens only when the ID is nonempty and there are at least two servers. The
        // parity test uses the character code of the last character. An ID ending in '7' (code 55,
        // odd) moves the second server to the front, so [A, B, C] becomes [B, A, C]. An ID ending
        // in '4' (code 52, even) keeps [A, B, C]. Because '0' is code 48, for digits this matches
        // the digit's own parity.
        if (deviceID.length() > 0 && mServerList.size() > 1) {
            if(0 != deviceID.charAt(deviceID.length() - 1)%2) {
                InetSocketAddress addr = mServerList.get(1);
                mServerList.remove(1);
                mServerList.add(0, addr);
            }
        }
        // Runs before DevAuth, so the chosen server order is already installed in CoreLib when
        // authentication is attempted. It runs even when the list is empty or has one entry.
        CoreLib.getInstance().SetServerList(mServerList);

        LogUtils.i("SC-LOC", "Initialize: try to authenticate app from server, appID=" + mAppID + ", deviceID=" + deviceID);
        // Sends the fields set earlier by SetAppAuthInfo or SetLicenseFile; if neither ran, both
        // are empty strings.
        if (ResultCode.SAR_OK.value() != (ret = CoreLib.getInstance().DevAuth(mAppID, mAppSecret, deviceID))) {
            LogUtils.e("SC-LOC", "Initialize: failed to authenticate device, appID=" + mAppID + ", deviceID=" + deviceID + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        // The package name is stored only after authentication succeeds, and from here on it
        // prefixes every application name built by the SKF_*Application methods.
        mAppName = context.getApplicationInfo().packageName;
        LogUtils.i("SC-LOC", "Initialize: check app directory=" + mAppName);
        // A failure here returns the core's code, but mAppName is already assigned, so later calls
        // use this package name even though Initialize reported an error.
        if (ResultCode.SAR_OK.value() != (ret = CoreLib.getInstance().CheckCallingAppDirectory(mAppName))) {
            LogUtils.e("SC-LOC", "Failed to check app directory=" + mAppName + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        LogUtils.i("SC-LOC", "Initialize: successfully");

        return ResultCode.SAR_OK;
    }

    /**
     * Replaces the whole server list with one address, discarding anything set by SetServerList.
     * clear() acts on the current list object, which may be the one the caller passed to
     * SetServerList.
     */
    @Deprecated
    public void SetServerInfo(@NonNull String ip, int port) {
        LogUtils.i("SC-LOC", "SetServerInfo: " + ip + ":" + port);
        mServerList.clear();
        mServerList.add(new InetSocketAddress(ip, port));
    }

    /**
     * Stores the given list object itself rather than a copy. Changes made later by the caller, or
     * by Initialize's reordering, are visible on both sides.
     */
    public void SetServerList(@NonNull List<InetSocketAddress> list) {
        mServerList = list;
    }

    /**
     * Checks both values for null and against the RegexsUtils formats before storing either one. A
     * failed call leaves the previous credentials in place, and true is returned only when both
     * are stored.
     */
    public boolean SetAppAuthInfo(@NonNull String appID, @NonNull String appSecret) {
        if (null == appID || null == appSecret) {
            LogUtils.e("SC-LOC", "SetAppAuthInfo: appID or appSecret is null");
            return false;
        }

        // verify parameters
        if (!RegexsUtils.isValidAppID(appID)) {
            LogUtils.e("SC-LOC", "SetAppAuthInfo: appID is invalid");
            return false;
        }
        if (!RegexsUtils.isValidAppSecret(appSecret)) {
            LogUtils.e("SC-LOC", "SetAppAuthInfo: appSecret is invalid");
            return false;
        }

        mAppID = appID;
        mAppSecret = appSecret;
        LogUtils.i("SC-LOC", "SetAppAuthInfo: appID=" + appID);
        return true;
    }

    /**
     * Reads credentials from a text file: the first line holds the app ID after the marker "id:",
     * and the second holds the secret after "tk:". Everything after the marker is taken, so
     * "id:abc" and "x id:abc" both yield "abc". Returns false when the file is missing or
     * unreadable, has fewer than two lines, or lacks a marker. Values are stored without the
     * RegexsUtils checks that SetAppAuthInfo applies.
     */
    public boolean SetLicenseFile(@NonNull String filePath) {
        LogUtils.i("SC-LOC", "SetLicenseFile: begin, filePath=" + filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            LogUtils.e("SC-LOC", "SetLicenseFile: license file " + filePath + " doesn't exist");
            return false;
        }

        LogUtils.i("SC-LOC", "SetLicenseFile: try to read license info from " + filePath);
        String appIDLine, appSecretLine;
        try {
            InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
            BufferedReader br = new BufferedReader(isr);
            appIDLine = br.readLine();
            appSecretLine = br.readLine();
            br.close();
            isr.close();
        } catch (Exception ex) {
            LogUtils.e("SC-LOC", "SetLicenseFile: failed to read license file: " + ex.toString());
            return false;
        }

        LogUtils.i("SC-LOC", "SetLicenseFile: get license info from file " + filePath + ", appIDLline=" + appIDLine);
        int appIDPos, appSecretPos;
        if (null == appIDLine || null == appSecretLine
                || -1 == (appIDPos = appIDLine.indexOf("id:")) || -1 == (appSecretPos = appSecretLine.indexOf("tk:"))) {
            LogUtils.e("SC-LOC", "SetLicenseFile: failed to get license info from file content: IDLine=" + appIDLine);
            return false;
        }
        // The offset 3 is the length of "id:" (and of "tk:" on the next line). Both fields are
        // assigned only after both markers are found, so a failed parse leaves the old values
        // intact.
        mAppID = appIDLine.substring(appIDPos + 3);
        mAppSecret = appSecretLine.substring(appSecretPos + 3);

        LogUtils.i("SC-LOC", "SetLicenseFile: get license info from " + filePath + " successfully, ID=" + mAppID);
        return true;
    }

    /**
     * Authenticates the given credentials directly with CoreLib and leaves the stored mAppID and
     * mAppSecret untouched. Null arguments give SAR_OBJERR, and a bad ID or secret format gives
     * SAR_INVALIDPARAMERR. deviceID is only null-checked; otherwise the core's code is returned.
     */
    public ResultCode AppAuthenticate(@NonNull String appID, @NonNull String appSecret, @NonNull String deviceID) {
        if (null == appID || null == appSecret || null == deviceID) {
            LogUtils.e("SC-LOC", "AppAuthenticate: appID or appSecret or deviceID is null");
            return ResultCode.SAR_OBJERR;
        }

        // verify parameters
        if (!RegexsUtils.isValidAppID(appID)) {
            LogUtils.e("SC-LOC", "AppAuthenticate: appID is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (!RegexsUtils.isValidAppSecret(appSecret)) {
            LogUtils.e("SC-LOC", "AppAuthenticate: appSecret is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        long ret = CoreLib.getInstance().DevAuth(appID, appSecret, deviceID);
        LogUtils.i("SC-LOC", "AppAuthenticate: appID=" + appID + ", deviceID=" + deviceID + ", ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Asks the core whether a root key exists and returns its code as a ResultCode.
     */
    public ResultCode CheckRootKeyExistence() {
        long ret = CoreLib.getInstance().CheckRootKeyExistence();
        LogUtils.i("SC-LOC", "CheckRootKeyExistence: ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * A PIN failing RegexsUtils.isValidPIN gets SAR_PININVALID before any core call. Otherwise the
     * core's result of generating the root key under that PIN is returned.
     */
    public ResultCode GenerateRootKey(@NonNull String PIN) {
        if (!RegexsUtils.isValidPIN(PIN)) {
            LogUtils.e("SC-LOC", "GenerateRootKey: pin is invalid");
            return ResultCode.SAR_PININVALID;
        }
        long ret = CoreLib.getInstance().GenerateRootKey(PIN);
        LogUtils.i("SC-LOC", "GenerateRootKey: ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Returns the string CoreLib reports as the root key ID, logging it first.
     */
    @NonNull
    public String GetRootKeyID() {
        String keyID = CoreLib.getInstance().GetRootKeyID();
        LogUtils.i("SC-LOC", "GetRootKeyID: keyID=" + keyID);
        return keyID;
    }

    /**
     * Checks a PIN by a round trip. It exports public key 0 with the sign flag, encrypts the
     * three-byte sample with it, decrypts with the sign key pair of handle 0 under the PIN, and
     * compares the result with the sample. A failure of any core call gives SAR_FAIL, including a
     * decryption the core rejects. Only a successful decryption whose bytes differ from {1, 2, 3}
     * gives SAR_PININCORRECT.
     */
    private ResultCode VerifyPIN(@NonNull String PIN) {
        // generate cipher with local public key, then decrypt it with input private key
        byte plain[] = {1, 2, 3};
        ByteArray blob = new ByteArray();
        long ret;

        LogUtils.i("SC-LOC", "VerifyPIN: try to validate old pin, first export public key");
        if (ResultCode.SAR_OK.value() != (ret = CoreLib.getInstance().ExportPublicKey(0, true, blob))) {
            LogUtils.e("SC-LOC", "VerifyPIN: failed to get root public key, ret=" + Long.toHexString(ret));
            return ResultCode.SAR_FAIL;
        }
        ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
        // The exported bytes are parsed into a blob because ExtECCEncrypt takes an
        // ECCPublicKeyBlob rather than raw bytes.
        pubKey.readFromByteArray(blob.getByteArray());

        ECCCipherBlob cipher = new ECCCipherBlob();
        LogUtils.i("SC-LOC", "VerifyPIN: encrypt data with public key");
        if (ResultCode.SAR_OK.value() != (ret = CoreLib.getInstance().ExtECCEncrypt(pubKey, plain, cipher))) {
            LogUtils.e("SC-LOC", "VerifyPIN: failed to encrypt data, ret=" + Long.toHexString(ret));
            return ResultCode.SAR_FAIL;
        }

        LogUtils.i("SC-LOC", "VerifyPIN: decrypt data by pin");
        ByteArray tempPlain = new ByteArray();
        if (ResultCode.SAR_OK.value() != (ret = CoreLib.getInstance().ECCDecryptBySignKeyPair(0, PIN, cipher, tempPlain))) {
            LogUtils.e("SC-LOC", "VerifyPIN: failed to decrypt cipher, ret=" + Long.toHexString(ret));
            return ResultCode.SAR_FAIL;
        }
        LogUtils.i("SC-LOC", "VerifyPIN: validate whether decrypt result is equal to original plain data");
        // Arrays.equals compares length and contents, so {1, 2} and {1, 2, 4} both count as a
        // mismatch.
        if (!Arrays.equals(tempPlain.getByteArray(), plain)) {
            LogUtils.e("SC-LOC", "VerifyPIN: decrypt result is different from original plain data, old pin is invalid");
            return ResultCode.SAR_PININCORRECT;
        }

        return ResultCode.SAR_OK;
    }

    /**
     * Both PINs must pass the format check, and the old PIN must then pass VerifyPIN before
     * ChangeRootKeyPIN runs. VerifyPIN's failure code is passed straight back, so a caller may see
     * SAR_FAIL or SAR_PININCORRECT.
     */
    public ResultCode ChangePIN(@NonNull String oldPIN, @NonNull String newPIN) {
        if (!RegexsUtils.isValidPIN(oldPIN)) {
            LogUtils.e("SC-LOC", "ChangePIN: old pin is invalid");
            return ResultCode.SAR_PININVALID;
        }
        if (!RegexsUtils.isValidPIN(newPIN)) {
            LogUtils.e("SC-LOC", "ChangePIN: new pin is invalid");
            return ResultCode.SAR_PININVALID;
        }

        // first verify old pin
        ResultCode rs;
        if (ResultCode.SAR_OK != (rs = VerifyPIN(oldPIN))) {
            LogUtils.e("SC-LOC", "ChangePIN: failed to verify old PIN :" + rs.toString());
            return rs;
        }

        // reset pin
        long ret = CoreLib.getInstance().ChangeRootKeyPIN(oldPIN, newPIN);
        LogUtils.i("SC-LOC", "ChangePIN: ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Validates the PIN (SAR_PININVALID) and then the key ID format (SAR_INVALIDPARAMERR), and
     * returns the core's result of recovering the root key.
     */
    public ResultCode RecoveryRootKey(@NonNull String pin, @NonNull String keyID) {
        if (!RegexsUtils.isValidPIN(pin)) {
            LogUtils.e("SC-LOC", "RecoveryRootKey: pin is invalid");
            return ResultCode.SAR_PININVALID;
        }
        if (!RegexsUtils.isValidKeyID(keyID)) {
            LogUtils.e("SC-LOC", "RecoveryRootKey: keyID is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        long ret = CoreLib.getInstance().RecoveryRootKey(pin, keyID);
        LogUtils.i("SC-LOC", "RecoveryRootKey: keyID=" + keyID + ", ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Closes every open hash, then every open application, and returns SAR_OK whatever the close
     * calls return. Each loop always takes index 0 and relies on the close removing that element
     * from its list. An application whose reference count is above one is closed again on each
     * pass until the count drops and it removes itself from mAppList.
     */
    public ResultCode SKF_DisconnectDev() {
        LogUtils.i("SC-LOC", "SKF_DisconnectDev: begin");
        // release uncompleted work
        while (mHashList.size() > 0) {
            IHash hash = mHashList.get(0);
            LogUtils.i("SC-LOC", "SKF_DisconnectDev: close hash (handle=" + hash.getHandle() + ")");
            hash.SKF_CloseHandle();
        }

        // close application
        while (mAppList.size() > 0) {
            ILocalApplication app = mAppList.get(0);
            LogUtils.i("SC-LOC", "SKF_DisconnectDev: close app (name=" + app.getName() + ")");
            app.SKF_CloseApplication();
        }

        LogUtils.i("SC-LOC", "SKF_DisconnectDev: complete");
        return ResultCode.SAR_OK;
    }

    /**
     * Setting a label, locking, unlocking and raw command transmission are not implemented here;
     * each throws UnsupportedOperationException.
     */
    public ResultCode SKF_SetLabel(@NonNull String label) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("SKF_SetLabel not supported");
    }

    /**
     * Returns a freshly constructed DeviceInfo; nothing is requested from the core.
     */
    @NonNull
    public DeviceInfo SKF_GetDevInfo() {
        return new DeviceInfo(); // empty object
    }

    public ResultCode SKF_LockDev(long timeOut) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("SKF_LockDev not supported");
    }

    public ResultCode SKF_UnlockDev() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("SKF_UnlockDev not supported");
    }

    @NonNull
    public byte[] SKF_Transmit(@NonNull byte[] command) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("SKF_Transmit not supported");
    }

    /**
     * A null key gives SAR_OBJERR; otherwise the key bytes go to CoreLib and its code is returned.
     */
    public ResultCode SKF_ChangeDevAuthKey(@NonNull byte[] keyValue) {
        if (null == keyValue) {
            LogUtils.e("SC-LOC", "SKF_ChangeDevAuthKey: keyValue is null");
            return ResultCode.SAR_OBJERR;
        }

        long ret = CoreLib.getInstance().ChangeDevAuthKey(keyValue);
        LogUtils.i("SC-LOC", "SKF_ChangeDevAuthKey: ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Authenticates with the given credentials and passes the package name recorded by Initialize
     * as the third argument. That name is empty before Initialize has got past authentication.
     */
    public ResultCode SKF_DevAuth(@NonNull String appID, @NonNull String appSecret) {
        if (null == appID || null == appSecret) {
            LogUtils.e("SC-LOC", "SKF_DevAuth: appID or appSecret is null");
            return ResultCode.SAR_OBJERR;
        }

        long ret = CoreLib.getInstance().DevAuth(appID, appSecret, mAppName);
        LogUtils.i("SC-LOC", "SKF_DevAuth: appID=" + appID + ", appName=" + mAppName + ", ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Creates an application under the calling package: with package "a.b.c" and name "wallet",
     * the core receives "a.b.c/wallet". A new Application wrapper is registered in mAppList and
     * returned. An invalid name throws SAR_INVALIDPARAMERR. A failed directory check or creation
     * throws the core's code, because ret holds the last result reached.
     */
    public ILocalApplication SKF_CreateApplication(@NonNull String appName) throws SecureCoreException {
        long ret;
        if (RegexsUtils.isValidApplicationName(appName)) {
            // check current app directory
            ret = CoreLib.getInstance().CheckCallingAppDirectory(mAppName);
            LogUtils.i("SC-LOC", "SKF_CreateApplication: check directory for app " + mAppName + ", ret=" + Long.toHexString(ret));
            if (ret == ResultCode.SAR_OK.value()) {
                Handle appHandle = new Handle();
                String tempAppName = mAppName + "/" + appName; // include parent name
                // The two fixed string arguments, their counts of 10 and the trailing 0 are the
                // same for every application created here.
                ret = CoreLib.getInstance().CreateApplication(tempAppName, "123456", 10, "123456", 10, 0, appHandle);
                LogUtils.i("SC-LOC", "SKF_CreateApplication: create application handle for app=" + tempAppName + ", handle=" + appHandle + ", ret=" + Long.toHexString(ret));
                if (ret == ResultCode.SAR_OK.value()) {
                    // The wrapper keeps the full prefixed name, which is what SKF_OpenApplication
                    // and SKF_DeleteApplication compare against.
                    ILocalApplication app = new Application(this, appHandle.getHandle(), tempAppName);
                    mAppList.add(app);
                    return app;
                }
            }
        } else {
            ret = ResultCode.SAR_INVALIDPARAMERR.value();
            LogUtils.e("SC-LOC", "SKF_CreateApplication: app name is invalid");
        }

        throw new SecureCoreException(ret);
    }

    /**
     * Fills the caller's list with the application names under the calling package. The list is
     * cleared only after the directory check passes, so a failed check leaves its earlier
     * contents. A null list gives SAR_OBJERR.
     */
    public ResultCode SKF_EnumApplication(@NonNull List<String> appNameList) {
        if (null == appNameList) {
            LogUtils.e("SC-LOC", "SKF_EnumApplication: app name list is null");
            return ResultCode.SAR_OBJERR;
        }

        // check current app directory
        long ret = CoreLib.getInstance().CheckCallingAppDirectory(mAppName);
        LogUtils.i("SC-LOC", "SKF_EnumApplication: check directory for app " + mAppName + ", ret=" + Long.toHexString(ret));
        if (ret == ResultCode.SAR_OK.value()) {
            appNameList.clear();
            ret = CoreLib.getInstance().EnumApplications(mAppName, appNameList);
            LogUtils.i("SC-LOC", "SKF_EnumApplication: enum application for app " + mAppName + ", ret=" + Long.toHexString(ret));
        }

        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Deletes an application by short name after adding the package prefix. An application still
     * in mAppList, i.e. created or opened and not yet fully closed, is refused with
     * SAR_APPLICATIONALREADYOPENED before any core call.
     */
    public ResultCode SKF_DeleteApplication(@NonNull String appName) {
        if (!RegexsUtils.isValidApplicationName(appName)) {
            LogUtils.e("SC-LOC", "SKF_DeleteApplication: app name is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        // an opened app can't be deleted
        String tempAppName = mAppName + "/" + appName; // include parent name
        for (ILocalApplication app : mAppList) {
            if (app.getName().equals(tempAppName)) {
                LogUtils.i("SC-LOC", "SKF_DeleteApplication: app " + tempAppName + " already opened, can't be deleted");
                return ResultCode.SAR_APPLICATIONALREADYOPENED;
            }
        }

        // check current app directory
        long ret = CoreLib.getInstance().CheckCallingAppDirectory(mAppName);
        LogUtils.i("SC-LOC", "SKF_DeleteApplication: try to check directory for app " + mAppName + ", ret=" + Long.toHexString(ret));
        if (ret == ResultCode.SAR_OK.value()) {
            ret = CoreLib.getInstance().DeleteApplication(tempAppName);
            LogUtils.i("SC-LOC", "SKF_DeleteApplication: delete app " + tempAppName + ", ret=" + Long.toHexString(ret));
        }

        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Opens an application by short name. If its full name is already in mAppList, the existing
     * wrapper's copy() is returned and no new core handle is opened. Otherwise the core opens it
     * and a new Application is registered. Invalid names throw SAR_INVALIDPARAMERR, and core
     * failures throw their code.
     */
    public ILocalApplication SKF_OpenApplication(@NonNull String appName) throws SecureCoreException {
        if (!RegexsUtils.isValidApplicationName(appName)) {
            LogUtils.e("SC-LOC", "SKF_OpenApplication: app name is invalid");
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }

        // search in list first
        String tempAppName = mAppName + "/" + appName;
        ILocalApplication app;
        for (ILocalApplication tempApp : mAppList) {
            if (tempApp.getName().equals(tempAppName)) {
                LogUtils.i("SC-LOC", "SKF_OpenApplication: app " + tempAppName + " already opened, return its copy");
                // The list keeps only the original wrapper; the returned copy is not added to it.
                return (ILocalApplication) tempApp.copy();
            }
        }

        // try to open it
        long ret = CoreLib.getInstance().CheckCallingAppDirectory(mAppName);
        LogUtils.i("SC-LOC", "SKF_OpenApplication: try to check directory for app " + mAppName + ", ret=" + Long.toHexString(ret));
        if (ret == ResultCode.SAR_OK.value()) {
            Handle appHandle = new Handle();
            ret = CoreLib.getInstance().OpenApplication(tempAppName, appHandle);
            LogUtils.i("SC-LOC", "SKF_OpenApplication: open application handle for app=" + tempAppName + " handle=" + appHandle + ", ret=" + Long.toHexString(ret));
            if (ret == ResultCode.SAR_OK.value()) {
                app = new Application(this, appHandle.getHandle(), tempAppName);
                mAppList.add(app);
                return app;
            }
        }

        throw new SecureCoreException(ret);
    }

    /**
     * The caller's array is handed to CoreLib to be filled. Null gives SAR_OBJERR.
     */
    public ResultCode SKF_GenRandom(@NonNull byte[] random) {
        if (random == null) {
            LogUtils.e("SC-LOC", "SKF_GenRandom: random is null");
            return ResultCode.SAR_OBJERR;
        }

        long ret = CoreLib.getInstance().GenRandom(random);
        LogUtils.i("SC-LOC", "SKF_GenRandom: ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Nulls give SAR_OBJERR and an invalid public key blob gives SAR_INVALIDPARAMERR; otherwise
     * the core verifies the signature over the data and its code is returned.
     */
    public ResultCode SKF_RSAVerify(@NonNull RSAPublicKeyBlob pubKeyBlob, @NonNull byte[] data, @NonNull byte[] signature) {
        if (pubKeyBlob == null || data == null || signature == null) {
            LogUtils.e("SC-LOC", "SKF_RSAVerify: public key or data or signature is null");
            return ResultCode.SAR_OBJERR;
        }

        if (!pubKeyBlob.isValid()) {
            LogUtils.e("SC-LOC", "SKF_RSAVerify: RSA public key is not valid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        long ret = CoreLib.getInstance().RSAVerify(pubKeyBlob, data, signature);
        LogUtils.i("SC-LOC", "SKF_RSAVerify: rsa verify ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Verifies a signature over a precomputed hash that must be exactly 32 bytes; a 20- or 64-byte
     * array gets SAR_INVALIDPARAMERR before CoreLib is called. Null checks come first, then key
     * and signature validity, then the length.
     */
    public ResultCode SKF_ECCVerify(@NonNull ECCPublicKeyBlob pubKeyBlob, @NonNull byte[] hashData, @NonNull ECCSignatureBlob signatureBlob) {
        if (pubKeyBlob == null || hashData == null || signatureBlob == null) {
            LogUtils.e("SC-LOC", "SKF_ECCVerify: public key or hash data or signature is null");
            return ResultCode.SAR_OBJERR;
        }

        if (!pubKeyBlob.isValid()) {
            LogUtils.e("SC-LOC", "SKF_ECCVerify: public key parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (!signatureBlob.isValid()) {
            LogUtils.e("SC-LOC", "SKF_ECCVerify: signature parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (32 != hashData.length) {
            LogUtils.e("SC-LOC", "SKF_ECCVerify: hash data length is not equal to 32");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        long ret = CoreLib.getInstance().ECCVerify(pubKeyBlob, hashData, signatureBlob);
        LogUtils.i("SC-LOC", "SKF_ECCVerify: ecc verify ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Unlike SKF_ECCVerify, the data is raw input of any length that goes to the core's
     * hash-and-verify call, so only nulls and blob validity are checked here.
     */
    public ResultCode SKF_ECCHashAndVerify(@NonNull ECCPublicKeyBlob pubKeyBlob, @NonNull byte[] data, @NonNull ECCSignatureBlob signatureBlob) {
        if (pubKeyBlob == null || data == null || signatureBlob == null) {
            LogUtils.e("SC-LOC", "SKF_ECCHashAndVerify: public key or data or signature is null");
            return ResultCode.SAR_OBJERR;
        }

        if (!pubKeyBlob.isValid()) {
            LogUtils.e("SC-LOC", "SKF_ECCHashAndVerify: public key blob parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if (!signatureBlob.isValid()) {
            LogUtils.e("SC-LOC", "SKF_ECCHashAndVerify: signature blob parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        long ret = CoreLib.getInstance().ECCHashAndVerify(pubKeyBlob, data, signatureBlob);
        LogUtils.i("SC-LOC", "SKF_ECCHashAndVerify: ecc hash and verify ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Encrypts with an externally supplied public key into the caller's cipherBlob. No PIN or data
     * encryption key step is involved.
     */
    public ResultCode SKF_ExtECCEncrypt(@NonNull ECCPublicKeyBlob pubKeyBlob, @NonNull byte[] plainText, @NonNull ECCCipherBlob cipherBlob) {
        if (pubKeyBlob == null || plainText == null || cipherBlob == null) {
            LogUtils.e("SC-LOC", "SKF_ExtECCEncrypt: public key or plain or cipher is null");
            return ResultCode.SAR_OBJERR;
        }

        if (!pubKeyBlob.isValid()) {
            LogUtils.e("SC-LOC", "SKF_ExtECCEncrypt: public key blob parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        long ret = CoreLib.getInstance().ExtECCEncrypt(pubKeyBlob, plainText, cipherBlob);
        LogUtils.i("SC-LOC", "SKF_ExtECCEncrypt: ecc encrypt ret=" + Long.toHexString(ret));
        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Starts a hash session. When an ID is given, the public key blob must pass the static
     * ECCPublicKeyBlob.isValid and the ID may be at most 32 bytes. With a null ID neither is
     * checked and the blob is passed through as is. On success a Hash is registered in mHashList
     * so SKF_DisconnectDev can close it; failures throw with the code.
     */
    public IHash SKF_DigestInit(long algID, @Nullable ECCPublicKeyBlob pubKeyBlob, @Nullable byte[] ID) throws SecureCoreException {
        if (null != ID) // pubKeyBlob can be null
        {
            if (!ECCPublicKeyBlob.isValid(pubKeyBlob)) {
                LogUtils.e("SC-LOC", "SKF_DigestInit: public key blob parameter is invalid");
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }
            if (ID.length > MAX_USER_ID_LENGTH) {
                LogUtils.e("SC-LOC", "SKF_DigestInit: ID length should not be greater than " + MAX_USER_ID_LENGTH);
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }
        }

        Handle hashHandle = new Handle();
        long ret = CoreLib.getInstance().DigestInit(algID, pubKeyBlob, ID, hashHandle);
        LogUtils.i("SC-LOC", "SKF_DigestInit: algID=" + Long.toHexString(algID) + ", ID=" + StringUtils.bytesToHexString(ID) + ", PubKey=" + pubKeyBlob + ", handle=" + hashHandle + ", ret=" + Long.toHexString(ret));
        if (ret == ResultCode.SAR_OK.value()) {
            IHash hash = new Hash(this, hashHandle.getHandle());
            mHashList.add(hash);
            return hash;
        }

        throw new SecureCoreException(ret);
    }

    /**
     * Application handle wrapper. As a non-static inner class it reaches the device's mAppList and
     * mAppName. Its containers are tracked in mContainerList so closing the application can close
     * them first.
     */
    private class Application extends BaseElement
            implements ILocalApplication {
        /**
         * Open containers of this application. SKF_OpenContainer and SKF_DeleteContainer search it
         * by name, and each Container removes itself once fully closed.
         */
        private List<ILocalContainer> mContainerList = new ArrayList<>();

        Application(IElement parent, long handle, String name) {
            super(parent, handle, name);
            super.mType = ElementType.Application;
            LogUtils.i("SC-LOC", "Application " + name + " handle " + handle + " constructed");
        }

        /**
         * Drops one reference; while others remain it returns SAR_OK and touches neither
         * containers nor handle. On the last reference it closes every container, leaves mAppList,
         * and closes the native handle through BaseElement, whose code becomes the result. Leaving
         * mAppList happens before the handle close, so SKF_DisconnectDev's loop advances even if
         * that close fails.
         */
        @Override
        public ResultCode SKF_CloseApplication() {
            LogUtils.i("SC-LOC", "SKF_CloseApplication: begin");
            mReferenceCount--;
            if (mReferenceCount > 0) {
                LogUtils.i("SC-LOC", "SKF_CloseApplication: app " + mName + " is used by others, return");
                return ResultCode.SAR_OK;
            }

            // A container whose count reaches zero removes itself from this list; one with extra
            // references is closed again on the next pass.
            while (mContainerList.size() > 0) {
                ILocalContainer container = mContainerList.get(0);
                LogUtils.i("SC-LOC", "SKF_CloseApplicaiton: close container " + container.getName());
                container.SKF_CloseContainer();
            }
            mAppList.remove(this);
            LogUtils.i("SC-LOC", "SKF_CloseApplication: complete");

            return super.SKF_CloseHandle();
        }

        /**
         * Forwards a PIN change for this application's handle with the PIN type, both PINs and the
         * retryCount holder. Both PINs must pass the format check, and retryCount must be
         * non-null.
         */
        @Deprecated
        public ResultCode SKF_ChangePIN(long pinType, @NonNull String oldPin, @NonNull String newPin, @NonNull PLong retryCount) {
            // parameter validation
            if (!RegexsUtils.isValidPIN(oldPin)) {
                LogUtils.e("SC-LOC", "SKF_ChangePIN: old pin is invalid");
                return ResultCode.SAR_PININVALID;
            }
            if (!RegexsUtils.isValidPIN(newPin)) {
                LogUtils.e("SC-LOC", "SKF_ChangePIN: new pin is invalid");
                return ResultCode.SAR_PININVALID;
            }
            if (retryCount == null) {
                LogUtils.e("SC-LOC", "SKF_ChangePIN: retryCount is null");
                return ResultCode.SAR_OBJERR;
            }

            long ret = CoreLib.getInstance().ChangePIN(mHandle, pinType, oldPin, newPin, retryCount);
            LogUtils.e("SC-LOC", "SKF_ChangePIN: change pinType=" + pinType + ", retryCount=" + retryCount + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Passes the caller's PINInfo holder to the core for the given PIN type; only a null
         * holder is rejected locally.
         */
        @Deprecated
        public ResultCode SKF_GetPINInfo(long pinType, @NonNull PINInfo pinInfo) {
            if (pinInfo == null) {
                LogUtils.e("SC-LOC", "SKF_GetPINInfo: pinInfo is null");
                return ResultCode.SAR_OBJERR;
            }

            long ret = CoreLib.getInstance().GetPINInfo(this.mHandle, pinType, pinInfo);
            LogUtils.i("SC-LOC", "SKF_GetPINInfo: pinType=" + pinType + ", pinInfo=" + pinInfo + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Checks the PIN format and a non-null retryCount, then returns the core's verification
         * result for this application handle.
         */
        @Deprecated
        public ResultCode SKF_VerifyPIN(long pinType, @NonNull String pin, @NonNull PLong retryCount) {
            // parameter validation
            if (!RegexsUtils.isValidPIN(pin)) {
                LogUtils.e("SC-LOC", "SKF_VerifyPIN: pin is invalid");
                return ResultCode.SAR_PININVALID;
            }
            if (retryCount == null) {
                LogUtils.e("SC-LOC", "SKF_VerifyPIN: retryCount is null");
                return ResultCode.SAR_OBJERR;
            }

            long ret = CoreLib.getInstance().VerifyPIN(this.mHandle, pinType, pin, retryCount);
            LogUtils.i("SC-LOC", "SKF_VerifyPIN: pinType=" + pinType + ", retryCount=" + retryCount + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Admin and new user PIN must both pass the format check before UnlockPIN is called on
         * this handle.
         */
        @Deprecated
        public ResultCode SKF_UnblockPIN(@NonNull String adminPIN, @NonNull String newUserPIN, @NonNull PLong retryCount) {
            // parameter validation
            if (!RegexsUtils.isValidPIN(adminPIN)) {
                LogUtils.e("SC-LOC", "SKF_UnblockPIN: admin pin is invalid");
                return ResultCode.SAR_PININVALID;
            }
            if (!RegexsUtils.isValidPIN(newUserPIN)) {
                LogUtils.e("SC-LOC", "SKF_UnblockPIN: new user pin is invalid");
                return ResultCode.SAR_PININVALID;
            }
            if (retryCount == null) {
                LogUtils.e("SC-LOC", "SKF_UnblockPIN: retryCount is null");
                return ResultCode.SAR_OBJERR;
            }

            long ret = CoreLib.getInstance().UnlockPIN(this.mHandle, adminPIN, newUserPIN, retryCount);
            LogUtils.i("SC-LOC", "SKF_UnblockPIN: retryCount=" + retryCount + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Asks the core to clear the security state of this application handle and returns its
         * code.
         */
        @Deprecated
        public ResultCode SKF_ClearSecureState() {
            long ret = CoreLib.getInstance().ClearSecureState(this.mHandle);
            LogUtils.i("SC-LOC", "SKF_ClearSecureState: ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Creates a container in this application and registers its wrapper in mContainerList. An
         * invalid name throws SAR_INVALIDPARAMERR, and a core failure throws its code.
         */
        public ILocalContainer SKF_CreateContainer(@NonNull String containerName) throws SecureCoreException {
            long ret;
            if (RegexsUtils.isValidContainerName(containerName)) {
                Handle containerHandle = new Handle();
                ret = CoreLib.getInstance().CreateContainer(this.mHandle, containerName, containerHandle);
                LogUtils.i("SC-LOC", "SKF_CreateContainer: create container handle for name=" + containerName + ", handle=" + containerHandle + ", ret=" + Long.toHexString(ret));
                if (ret == ResultCode.SAR_OK.value()) {
                    ILocalContainer container = new Container(this, containerHandle.getHandle(), containerName);
                    mContainerList.add(container);
                    return container;
                }
            } else {
                LogUtils.e("SC-LOC", "SKF_CreateContainer: container name is invalid");
                ret = ResultCode.SAR_INVALIDPARAMERR.value();
            }
            throw new SecureCoreException(ret);
        }

        /**
         * A container of that name still in mContainerList is refused with
         * SAR_CONTAINERALREADYOPENED, so it must be fully closed before deletion. Otherwise the
         * core deletes it by name.
         */
        public ResultCode SKF_DeleteContainer(@NonNull String containerName) {
            // parameter check
            if (!RegexsUtils.isValidContainerName(containerName)) {
                LogUtils.e("SC-LOC", "SKF_DeleteContainer: container name is invalid");
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            for (ILocalContainer container : this.mContainerList) {
                if (container.getName().equals(containerName)) {
                    LogUtils.e("SC-LOC", "SKF_DeleteContainer: container " + containerName + " already opened, cannot be deleted");
                    return ResultCode.SAR_CONTAINERALREADYOPENED;
                }
            }

            long ret = CoreLib.getInstance().DeleteContainer(this.mHandle, containerName);
            LogUtils.e("SC-LOC", "SKF_DeleteContainer: delete container " + containerName + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * The caller's list is cleared before the core call, so its previous contents are gone
         * whatever the core returns.
         */
        public ResultCode SKF_EnumContainer(@NonNull List<String> containerNameList) {
            if (containerNameList == null) {
                LogUtils.e("SC-LOC", "SKF_EnumContainer: container name list is null");
                return ResultCode.SAR_OBJERR;
            }

            containerNameList.clear();
            long ret = CoreLib.getInstance().EnumContainers(mHandle, containerNameList);
            LogUtils.i("SC-LOC", "SKF_EnumContainer: ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Returns copy() of an already open container of that name instead of opening a second
         * core handle. Otherwise the core opens it and the new Container is registered. Invalid
         * names throw SAR_INVALIDPARAMERR, and core failures throw their code.
         */
        public ILocalContainer SKF_OpenContainer(@NonNull String containerName) throws SecureCoreException {
            long ret;
            if (RegexsUtils.isValidContainerName(containerName)) {
                for (ILocalContainer container : this.mContainerList) {
                    if (container.getName().equals(containerName)) {
                        LogUtils.i("SC-LOC", "SKF_OpenConainter: container " + containerName + " already opened, return its copy");
                        return (ILocalContainer) container.copy();
                    }
                }

                Handle containerHandle = new Handle();
                ret = CoreLib.getInstance().OpenContainer(mHandle, containerName, containerHandle);
                LogUtils.i("SC-LOC", "SKF_OpenConainter: open container handle for name=" + containerName + ", handle" + containerHandle + ", ret=" + Long.toHexString(ret));
                if (ret == ResultCode.SAR_OK.value()) {
                    ILocalContainer container = new Container(this, containerHandle.getHandle(), containerName);
                    mContainerList.add(container);
                    return container;
                }
            } else {
                LogUtils.e("SC-LOC", "SKF_OpenContainer: container name is invalid");
                ret = ResultCode.SAR_INVALIDPARAMERR.value();
            }
            throw new SecureCoreException(ret);
        }

        /**
         * The file name must match the format, and the size must be positive, so 0 or -1 gives
         * SAR_INVALIDPARAMERR before the core is called.
         */
        public ResultCode SKF_CreateFile(@NonNull String fileName, long fileSize) {
            if (!RegexsUtils.isValidFileName(fileName)) {
                LogUtils.e("SC-LOC", "SKF_CreateFile: fileName is invalid");
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            if (fileSize <= 0) {
                LogUtils.e("SC-LOC", "SKF_CreateFile: fileSize " + fileSize + " must be greater than 0");
                return ResultCode.SAR_INVALIDPARAMERR;
            }

            // ignore read/write rights
            long writeRights = 0, readRights = 0;
            // CreateFile takes read rights before write rights in its argument order; both are 0
            // on every call.
            long ret = CoreLib.getInstance().CreateFile(mHandle, fileName, fileSize, readRights, writeRights);
            LogUtils.i("SC-LOC", "SKF_CreateFile: fileName=" + fileName + ", fileSize=" + fileSize + ", readRights=" + readRights + ", writeRights=" + writeRights + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Deletes a file of this application by name after the name format check.
         */
        public ResultCode SKF_DeleteFile(@NonNull String fileName) {
            if (!RegexsUtils.isValidFileName(fileName)) {
                LogUtils.e("SC-LOC", "SKF_DeleteFile: fileName is invalid");
                return ResultCode.SAR_INVALIDPARAMERR;
            }

            long ret = CoreLib.getInstance().DeleteFile(mHandle, fileName);
            LogUtils.i("SC-LOC", "SKF_DeleteFile: fileName=" + fileName + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Clears the caller's list before asking the core for file names, so earlier contents are
         * lost whatever the result.
         */
        public ResultCode SKF_EnumFiles(@NonNull List<String> fileList) {
            if (fileList == null) {
                LogUtils.e("SC-LOC", "SKF_EnumFiles: file list is null");
                return ResultCode.SAR_OBJERR;
            }

            fileList.clear();
            long ret = CoreLib.getInstance().EnumFiles(mHandle, fileList);
            LogUtils.i("SC-LOC", "SKF_EnumFile: ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * The name is checked before the holder, so a bad name and a null fileInfo together report
         * SAR_INVALIDPARAMERR.
         */
        public ResultCode SKF_GetFileInfo(@NonNull String fileName, @NonNull FileAttribute fileInfo) {
            // parameter check
            if (!RegexsUtils.isValidFileName(fileName)) {
                LogUtils.e("SC-LOC", "SKF_GetFileInfo: fileName is invalid");
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            if (null == fileInfo) {
                LogUtils.e("SC-LOC", "SKF_GetFileInfo: file info is null");
                return ResultCode.SAR_OBJERR;
            }

            long ret = CoreLib.getInstance().GetFileInfo(this.mHandle, fileName, fileInfo);
            LogUtils.i("SC-LOC", "SKF_GetFileInfo: fileName=" + fileName + ", fileInfo=" + fileInfo + ", ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Reads size bytes at offset from a PIN-protected file. Checks run in order: PIN, name,
         * offset at least 0, size above 0, and each failure throws its code. The data encryption
         * key is made ready from the PIN, or SAR_DATAKEYERR is thrown. The read runs, and the key
         * is erased before the result is examined, so it is erased on both success and core
         * failure.
         */
        public byte[] SKF_ReadFile(@NonNull String pin, @NonNull String fileName, long offset, long size) throws SecureCoreException {
            // parameter check
            if (!RegexsUtils.isValidPIN(pin)) {
                LogUtils.e("SC-LOC", "SKF_ReadFile: pin is invalid");
                throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
            }
            if (!RegexsUtils.isValidFileName(fileName)) {
                LogUtils.e("SC-LOC", "SKF_ReadFile: fileName is invalid");
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }
            if (offset < 0) {
                LogUtils.e("SC-LOC", "SKF_ReadFile: offset must be equal to or greater than 0");
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }
            if (size <= 0) {
                LogUtils.e("SC-LOC", "SKF_ReadFile: file size " + size + " must be greater than 0");
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }
            // confirm data encryption status
            long ret;
            // The SAR_FAIL from ConfirmDataEncryptionStatus is replaced by SAR_DATAKEYERR, so
            // callers can tell a key problem from a read error.
            if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                LogUtils.e("SC-LOC", "SKF_ReadFile: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
            }

            ByteArray data = new ByteArray();
            ret = CoreLib.getInstance().ReadFile(this.mHandle, fileName, offset, size, data);
            LogUtils.i("SC-LOC", "SFK_ReadFile: fileName=" + fileName + ", offset=" + offset + ", size=" + size + ", ret=" + Long.toHexString(ret));
            CoreLib.getInstance().EraseDataEncryptionKey(); // erase local data encryption key
            if (ResultCode.SAR_OK.value() == ret) {
                return data.getByteArray();
            }

            throw new SecureCoreException(ret);
        }

        /**
         * Writes size bytes from data at offset, with the same PIN, name and key handling as
         * SKF_ReadFile but returning codes instead of throwing. size must be from 1 to
         * data.length: with a 16-byte array, size 16 passes, while 0 or 17 gives
         * SAR_INVALIDPARAMERR.
         */
        public ResultCode SKF_WriteFile(@NonNull String pin, @NonNull String fileName, long offset, @NonNull byte[] data, long size) {
            // parameter check
            if (!RegexsUtils.isValidPIN(pin)) {
                LogUtils.e("SC-LOC", "SKF_WriteFile: pin is invalid");
                return ResultCode.SAR_PININVALID;
            }
            if (!RegexsUtils.isValidFileName(fileName)) {
                LogUtils.e("SC-LOC", "SKF_WriteFile: fileName is invalid");
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            if (null == data) {
                LogUtils.e("SC-LOC", "SKF_WriteFile: data is null");
                return ResultCode.SAR_OBJERR;
            }
            if (offset < 0) {
                LogUtils.e("SC-LOC", "SKF_WriteFile: offset must be equal to or greater than 0");
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            if (size <= 0 || data.length < size) {
                LogUtils.e("SC-LOC", "SKF_WriteFile: size=" + size + " must be greater than 0 and less than buffer length " + data.length);
                return ResultCode.SAR_INVALIDPARAMERR;
            }

            // confirm data encryption status
            long ret;
            if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                LogUtils.e("SC-LOC", "SKF_WriteFile: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                return ResultCode.SAR_DATAKEYERR;
            }

            // Runs only after the key is ready; the erase that follows happens whatever WriteFile
            // returned.
            ret = CoreLib.getInstance().WriteFile(this.mHandle, fileName, offset, data, size);
            LogUtils.i("SC-LOC", "SKF_WriteFile: fileName=" + fileName + ", offset=" + offset + ", size=" + size + ", ret=" + Long.toHexString(ret));
            CoreLib.getInstance().EraseDataEncryptionKey(); // erase local data encryption key

            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Container handle wrapper nested in Application, so it reaches the application's
         * mContainerList through Application.this. It tracks the session keys, MACs and agreements
         * it hands out so closing the container can release them.
         */
        private class Container extends BaseElement
                implements ILocalContainer {
            /**
             * Each of these lists shrinks only through the matching child's SKF_CloseHandle
             * override, which removes the child before closing its handle.
             */
            private List<ISessionKey> mSessionKeyList = new ArrayList<>();
            private List<IMac> mMacList = new ArrayList<>();
            private List<ILocalAgreement> mAgreementList = new ArrayList<>();

            Container(@NonNull IElement application, long handle, String name) {
                super(application, handle, name);
                super.mType = ElementType.Container;
                LogUtils.i("SC-LOC", "container " + name + " handle " + handle + " constructed");
            }

            /**
             * Drops one reference and returns SAR_OK while others remain. On the last one it
             * closes session keys, then MACs, then agreements; each loop relies on the child's
             * SKF_CloseHandle removing it from its list. It then leaves the application's list and
             * closes its own handle, returning that code.
             */
            @Override
            public ResultCode SKF_CloseContainer() {
                LogUtils.i("SC-LOC", "SKF_CloseContainer: begin");
                mReferenceCount--;
                if (mReferenceCount > 0) {
                    LogUtils.i("SC-LOC", "SKF_CloseContainer: Container " + getName() + " is still used by other, return");
                    return ResultCode.SAR_OK;
                }

                // call handle's close
                while (mSessionKeyList.size() > 0) {
                    ISessionKey sessionKey = mSessionKeyList.get(0);
                    LogUtils.i("SC-LOC", "SKF_CloseContainer: close sessionkey (handle=" + sessionKey.getHandle() + ")");
                    sessionKey.SKF_CloseHandle();
                }
                while (mMacList.size() > 0) {
                    IMac mac = mMacList.get(0);
                    LogUtils.i("SC-LOC", "SKF_CloseContainer: close mac (handle=" + mac.getHandle() + ")");
                    mac.SKF_CloseHandle();
                }
                while (mAgreementList.size() > 0) {
                    ILocalAgreement agreement = mAgreementList.get(0);
                    LogUtils.i("SC-LOC", "SKF_CloseContainer: close agreement (handle=" + agreement.getHandle() + ")");
                    agreement.SKF_CloseHandle();
                }

                // remove from parent and close
                Application.this.mContainerList.remove(this);
                LogUtils.i("SC-LOC", "SKF_CloseContainer: completed");
                return super.SKF_CloseHandle();
            }

            /**
             * A null holder gives SAR_OBJERR; otherwise the holder is passed with this container's
             * handle to the core's type query.
             */
            public ResultCode SKF_GetContainerType(@NonNull PLong containerType) {
                if (containerType == null) {
                    LogUtils.e("SC-LOC", "SKF_GetContainerType: containerType is null");
                    return ResultCode.SAR_OBJERR;
                }

                long ret = CoreLib.getInstance().GetContainerType(mHandle, containerType);
                LogUtils.i("SC-LOC", "SKF_GetContainerType: containerType=" + containerType + ", ret=" + Long.toHexString(ret));
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Only null certificate bytes are rejected locally; signFlag and the bytes go to the
             * core unchanged.
             */
            public ResultCode SKF_ImportCertificate(boolean signFlag, @NonNull byte[] cert) {
                if (cert == null) {
                    LogUtils.e("SC-LOC", "SKG_ImportCertificate: cert data array is null");
                    return ResultCode.SAR_OBJERR;
                }

                long ret = CoreLib.getInstance().ImportCertificate(mHandle, signFlag, cert);
                LogUtils.i("SC-LOC", "SKF_ImportCertificate: signFlag=" + signFlag + ", cert=" + StringUtils.bytesToHexString(cert) + ", ret=" + Long.toHexString(ret));
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Returns the certificate bytes the core placed in certData, or throws its code. The
             * bytes are logged as hex before the result is checked.
             */
            public byte[] SKF_ExportCertificate(boolean signFlag) throws SecureCoreException {
                ByteArray certData = new ByteArray();
                long ret = CoreLib.getInstance().ExportCertificate(mHandle, signFlag, certData);
                LogUtils.i("SC-LOC", "SKF_ExportCertificate: signFlag=" + signFlag + ", certDate=" + StringUtils.bytesToHexString(certData.getByteArray()) + ", ret=" + Long.toHexString(ret));

                if (ret == ResultCode.SAR_OK.value())
                    return certData.getByteArray();

                throw new SecureCoreException(ret);
            }

            /**
             * The supplied blob must be non-null and pass isValid before the core generates a key
             * pair of bitsLen bits for this container with it.
             */
            public ResultCode SKF_GenRSAKeyPair(long bitsLen, @NonNull RSAPublicKeyBlob pubKeyBlob) {
                if (pubKeyBlob == null) {
                    LogUtils.e("SC-LOC", "SKF_GenRSAKeyPair: public key blob is null");
                    return ResultCode.SAR_OBJERR;
                }
                if (!pubKeyBlob.isValid()) {
                    LogUtils.e("SC-LOC", "SKF_GenRSAKeyPair: public key blob parameter is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                long ret = CoreLib.getInstance().GenRSAKeyPair(mHandle, bitsLen, pubKeyBlob);
                LogUtils.i("SC-LOC", "SKF_GenRSAKeyPair: bitsLen=" + bitsLen + ", blob=" + pubKeyBlob.toString() + ", ret=" + Long.toHexString(ret));
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Only null arrays are checked; the algorithm id, wrapped key and encrypted data go to
             * the core unchanged.
             */
            public ResultCode SKF_ImportRSAKeyPair(long symAlgId, @NonNull byte[] wrappedKey, @NonNull byte[] encryptedData) {
                if (wrappedKey == null || encryptedData == null) {
                    LogUtils.e("SC-LOC", "SKF_ImportRSAKeyPair: wrappedKey or encrypted data is null");
                    return ResultCode.SAR_OBJERR;
                }

                long ret = CoreLib.getInstance().ImportRSAKeyPair(mHandle, symAlgId, wrappedKey, encryptedData);
                LogUtils.i("SC-LOC", "SKF_ImportRSAKeyPair: symAlgId=" + symAlgId + ", wrappedKey=" + StringUtils.bytesToHexString(wrappedKey) + ", encryptedData=" + StringUtils.bytesToHexString(encryptedData) + ", ret=" + Long.toHexString(ret));
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Returns the core's signature over data. A null array and a core failure both end in
             * SecureCoreException, the first with SAR_OBJERR.
             */
            public byte[] SKF_RSASignData(@NonNull byte[] data) throws SecureCoreException {
                long ret;
                if (data == null) {
                    LogUtils.e("SC-LOC", "SKF_RSASignData: to be signed data is null");
                    ret = ResultCode.SAR_OBJERR.value();
                } else {
                    ByteArray signature = new ByteArray();
                    ret = CoreLib.getInstance().RSASignData(mHandle, data, signature);
                    LogUtils.i("SC-LOC", "SKF_RSASignData: data=" + StringUtils.bytesToHexString(data) + ", signature=" + signature + ", ret=" + Long.toHexString(ret));
                    if (ret == ResultCode.SAR_OK.value()) {
                        return signature.getByteArray();
                    }
                }

                throw new SecureCoreException(ret);
            }

            /**
             * Passes the algorithm, RSA public key and data array to the core to get a session key
             * handle. On success a SessionKey recording algId joins mSessionKeyList so
             * SKF_CloseContainer can close it. Null arguments throw SAR_OBJERR and an invalid key
             * SAR_INVALIDPARAMERR.
             */
            public ISessionKey SKF_RSAExportSessionKey(long algId, @NonNull RSAPublicKeyBlob pubKeyBlob, @NonNull byte[] data) throws SecureCoreException {
                long ret;
                if (pubKeyBlob != null && data != null) {
                    if (!pubKeyBlob.isValid()) {
                        LogUtils.e("SC-LOC", "SKF_RSAExportSessionKey: RSA public key blob parameter is invalid");
                        ret = ResultCode.SAR_INVALIDPARAMERR.value();
                    } else {
                        Handle keyHandle = new Handle();
                        ret = CoreLib.getInstance().RSAExportSessionKey(mHandle, algId, pubKeyBlob, data, keyHandle);
                        LogUtils.i("SC-LOC", "SKF_RSAExportSessionKey: algId=" + algId + ", pubKey=" + pubKeyBlob + ", handle=" + keyHandle + ", data=" + StringUtils.bytesToHexString(data) + ", ret=" + Long.toHexString(ret));
                        if (ret == ResultCode.SAR_OK.value()) {
                            ISessionKey sessionKey = new SessionKey(this, keyHandle.getHandle(), algId);
                            mSessionKeyList.add(sessionKey);
                            return sessionKey;
                        }
                    }
                } else {
                    LogUtils.e("SC-LOC", "SKF_RSAExportSessionKey: rsa public key or data is null");
                    ret = ResultCode.SAR_OBJERR.value();
                }

                throw new SecureCoreException(ret);
            }

            /**
             * Only a null blob is rejected; unlike SKF_GenRSAKeyPair, the blob is not checked with
             * isValid before the core call.
             */
            public ResultCode SKF_GenECCKeyPair(long algId, @NonNull ECCPublicKeyBlob pubKeyBlob) {
                if (pubKeyBlob == null) {
                    LogUtils.e("SC-LOC", "SKF_GenECCKeyPair: ecc public key blob is null");
                    return ResultCode.SAR_OBJERR;
                }

                long ret = CoreLib.getInstance().GenECCKeyPair(mHandle, algId, pubKeyBlob);
                LogUtils.i("SC-LOC", "SKF_GenECCKeyPair: algId=" + algId + ", pubKeyBlob=" + pubKeyBlob + ", ret=" + Long.toHexString(ret));
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Checks PIN format, then a non-null and valid enveloped blob, then makes the data
             * encryption key ready from the PIN. Only if that works does the core import the key
             * pair, after which the key is erased whatever the import returned.
             */
            public ResultCode SKF_ImportECCKeyPair(@NonNull String pin, @NonNull EnvelopedKeyBlob keyBlob) {
                // verify parameter
                if (!RegexsUtils.isValidPIN(pin)) {
                    LogUtils.e("SC-LOC", "SKF_ImportECCKeyPair: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }
                if (keyBlob == null) {
                    LogUtils.e("SC-LOC", "SKF_ImportECCKeyPair: enveloped key blob is null");
                    return ResultCode.SAR_OBJERR;
                }
                if (!keyBlob.isValid()) {
                    LogUtils.e("SC-LOC", "SKF_ImportECCKeyPair: enveloped key blob parameter is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                // confirm data encryption status
                long ret;
                if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                    LogUtils.e("SC-LOC", "SKF_ImportECCKeyPair: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                    return ResultCode.SAR_DATAKEYERR;
                }

                ret = CoreLib.getInstance().ImportECCKeyPair(mHandle, pin, keyBlob);
                LogUtils.i("SC-LOC", "SKF_ImportECCKeyPair: blob=" + keyBlob + ", ret=" + Long.toHexString(ret));
                CoreLib.getInstance().EraseDataEncryptionKey(); // erase key

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Signs a precomputed hash that must be exactly 32 bytes; a 31- or 33-byte array gets
             * SAR_INVALIDPARAMERR. The data encryption key is made ready before and erased after
             * the core call. A readiness failure returns SAR_DATAKEYERR without signing.
             */
            public ResultCode SKF_ECCSignData(@NonNull String pin, @NonNull byte[] hashData, @NonNull ECCSignatureBlob signatureBlob) {
                // verify parameter
                if (!RegexsUtils.isValidPIN(pin)) {
                    LogUtils.e("SC-LOC", "SKF_ECCSignData: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }
                if (null == hashData || null == signatureBlob) {
                    LogUtils.e("SC-LOC", "SKF_ECCSignData: hashData or signature is null");
                    return ResultCode.SAR_OBJERR;
                }
                if (32 != hashData.length) {
                    LogUtils.e("SC-LOC", "SKF_ECCSignData: hash data length must be 32 bytes");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                // confirm data encryption status
                long ret;
                if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                    LogUtils.e("SC-LOC", "SFK_ECCSignData: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                    return ResultCode.SAR_DATAKEYERR;
                }

                ret = CoreLib.getInstance().ECCSignData(this.mHandle, pin, hashData, signatureBlob);
                LogUtils.i("SC-LOC", "SKF_ECCSignData: sign data, hashData=" + StringUtils.bytesToHexString(hashData) + ", signature=" + signatureBlob + ", ret=" + Long.toHexString(ret));
                CoreLib.getInstance().EraseDataEncryptionKey(); // erase key

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Same flow as SKF_ECCSignData, but the data of any length goes to the core's
             * hash-and-sign call, so no length check is made here.
             */
            public ResultCode SKF_ECCHashAndSignData(@NonNull String pin, @NonNull byte[] data, @NonNull ECCSignatureBlob signatureBlob) {
                // verify parameter
                if (!RegexsUtils.isValidPIN(pin)) {
                    LogUtils.e("SC-LOC", "SKF_ECCHashAndSignData: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }
                if (null == data || null == signatureBlob) {
                    LogUtils.e("SC-LOC", "SKF_ECCHashAndSignData: data or signature is null");
                    return ResultCode.SAR_OBJERR;
                }

                // confirm data encryption status
                long ret;
                if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                    LogUtils.e("SC-LOC", "SKF_ECCHashAndSignData: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                    return ResultCode.SAR_DATAKEYERR;
                }

                ret = CoreLib.getInstance().ECCHashAndSignData(this.mHandle, pin, data, signatureBlob);
                LogUtils.i("SC-LOC", "SKF_ECCHashAndSignData: sign data, signature=" + signatureBlob + ", ret=" + Long.toHexString(ret));
                CoreLib.getInstance().EraseDataEncryptionKey(); // erase key

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Decrypts with this container's key after PIN and blob checks. The PIN only makes the
             * data encryption key ready and is not passed to ECCDecrypt; a readiness failure
             * becomes SAR_DATAKEYERR. The key is erased right after the core decrypt, before the
             * result decides between returning plain bytes and throwing.
             */
            public byte[] SKF_ECCDecrypt(@NonNull String pin, @NonNull ECCCipherBlob cipherBlob) throws SecureCoreException {
                // verify parameter
                if (!RegexsUtils.isValidPIN(pin)) {
                    LogUtils.e("SC-LOC", "SKF_ECCDecrypt: pin is invalid");
                    throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
                }
                if (null == cipherBlob) {
                    LogUtils.e("SC-LOC", "SKF_ECCDecrypt: cipherData is null");
                    throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
                }
                if (!cipherBlob.isValid()) {
                    LogUtils.e("SC-LOC", "SKF_ECCDecrypt: cipher blob parameter is invalid");
                    throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                // confirm data encryption status
                long ret;
                if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                    LogUtils.e("SC-LOC", "SKF_ECCDecrypt: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                    ret = ResultCode.SAR_DATAKEYERR.value();
                } else {
                    ByteArray plain = new ByteArray();
                    ret = CoreLib.getInstance().ECCDecrypt(mHandle, cipherBlob, plain);
                    LogUtils.i("SC-LOC", "SKF_ECCDecrypt: ret=" + Long.toHexString(ret));
                    CoreLib.getInstance().EraseDataEncryptionKey();
                    if (ResultCode.SAR_OK.value() == ret) {
                        return plain.getByteArray();
                    }
                }

                throw new SecureCoreException(ret);
            }

            /**
             * Passes the PIN straight to the core with the container handle. No
             * EraseDataEncryptionKey follows the call.
             */
            public byte[] SKF_ECCDecryptBySignKeyPair(@NonNull String pin, @NonNull ECCCipherBlob cipherBlob) throws SecureCoreException {
                // verify parameter
                if (!RegexsUtils.isValidPIN(pin)) {
                    LogUtils.e("SC-LOC", "SKF_ECCDecryptBySignKeyPair: pin is invalid");
                    throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
                }
                if (null == cipherBlob) {
                    LogUtils.e("SC-LOC", "SKF_ECCDecryptBySignKeyPair: cipherData is null");
                    throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
                }
                if (!cipherBlob.isValid()) {
                    LogUtils.e("SC-LOC", "SKF_ECCDecryptBySignKeyPair: cipher blob parameter is invalid");
                    throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                // data encryption status is not confirmed here
                ByteArray plain = new ByteArray();
                long ret = CoreLib.getInstance().ECCDecryptBySignKeyPair(mHandle, pin, cipherBlob, plain);
                LogUtils.i("SC-LOC", "SKF_ECCDecryptBySignKeyPair: ret=" + Long.toHexString(ret));
                if (ResultCode.SAR_OK.value() == ret) {
                    return plain.getByteArray();
                }

                throw new SecureCoreException(ret);
            }

            /**
             * Asks the core for a session key under algId for the given ECC public key, passing
             * cipherBlob along. The public key must pass isValid, but cipherBlob is only
             * null-checked. On success the key joins mSessionKeyList.
             */
            public ISessionKey SKF_ECCExportSessionKey(long algId, @NonNull ECCPublicKeyBlob pubKeyBlob, @NonNull ECCCipherBlob cipherBlob) throws SecureCoreException {
                long ret;
                if (pubKeyBlob != null && cipherBlob != null) {
                    if (!pubKeyBlob.isValid()) {
                        LogUtils.e("SC-LOC", "SKF_ECCExportSessionKey: ecc public key blob parameter is invalid");
                        ret = ResultCode.SAR_INVALIDPARAMERR.value();
                    } else {
                        Handle keyHandle = new Handle();
                        ret = CoreLib.getInstance().ECCExportSessionKey(mHandle, algId, pubKeyBlob, cipherBlob, keyHandle);
                        LogUtils.i("SC-LOC", "SKF_ECCExportSessionKey: algId=" + algId + ", pubKey=" + pubKeyBlob + ", handle=" + keyHandle + ", ret=" + Long.toHexString(ret));
                        if (ret == ResultCode.SAR_OK.value()) {
                            ISessionKey sessionKey = new SessionKey(this, keyHandle.getHandle(), algId);
                            mSessionKeyList.add(sessionKey);
                            return sessionKey;
                        }
                    }
                } else {
                    LogUtils.e("SC-LOC", "SKF_ECCExportSessionKey: ecc public key or cipher is null");
                    ret = ResultCode.SAR_OBJERR.value();
                }

                throw new SecureCoreException(ret);
            }

            /**
             * Starts a key agreement. ID must be non-null and at most 32 bytes; a longer ID gives
             * SAR_INDATALENERR. On success an ECCAgreement recording algId joins mAgreementList.
             * The temporary key blob is null-checked but not passed through isValid.
             */
            public ILocalAgreement SKF_GenerateAgreementDataWithECC(long algId, @NonNull ECCPublicKeyBlob tempECCPubKeyBlob, @NonNull byte[] ID) throws SecureCoreException {
                long ret;
                if (tempECCPubKeyBlob != null && ID != null) {
                    if (ID.length > MAX_USER_ID_LENGTH) {
                        LogUtils.e("SC-LOC", "SKF_GenerateAgreementDataWithECC: length of ID should not be greater than " + MAX_USER_ID_LENGTH);
                        ret = ResultCode.SAR_INDATALENERR.value();
                    } else {
                        Handle agreementHandle = new Handle();
                        ret = CoreLib.getInstance().GenerateAgreementDataWithECC(mHandle, algId, tempECCPubKeyBlob, ID, agreementHandle);
                        LogUtils.i("SC-LOC", "SKF_GenerateAgreementDataWithECC: algId=" + algId + ", tempPubKey=" + tempECCPubKeyBlob + ", ID=" + StringUtils.bytesToHexString(ID) + ", handle=" + agreementHandle + ", ret=" + Long.toHexString(ret));
                        if (ret == ResultCode.SAR_OK.value()) {
                            ILocalAgreement agreement = new ECCAgreement(this, agreementHandle.getHandle(), algId);
                            this.mAgreementList.add(agreement);
                            return agreement;
                        }
                    }
                } else {
                    LogUtils.e("SC-LOC", "SKF_GenerateAgreementDataWithECC: temp public key blob or ID is null");
                    ret = ResultCode.SAR_OBJERR.value();
                }

                throw new SecureCoreException(ret);
            }

            /**
             * Produces agreement data and a session key in one core call. After the PIN check,
             * nulls give SAR_OBJERR, IDs over 32 bytes give SAR_INDATALENERR, invalid sponsor key
             * blobs give SAR_INVALIDPARAMERR, and a key readiness failure gives SAR_DATAKEYERR.
             * Each branch only sets ret, and the single throw at the end reports it. On success
             * the key is erased and the new SessionKey joins mSessionKeyList.
             */
            public ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(@NonNull String pin, long algId, @NonNull ECCPublicKeyBlob sponsorECCPubKeyBlob, @NonNull ECCPublicKeyBlob sponsorTempECCPubKeyBlob, @NonNull ECCPublicKeyBlob tempECCPubKeyBlob, @NonNull byte[] ID, @NonNull byte[] sponsorID) throws SecureCoreException {
                // parameter verify
                if (!RegexsUtils.isValidPIN(pin)) {
                    LogUtils.e("SC-LOC", "SKF_GenerateAgreementDataAndKeyWithECC: pin is invalid");
                    throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
                }
                long ret;
                if (sponsorECCPubKeyBlob == null || sponsorTempECCPubKeyBlob == null || tempECCPubKeyBlob == null || ID == null || sponsorID == null) {
                    LogUtils.e("SC-LOC", "SKF_GenerateAgreementDataAndKeyWithECC: sponsorPubKey or sponsorTempPubKey or tempPubKey or ID or sponsor ID is null");
                    ret = ResultCode.SAR_OBJERR.value();
                } else {
                    if (ID.length > MAX_USER_ID_LENGTH || sponsorID.length > MAX_USER_ID_LENGTH) {
                        LogUtils.e("SC-LOC", "SKF_GenerateAgreementDataAndKeyWithECC: length of ID and sponsorID should not be greater than " + MAX_USER_ID_LENGTH);
                        ret = ResultCode.SAR_INDATALENERR.value();
                    } else {
                        if (!sponsorECCPubKeyBlob.isValid() || !sponsorTempECCPubKeyBlob.isValid()) {
                            LogUtils.e("SC-LOC", "SKF_GenerateAgreementDataAndKeyWithECC: ECC public key blob parameter is invalid");
                            ret = ResultCode.SAR_INVALIDPARAMERR.value();
                        } else {
                            // confirm data encryption status
                            if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                                LogUtils.e("SC-LOC", "SKF_GenerateAgreementDataAndKeyWithECC: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                                ret = ResultCode.SAR_DATAKEYERR.value();
                            } else {
                                Handle keyHandle = new Handle();
                                ret = CoreLib.getInstance().GenerateAgreementDataAndKeyWithECC(mHandle, algId, sponsorECCPubKeyBlob, sponsorTempECCPubKeyBlob, tempECCPubKeyBlob, ID, sponsorID, keyHandle);
                                LogUtils.i("SC-LOC", "SKF_GenerateAgreementDataAndKeyWithECC: algId=" + algId + ", sponsorPubKey=" + sponsorECCPubKeyBlob + ", sponsorTempPubKey=" + sponsorTempECCPubKeyBlob + ", tempPubKey=" + tempECCPubKeyBlob +
                                        ", ID=" + StringUtils.bytesToHexString(ID) + ", sponsorID=" + StringUtils.bytesToHexString(sponsorID) + ", keyHandle=" + keyHandle + ", ret=" + Long.toHexString(ret));

                                CoreLib.getInstance().EraseDataEncryptionKey(); // erase key
                                if (ret == ResultCode.SAR_OK.value()) {
                                    ISessionKey sessionKey = new SessionKey(this, keyHandle.getHandle(), algId);
                                    this.mSessionKeyList.add(sessionKey);
                                    return sessionKey;
                                }
                            }
                        }
                    }
                }

                throw new SecureCoreException(ret);
            }

            /**
             * Returns the public key bytes the core exports for signFlag, or throws its code.
             */
            public byte[] SKF_ExportPublicKey(boolean signFlag) throws SecureCoreException {
                ByteArray blob = new ByteArray();
                long ret = CoreLib.getInstance().ExportPublicKey(mHandle, signFlag, blob);
                LogUtils.i("SC-LOC", "SFK_ExportPublicKey: signFlag=" + signFlag + ", pubKey=" + blob + ", ret=" + Long.toHexString(ret));

                if (ret == ResultCode.SAR_OK.value()) {
                    return blob.getByteArray();
                }

                throw new SecureCoreException(ret);
            }

            /**
             * Returns the core's existence check for the key pair chosen by signFlag; the answer
             * is carried entirely in the ResultCode.
             */
            public ResultCode SKF_CheckKeyPairExistence(boolean signFlag) {
                long ret = CoreLib.getInstance().CheckKeyPairExistence(mHandle, signFlag);
                LogUtils.i("SC-LOC", "SKF_CheckKeyPairExistence: signFlag=" + signFlag + ", ret=" + Long.toHexString(ret));
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Imports a wrapped session key that must be exactly 113 bytes. A null array throws
             * SAR_OBJERR and any other length SAR_INVALIDPARAMERR, both before the PIN is used.
             * The data encryption key is made ready from the PIN and erased after the core call. A
             * successful import joins mSessionKeyList with algId.
             */
            public ISessionKey SKF_ImportSessionKey(@NonNull String pin, long algId, @NonNull byte[] wrapedData) throws SecureCoreException {
                // verify parameter
                if (!RegexsUtils.isValidPIN(pin)) {
                    LogUtils.e("SC-LOC", "SKF_ImportSessionKey: pin is invalid");
                    throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
                }
                if (null == wrapedData) {
                    LogUtils.e("SC-LOC", "SKF_ImportSessionKey: wrapedData is null");
                    throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
                }
                if (113 != wrapedData.length) {
                    LogUtils.e("SC-LOC", "SKF_ImportSessionKey: wrappedData is invalid, length should be 113");
                    throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                // confirm data encryption key
                long ret;
                if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                    LogUtils.e("SC-LOC", "SKF_ImportSessionKey: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                    ret = ResultCode.SAR_DATAKEYERR.value();
                } else {
                    Handle keyHandle = new Handle();
                    ret = CoreLib.getInstance().ImportSessionKey(mHandle, algId, wrapedData, keyHandle);
                    LogUtils.i("SC-LOC", "SKF_ImportSessionKey: algId=" + algId + ", wrappedData=" + StringUtils.bytesToHexString(wrapedData) + ", handle=" + keyHandle + ", ret=" + Long.toHexString(ret));

                    CoreLib.getInstance().EraseDataEncryptionKey(); // erase data encryption key
                    if (ret == ResultCode.SAR_OK.value()) {
                        ISessionKey sessionKey = new SessionKey(this, keyHandle.getHandle(), algId);
                        this.mSessionKeyList.add(sessionKey);
                        return sessionKey;
                    }
                }

                throw new SecureCoreException(ret);
            }

            /**
             * MAC session wrapper nested in Container. Its SKF_CloseHandle removes it from the
             * enclosing container's mMacList before the native close.
             */
            private class Mac extends BaseElement
                    implements IMac {
                Mac(@NonNull IElement parent, long handle) {
                    super(parent, handle, "");
                    super.mType = ElementType.Mac;
                    LogUtils.i("SC-LOC", "Mac " + handle + " constructed");
                }

                /**
                 * One-shot MAC over data. A null array throws SAR_OBJERR, and a core failure
                 * throws its own code.
                 */
                public byte[] SKF_Mac(@NonNull byte[] data) throws SecureCoreException {
                    long ret;
                    if (data == null) {
                        LogUtils.e("SC-LOC", "SKF_Mac: data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    } else {
                        ByteArray macData = new ByteArray();
                        ret = CoreLib.getInstance().Mac(mHandle, data, macData);
                        LogUtils.i("SC-LOC", "SKF_Mac: ret=" + Long.toHexString(ret));
                        if (ret == ResultCode.SAR_OK.value()) {
                            return macData.getByteArray();
                        }
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Feeds another chunk into the running MAC and returns only a status; the MAC
                 * bytes come from SKF_MacFinal.
                 */
                public ResultCode SKF_MacUpdate(@NonNull byte[] data) {
                    if (data == null) {
                        LogUtils.e("SC-LOC", "SKF_MacUpdate: data is null");
                        return ResultCode.SAR_OBJERR;
                    }

                    long ret = CoreLib.getInstance().MacUpdate(mHandle, data);
                    LogUtils.i("SC-LOC", "SKF_MacUpdate: ret=" + Long.toHexString(ret));
                    return EnumUtils.getEnum(ResultCode.class, ret);
                }

                /**
                 * Returns the finished MAC bytes from the core or throws its code.
                 */
                public byte[] SKF_MacFinal() throws SecureCoreException {
                    ByteArray macData = new ByteArray();
                    long ret = CoreLib.getInstance().MacFinal(mHandle, macData);
                    LogUtils.i("SC-LOC", "SKF_MacFinal: ret=" + Long.toHexString(ret));
                    if (ret == ResultCode.SAR_OK.value()) {
                        return macData.getByteArray();
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Leaves mMacList first, so the drain loop in SKF_CloseContainer moves on even if
                 * the native close fails.
                 */
                @Override
                public ResultCode SKF_CloseHandle() {
                    // remove from parent
                    mMacList.remove(this);
                    LogUtils.i("SC-LOC", "SKF_CloseHandle: mac(handle=" + mHandle + ") removed from mac list");
                    return super.SKF_CloseHandle();
                }
            }

            /**
             * Session key wrapper nested in Container. mAlgID records the algorithm it was created
             * for; EncryptInit and DecryptInit use it to require an IV for SGD_SM4_CBC.
             */
            private class SessionKey extends BaseElement implements ISessionKey {
                private long mAlgID = 0;
                /**
                 * Leaves mAlgID at 0. Every creation site shown uses the three-argument form
                 * instead.
                 */
                SessionKey(@NonNull IElement parent, long handle) {
                    super(parent, handle, "");
                    super.mType = ElementType.SessionKey;
                    LogUtils.i("SC-LOC", "SessionKey " + handle + " constructed");
                }

                SessionKey(@NonNull IElement parent, long handle, long algID) {
                    super(parent, handle, "");
                    super.mType = ElementType.SessionKey;
                    LogUtils.i("SC-LOC", "SessionKey " + handle + " constructed");
                    mAlgID = algID;
                }

                /**
                 * Rejects a null parameter and one failing isValid. For an SGD_SM4_CBC key it also
                 * rejects an IV that is null or not 16 bytes, matching SM4's 16-byte block. For
                 * other algorithms the IV is left to isValid and the core.
                 */
                public ResultCode SKF_EncryptInit(@NonNull BlockCipherParam encryptParam) {
                    if (encryptParam == null) {
                        LogUtils.e("SC-LOC", "SKF_EncryptInit: encrypt param is null");
                        return ResultCode.SAR_OBJERR;
                    }
                    if (!encryptParam.isValid() || (SMAlgorithm.SGD_SM4_CBC.value() == mAlgID && (null == encryptParam.getIV() || 16 != encryptParam.getIV().length))) {
                        LogUtils.e("SC-LOC", "SKF_EncryptInit: encrypt block cipher parameter is invalid, not supported padding type or null iv");
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }

                    long ret = CoreLib.getInstance().EncryptInit(mHandle, encryptParam);
                    LogUtils.i("SC-LOC", "SKF_EncryptInit: encryptParam=" + encryptParam + ", ret=" + Long.toHexString(ret));
                    return EnumUtils.getEnum(ResultCode.class, ret);
                }

                /**
                 * Encrypts data in a single core call, returning the cipher bytes or throwing the
                 * code; a null array throws SAR_OBJERR.
                 */
                public byte[] SKF_Encrypt(@NonNull byte[] data) throws SecureCoreException {
                    long ret;
                    if (data == null) {
                        LogUtils.e("SC-LOC", "SKF_Encrypt: data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    } else {
                        ByteArray cipher = new ByteArray();
                        ret = CoreLib.getInstance().Encrypt(mHandle, data, cipher);
                        LogUtils.i("SC-LOC", "SKF_Encrypt: ret=" + Long.toHexString(ret));
                        if (ret == ResultCode.SAR_OK.value()) {
                            return cipher.getByteArray();
                        }
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Encrypts one chunk of a multi-part operation on this key and returns the bytes
                 * the core produced for it.
                 */
                public byte[] SKF_EncryptUpdate(@NonNull byte[] data) throws SecureCoreException {
                    long ret;
                    if (data == null) {
                        LogUtils.e("SC-LOC", "SKF_EncryptUpdate: data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    } else {
                        ByteArray cipher = new ByteArray();
                        ret = CoreLib.getInstance().EncryptUpdate(this.mHandle, data, cipher);
                        LogUtils.i("SC-LOC", "SKF_EncryptUpdate: ret=" + Long.toHexString(ret));
                        if (ret == ResultCode.SAR_OK.value()) {
                            return cipher.getByteArray();
                        }
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Returns the last cipher bytes the core yields for this key's multi-part
                 * operation, or throws its code.
                 */
                public byte[] SKF_EncryptFinal() throws SecureCoreException {
                    ByteArray cipher = new ByteArray();
                    long ret = CoreLib.getInstance().EncryptFinal(this.mHandle, cipher);
                    LogUtils.i("SC-LOC", "SKF_EncryptFinal: ret=" + Long.toHexString(ret));
                    if (ret == ResultCode.SAR_OK.value()) {
                        return cipher.getByteArray();
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Same checks as SKF_EncryptInit: for an SGD_SM4_CBC key the IV must be present
                 * and exactly 16 bytes, so an 8-byte IV gives SAR_INVALIDPARAMERR.
                 */
                public ResultCode SKF_DecryptInit(@NonNull BlockCipherParam decryptParam) {
                    if (decryptParam == null) {
                        LogUtils.e("SC-LOC", "SKF_DecryptInit: decrypt param is null");
                        return ResultCode.SAR_OBJERR;
                    }
                    if (!decryptParam.isValid() || (SMAlgorithm.SGD_SM4_CBC.value() == mAlgID && (null == decryptParam.getIV() || 16 != decryptParam.getIV().length))) {
                        LogUtils.e("SC-LOC", "SKF_DecryptInit: decrypt block cipher parameter is invalid");
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }

                    long ret = CoreLib.getInstance().DecryptInit(mHandle, decryptParam);
                    LogUtils.i("SC-LOC", "SKF_DecryptInit: decryptParam=" + decryptParam + ", ret=" + Long.toHexString(ret));
                    return EnumUtils.getEnum(ResultCode.class, ret);
                }

                /**
                 * Decrypts data in a single core call; a null array throws SAR_OBJERR, and a core
                 * failure throws its code.
                 */
                public byte[] SKF_Decrypt(@NonNull byte[] data) throws SecureCoreException {
                    long ret;
                    if (data == null) {
                        LogUtils.e("SC-LOC", "SKF_Decrypt: cipher data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    } else {
                        ByteArray plainText = new ByteArray();
                        ret = CoreLib.getInstance().Decrypt(mHandle, data, plainText);
                        LogUtils.i("SC-LOC", "SKF_Decrypt: ret=" + Long.toHexString(ret));
                        if (ret == ResultCode.SAR_OK.value()) {
                            return plainText.getByteArray();
                        }
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Decrypts one chunk of a multi-part operation and returns the plain bytes the
                 * core produced for it.
                 */
                public byte[] SKF_DecryptUpdate(@NonNull byte[] data) throws SecureCoreException {
                    long ret;
                    if (data == null) {
                        LogUtils.e("SC-LOC", "SKF_DecryptUpdate: cipher data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    } else {
                        ByteArray plainText = new ByteArray();
                        ret = CoreLib.getInstance().DecryptUpdate(this.mHandle, data, plainText);
                        LogUtils.i("SC-LOC", "SKF_DecryptUpdate: ret=" + Long.toHexString(ret));
                        if (ret == ResultCode.SAR_OK.value()) {
                            return plainText.getByteArray();
                        }
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Returns the last plain bytes of the multi-part decryption, or throws the core's
                 * code.
                 */
                public byte[] SKF_DecryptFinal() throws SecureCoreException {
                    ByteArray plainText = new ByteArray();
                    long ret = CoreLib.getInstance().DecryptFinal(this.mHandle, plainText);
                    LogUtils.i("SC-LOC", "SKF_DecryptFinal: ret=" + Long.toHexString(ret));
                    if (ret == ResultCode.SAR_OK.value()) {
                        return plainText.getByteArray();
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Starts a MAC session with this key. The IV must be non-null and 16 bytes
                 * whatever mAlgID is. The new Mac gets this session key's own parent element as
                 * its parent and joins the enclosing container's mMacList, so closing the
                 * container closes it.
                 */
                public IMac SKF_MacInit(@NonNull BlockCipherParam macParam) throws SecureCoreException {
                    long ret;
                    if (macParam == null) {
                        LogUtils.e("SC-LOC", "SKF_MacInit: macParam is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    } else {
                        if (!macParam.isValid() || null == macParam.getIV() || 16 != macParam.getIV().length) {
                            LogUtils.e("SC-LOC", "SKF_MacInit: mac block cipher parameter is invalid");
                            ret = ResultCode.SAR_INVALIDPARAMERR.value();
                        } else {
                            Handle macHandle = new Handle();
                            ret = CoreLib.getInstance().MacInit(mHandle, macParam, macHandle);
                            LogUtils.i("SC-LOC", "SKF_MacInit: macParam=" + macParam + ", handle=" + macHandle + ", ret=" + Long.toHexString(ret));
                            if (ret == ResultCode.SAR_OK.value()) {
                                IMac mac = new Mac(getParent(), macHandle.getHandle());
                                mMacList.add(mac);
                                return mac;
                            }
                        }
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Leaves the container's mSessionKeyList before closing the handle, so
                 * SKF_CloseContainer's loop always advances.
                 */
                @Override
                public ResultCode SKF_CloseHandle() {
                    // remove from parent
                    mSessionKeyList.remove(this);
                    LogUtils.i("SC-LOC", "SKF_CloseHandle: remove session key(handle=" + mHandle + ") from session key list");

                    return super.SKF_CloseHandle();
                }
            }

            /**
             * Agreement wrapper nested in Container. It records the algorithm id from
             * SKF_GenerateAgreementDataWithECC and hands it to the session key it derives.
             */
            private class ECCAgreement extends BaseElement
                    implements ILocalAgreement {
                private long mAlgID = 0;

                /**
                 * Leaves mAlgID at 0; the only creation site shown uses the three-argument form.
                 */
                ECCAgreement(@NonNull IElement parent, long handle) {
                    super(parent, handle, "");
                    super.mType = ElementType.Agreement;
                    LogUtils.i("SC-LOC", " Agreement " + handle + " constructed");
                }

                ECCAgreement(@NonNull IElement parent, long handle, long algID) {
                    super(parent, handle, "");
                    super.mType = ElementType.Agreement;
                    LogUtils.i("SC-LOC", " Agreement " + handle + " constructed");
                    mAlgID = algID;
                }

                /**
                 * Completes the agreement into a session key. Checks run in order: PIN format,
                 * nulls (SAR_OBJERR), ID over 32 bytes (SAR_INDATALENERR), invalid blobs
                 * (SAR_INVALIDPARAMERR), each thrown at once. The data encryption key is made
                 * ready and erased around the core call. The SessionKey has this agreement as
                 * parent but is stored in the enclosing container's mSessionKeyList, so the
                 * container closes it.
                 */
                public ISessionKey SKF_GenerateKeyWithECC(@NonNull String pin, @NonNull ECCPublicKeyBlob pubKeyBlob, @NonNull ECCPublicKeyBlob tempPubKeyBlob, @NonNull byte[] ID) throws SecureCoreException {
                    //verify parameter
                    if (!RegexsUtils.isValidPIN(pin)) {
                        LogUtils.e("SC-LOC", "SKF_GenerateKeyWithECC: pin is invalid");
                        throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
                    }
                    if (pubKeyBlob == null || tempPubKeyBlob == null || ID == null) {
                        LogUtils.e("SC-LOC", "SKF_GenerateKeyWithECC: pubKey or tempPubKey or ID is null");
                        throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
                    }
                    if (ID.length > MAX_USER_ID_LENGTH) {
                        LogUtils.e("SC-LOC", "SKF_GenerateKeyWithECC: length of ID should not be greater than " + MAX_USER_ID_LENGTH);
                        throw new SecureCoreException(ResultCode.SAR_INDATALENERR.value());
                    }
                    if (!pubKeyBlob.isValid() || !tempPubKeyBlob.isValid()) {
                        LogUtils.e("SC-LOC", "SKF_GenerateKeyWithECC: public key blob parameter is invalid");
                        throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
                    }

                    //confirm data encryption status
                    long ret;
                    if (ResultCode.SAR_OK.value() != (ret = ConfirmDataEncryptionStatus(pin))) {
                        LogUtils.e("SC-LOC", "SKF_GenerateKeyWithECC: failed to recovery local data encryption key, ret=" + Long.toHexString(ret));
                        ret = ResultCode.SAR_DATAKEYERR.value();
                    } else {
                        Handle keyHandle = new Handle();
                        ret = CoreLib.getInstance().GenerateKeyWithECC(mHandle, pubKeyBlob, tempPubKeyBlob, ID, keyHandle);
                        LogUtils.i("SC-LOC", "SKF_GenerateKeyWithECC: pubKey=" + pubKeyBlob + ", tempPubKey=" + tempPubKeyBlob + ", ID=" + StringUtils.bytesToHexString(ID) + ", handle=" + keyHandle + ", ret=" + Long.toHexString(ret));

                        CoreLib.getInstance().EraseDataEncryptionKey(); // erase key
                        if (ret == ResultCode.SAR_OK.value()) {
                            ISessionKey sessionKey = new SessionKey(this, keyHandle.getHandle(), mAlgID);
                            mSessionKeyList.add(sessionKey);
                            return sessionKey;
                        }
                    }

                    throw new SecureCoreException(ret);
                }

                /**
                 * Leaves the container's mAgreementList before the native close. Session keys
                 * derived from this agreement stay in mSessionKeyList.
                 */
                @Override
                public ResultCode SKF_CloseHandle() {
                    // remove from parent
                    mAgreementList.remove(this);
                    LogUtils.i("SC-LOC", "SKF_CloseHandle: remove agreement(handle=" + mHandle + ") from list");
                    return super.SKF_CloseHandle();
                }
            }
        }
    }

    /**
     * Hash session wrapper owned directly by the device. Its entry in mHashList lets
     * SKF_DisconnectDev close unfinished hashes.
     */
    private class Hash extends BaseElement implements IHash {
        Hash(@NonNull IElement parent, long handle) {
            super(parent, handle, "");
            super.mType = ElementType.Hash;
            LogUtils.i("SC-LOC", "Hash " + handle + " constructed");
        }

        /**
         * One-shot digest of data. A null array throws SAR_OBJERR, and a core failure throws its
         * code.
         */
        public byte[] SKF_Digest(@NonNull byte[] data) throws SecureCoreException {
            long ret;
            if (data == null) {
                LogUtils.i("SC-LOC", "SKF_Digest: data is null");
                ret = ResultCode.SAR_OBJERR.value();
            } else {
                ByteArray hashData = new ByteArray();
                ret = CoreLib.getInstance().Digest(mHandle, data, hashData);
                LogUtils.i("SC-LOC", "SKF_Digest: ret=" + Long.toHexString(ret));
                if (ret == ResultCode.SAR_OK.value()) {
                    return hashData.getByteArray();
                }
            }

            throw new SecureCoreException(ret);
        }

        /**
         * Adds a chunk to the running digest and returns only a status; the digest bytes come from
         * SKF_DigestFinal.
         */
        public ResultCode SKF_DigestUpdate(@NonNull byte[] data) {
            if (data == null) {
                LogUtils.e("SC-LOC", "SKF_DigestUpdate: data is null");
                return ResultCode.SAR_OBJERR;
            }

            long ret = CoreLib.getInstance().DigestUpdate(mHandle, data);
            LogUtils.i("SC-LOC", "SKF_DigestUpdate: ret=" + Long.toHexString(ret));
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Returns the finished digest bytes from the core or throws its code.
         */
        public byte[] SKF_DigestFinal() throws SecureCoreException {
            ByteArray hashData = new ByteArray();
            long ret = CoreLib.getInstance().DigestFinal(mHandle, hashData);
            LogUtils.i("SC-LOC", "SKF_DigestFinal: ret=" + Long.toHexString(ret));
            if (ret == ResultCode.SAR_OK.value()) {
                return hashData.getByteArray();
            }

            throw new SecureCoreException(ret);
        }

        /**
         * Leaves mHashList before the native close, so the drain loop in SKF_DisconnectDev
         * advances whatever the close returns.
         */
        @Override
        public ResultCode SKF_CloseHandle() {
            mHashList.remove(this);
            LogUtils.i("SC-LOC", "SKF_CloseHandle: remove hash(handle=" + mHandle + ") from list");
            return super.SKF_CloseHandle();
        }
    }
}
