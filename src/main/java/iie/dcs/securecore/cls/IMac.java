/*
 * A MAC from a session key's SKF_MacInit, computed in one SKF_Mac call or through updates closed
 * with SKF_MacFinal.
 */
package iie.dcs.securecore.cls;

import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface IMac extends IElement {
    byte[] SKF_Mac(byte[] data) throws SecureCoreException;

    ResultCode SKF_MacUpdate(byte[] data);

    byte[] SKF_MacFinal() throws SecureCoreException;
}
