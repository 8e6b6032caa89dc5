package iie.dcs.securecore;

import android.app.Application;

import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.data.ResultCode;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Every test starts behind the licence check: Initialize is called and refused. */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTestBase {
    static final String PIN = "12345678";
    final ILocalDevice device = SecureCoreDevice.getInstance();
    Application context;

    @Before
    public void initialize() {
        context = RuntimeEnvironment.getApplication();
        assertEquals(ResultCode.SAR_FAIL, device.Initialize(context));
    }

    @After
    public void disconnect() {
        device.SKF_DisconnectDev();
    }
}
