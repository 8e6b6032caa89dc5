/*
 * Base for wrappers around a native handle: it holds the handle, name, type and parent, and keeps
 * a holder count so shared copies close the handle only once. Each copy() should be matched by one
 * SKF_CloseHandle().
 */
package iie.dcs.securecore;

import iie.dcs.securecore.cls.IElement;
import iie.dcs.securecore.data.ElementType;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.tool.EnumUtils;
import iie.dcs.utils.LogUtils;

abstract class BaseElement implements IElement {
    protected static final String TAG = "SC-LOC";

    protected long mHandle = 0;
    protected String mName = "";
    /**
     * Subclasses set this; close passes its value to the core to pick the handle kind.
     */
    protected ElementType mType = ElementType.Unknown;
    protected IElement mParent = null;
    protected int mReferenceCount = 0;

    public BaseElement(IElement parent, long handle, String name) {
        mParent = parent;
        mHandle = handle;
        mName = name;
        // The creator counts as the first holder.
        mReferenceCount = 1;
    }

    public IElement copy() {
        // Returns the same object, not a new one. Two copies make the count 3, so three closes are
        // needed to reach the core.
        mReferenceCount += 1;
        return this;
    }

    public String getName() {
        return mName;
    }

    public long getHandle() {
        return mHandle;
    }

    public ElementType getType() {
        return mType;
    }

    public IElement getParent() {
        return mParent;
    }

    /**
     * Lets one holder go; the last one closes the native handle, once. A closed element's
     * mHandle is -1, as 0 stands for the root key in some core calls.
     */
    public ResultCode SKF_CloseHandle() {
        if (mReferenceCount > 1) {
            mReferenceCount--;
            return ResultCode.SAR_OK;
        }
        if (mHandle == -1) {
            return ResultCode.SAR_INVALIDHANDLEERR;
        }
        long ret = CoreLib.getInstance().CloseHandle(mType.value(), mHandle);
        LogUtils.i(TAG, mType + " handle " + mHandle + " closed, ret=" + Long.toHexString(ret));
        // Set even when the core reports failure, so a failed close is not retried.
        mHandle = -1;
        return EnumUtils.getEnum(ResultCode.class, ret);
    }
}
