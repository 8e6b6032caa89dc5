/*
 * Agreement state returned by a container's SKF_GenerateAgreementDataWithECC, which later yields a
 * session key from the peer's public keys and ID.
 */
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ILocalAgreement extends IElement {
    ISessionKey SKF_GenerateKeyWithECC(String pin, ECCPublicKeyBlob pubKeyBlob, ECCPublicKeyBlob tempPubKeyBlob, byte[] ID) throws SecureCoreException;
}
