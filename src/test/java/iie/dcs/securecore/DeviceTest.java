/*
 * Tests device-level calls: server reordering and the refused licence check in Initialize, and the
 * checks on app credentials and licence files. They also cover the root key's life from generation
 * through PIN change, replacement, escrow recovery and reloading, and plain device calls.
 * CoreTestBase has already called Initialize once, so a second call here shows what reinitialising
 * does with stored state.
 */
package iie.dcs.securecore;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import iie.dcs.securecore.data.ResultCode;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends CoreTestBase {
    @Test
    public void initializeReordersServersByDeviceIdAndIsRefusedByLicenceCheck() {
        // The device ID can be read only with READ_PHONE_STATE. The shadowed TelephonyManager then
        // reports this fixed ID, which decides the server order expected below.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000007");
        InetSocketAddress a = new InetSocketAddress("localhost", 1), b = new InetSocketAddress("localhost", 2), c = new InetSocketAddress("localhost", 3);
        // A mutable list is passed because Initialize is expected to reorder this very object in
        // place, and the assertion reads it afterwards.
        List<InetSocketAddress> servers = new ArrayList<>(Arrays.asList(a, b, c));
        device.SetServerList(servers);
        assertTrue(device.SetAppAuthInfo("app01", "secret01"));

        assertEquals(ResultCode.SAR_FAIL, device.Initialize(context));
        // For this ID, [a, b, c] is expected to become [b, a, c].
        assertEquals(Arrays.asList(b, a, c), servers);
        assertEquals(ResultCode.SAR_OBJERR, device.Initialize(null));
        // the core keeps its store in the app's files directory
        assertEquals(ResultCode.SAR_OK, device.GenerateRootKey(PIN));
        assertTrue(new File(context.getFilesDir(), "securecore.store").isFile());
    }

    @Test
    public void authInfoIsCheckedAndEveryLicenceCheckRefuses() throws Exception {
        // An ID with a space and '!' is refused, whereas app01 was accepted above.
        assertFalse(device.SetAppAuthInfo("bad id!", "secret01"));
        File license = new File(context.getFilesDir(), "license.txt");
        try (FileWriter writer = new FileWriter(license)) {
            writer.write("app id:app01\ntk:secret01\n");
        }
        assertTrue(device.SetLicenseFile(license.getPath()));
        try (FileWriter writer = new FileWriter(license)) {
            // Without the 'tk:' label on the second line the file is refused, and so is a path
            // where no file exists.
            writer.write("app id:app01\nsecret01\n");
        }
        assertFalse(device.SetLicenseFile(license.getPath()));
        assertFalse(device.SetLicenseFile(new File(context.getFilesDir(), "none").getPath()));

        // The malformed ID fails as a parameter error. A well-formed one reaches the licence
        // check, which refuses it, and SKF_DevAuth refuses too.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, device.AppAuthenticate("bad id!", "secret01", "1"));
        assertEquals(ResultCode.SAR_FAIL, device.AppAuthenticate("app01", "secret01", "1"));
        assertEquals(ResultCode.SAR_FAIL, device.SKF_DevAuth("app01", "secret01"));
    }

    @Test
    public void rootKeyIsMadeChangedAndRecovered() {
        assertEquals(ResultCode.SAR_KEYNOTFOUNTERR, device.CheckRootKeyExistence());
        assertEquals("", device.GetRootKeyID());
        assertEquals(ResultCode.SAR_PININVALID, device.GenerateRootKey("12"));
        assertEquals(ResultCode.SAR_OK, device.GenerateRootKey(PIN));
        assertEquals(ResultCode.SAR_OK, device.CheckRootKeyExistence());
        String firstID = device.GetRootKeyID();
        assertTrue(firstID.matches("[0-9a-f]{64}"));

        // An invalid new PIN is refused even with the right old PIN, and nothing changes: PIN
        // still works two calls later.
        assertEquals(ResultCode.SAR_PININVALID, device.ChangePIN(PIN, "1"));
        assertEquals(ResultCode.SAR_FAIL, device.ChangePIN("87654321", "11111111"));
        assertEquals(ResultCode.SAR_OK, device.ChangePIN(PIN, "11111111"));
        assertEquals(ResultCode.SAR_FAIL, device.ChangePIN(PIN, "22222222"));
        assertEquals(ResultCode.SAR_OK, device.ChangePIN("11111111", PIN));

        // Generating again replaces the current root key, but firstID stays recoverable from the
        // escrow.
        assertEquals(ResultCode.SAR_OK, device.GenerateRootKey("33333333"));
        assertNotEquals(firstID, device.GetRootKeyID());
        assertEquals(ResultCode.SAR_PININCORRECT, device.RecoveryRootKey("33333333", firstID));
        // String.replace swaps every occurrence of the first character, so an ID beginning with
        // '3' has all its '3's turned to 'a'. The result is still 64 hex digits but is not a known
        // ID. Mapping a leading 'a' to 'b' keeps the result different from firstID.
        assertEquals(ResultCode.SAR_KEYNOTFOUNTERR, device.RecoveryRootKey(PIN, firstID.replace(firstID.charAt(0), firstID.charAt(0) == 'a' ? 'b' : 'a')));
        // An ID that is not 64 hex digits is a parameter error rather than a missing key.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, device.RecoveryRootKey(PIN, "id"));
        assertEquals(ResultCode.SAR_OK, device.RecoveryRootKey(PIN, firstID));
        assertEquals(firstID, device.GetRootKeyID());
        // the store is read back by the next Initialize
        assertEquals(ResultCode.SAR_FAIL, device.Initialize(context));
        // The recovered key stays current after reinitialising, and PIN still opens it.
        assertEquals(firstID, device.GetRootKeyID());
        assertEquals(ResultCode.SAR_OK, device.ChangePIN(PIN, "11111111"));
    }

    @Test
    public void deviceCalls() {
        byte[] random = new byte[32];
        // All 32 bytes come back zero only with a chance of 2^-256, so this check shows the buffer
        // was filled.
        assertEquals(ResultCode.SAR_OK, device.SKF_GenRandom(random));
        assertFalse(Arrays.equals(new byte[32], random));
        assertEquals(ResultCode.SAR_OK, device.SKF_ChangeDevAuthKey(new byte[16]));
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, device.SKF_ChangeDevAuthKey(new byte[8]));
        assertNotNull(device.SKF_GetDevInfo());
        assertUnsupported(() -> device.SKF_SetLabel("label"));
        assertUnsupported(() -> device.SKF_LockDev(1));
        assertUnsupported(device::SKF_UnlockDev);
        assertUnsupported(() -> device.SKF_Transmit(new byte[1]));
    }

    private static void assertUnsupported(org.junit.function.ThrowingRunnable call) {
        assertThrows(UnsupportedOperationException.class, call);
    }
}
