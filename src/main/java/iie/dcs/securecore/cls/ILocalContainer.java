/*
 * One container's key pairs and certificates, each kept in a signing slot and an encryption slot
 * that signFlag selects. Private-key operations take the PIN, and blob arguments are filled in
 * place.
 */
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ILocalContainer extends IElement {
    ResultCode SKF_CloseContainer();

    /**
     * The tests see 0 for a container without keys and 2 after an SM2 key pair is generated.
     */
    ResultCode SKF_GetContainerType(PLong containerType);

    ResultCode SKF_ImportCertificate(boolean signFlag, byte[] cert);

    byte[] SKF_ExportCertificate(boolean signFlag) throws SecureCoreException;

    ResultCode SKF_GenRSAKeyPair(long bitsLen, RSAPublicKeyBlob pubKeyBlob);

    ResultCode SKF_ImportRSAKeyPair(long symAlgId, byte[] wrappedKey, byte[] encryptedData);

    byte[] SKF_RSASignData(byte[] data) throws SecureCoreException;

    ISessionKey SKF_RSAExportSessionKey(long algId, RSAPublicKeyBlob pubKeyBlob, byte[] data) throws SecureCoreException;

    ResultCode SKF_GenECCKeyPair(long algId, ECCPublicKeyBlob pubKeyBlob);

    /**
     * The envelope is wrapped to this container's signing key, so a signing key pair must already
     * exist; the imported pair fills the encryption slot.
     */
    ResultCode SKF_ImportECCKeyPair(String pin, EnvelopedKeyBlob keyBlob);

    /**
     * hashData must be a 32-byte digest; a 31-byte one gives SAR_INVALIDPARAMERR, and a wrong PIN
     * gives SAR_DATAKEYERR.
     */
    ResultCode SKF_ECCSignData(String pin, byte[] hashData, ECCSignatureBlob signatureBlob);

    ResultCode SKF_ECCHashAndSignData(String pin, byte[] data, ECCSignatureBlob signatureBlob);

    byte[] SKF_ECCDecrypt(String pin, ECCCipherBlob cipherBlob) throws SecureCoreException;

    byte[] SKF_ECCDecryptBySignKeyPair(String pin, ECCCipherBlob cipherBlob) throws SecureCoreException;

    ISessionKey SKF_ECCExportSessionKey(long algId, ECCPublicKeyBlob pubKeyBlob, ECCCipherBlob cipherBlob) throws SecureCoreException;

    ILocalAgreement SKF_GenerateAgreementDataWithECC(long algId, ECCPublicKeyBlob tempECCPubKeyBlob, byte[] ID) throws SecureCoreException;

    ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(String pin, long algId, ECCPublicKeyBlob sponsorECCPubKeyBlob, ECCPublicKeyBlob sponsorTempECCPubKeyBlob, ECCPublicKeyBlob tempECCPubKeyBlob, byte[] ID, byte[] sponsorID) throws SecureCoreException;

    /**
     * Returns the 132-byte ECCPublicKeyBlob form that readFromByteArray parses.
     */
    byte[] SKF_ExportPublicKey(boolean signFlag) throws SecureCoreException;

    /**
     * Gives SAR_KEYNOTFOUNTERR when the chosen slot holds no key pair.
     */
    ResultCode SKF_CheckKeyPairExistence(boolean signFlag);

    ISessionKey SKF_ImportSessionKey(String pin, long algId, byte[] wrapedData) throws SecureCoreException;
}
