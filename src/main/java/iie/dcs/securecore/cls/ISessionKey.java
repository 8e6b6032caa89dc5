/*
 * A symmetric session key. Encryption and decryption each have an Init taking a BlockCipherParam,
 * a one-shot call, and an Update and Final pair; the data calls return bytes or throw
 * SecureCoreException, and SKF_MacInit derives an IMac.
 */
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ISessionKey extends IElement {
    ResultCode SKF_EncryptInit(BlockCipherParam encryptParam);

    byte[] SKF_Encrypt(byte[] data) throws SecureCoreException;

    byte[] SKF_EncryptUpdate(byte[] data) throws SecureCoreException;

    byte[] SKF_EncryptFinal() throws SecureCoreException;

    ResultCode SKF_DecryptInit(BlockCipherParam decryptParam);

    byte[] SKF_Decrypt(byte[] data) throws SecureCoreException;

    byte[] SKF_DecryptUpdate(byte[] data) throws SecureCoreException;

    byte[] SKF_DecryptFinal() throws SecureCoreException;

    IMac SKF_MacInit(BlockCipherParam macParam) throws SecureCoreException;
}
