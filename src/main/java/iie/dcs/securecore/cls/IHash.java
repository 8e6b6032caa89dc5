/*
 * Hashes data either in one SKF_Digest call or through SKF_DigestUpdate calls closed by
 * SKF_DigestFinal; input split across updates gives the same digest.
 */
package iie.dcs.securecore.cls;

import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface IHash extends IElement {
    byte[] SKF_Digest(byte[] data) throws SecureCoreException;

    ResultCode SKF_DigestUpdate(byte[] data);

    byte[] SKF_DigestFinal() throws SecureCoreException;
}
