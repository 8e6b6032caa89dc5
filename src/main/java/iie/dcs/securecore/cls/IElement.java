/*
 * Common face of every object the core hands out: it exposes a name, a core handle, an element
 * type and a parent, and SKF_CloseHandle gives that object up.
 */
package iie.dcs.securecore.cls;

import iie.dcs.securecore.data.ElementType;
import iie.dcs.securecore.data.ResultCode;

/**
 * An element of the secure core: the device, an application, a container, or an object opened
 * from one of them. Each holds a core handle.
 */
public interface IElement {
    IElement copy();

    String getName();

    long getHandle();

    ElementType getType();

    IElement getParent();

    ResultCode SKF_CloseHandle();
}
