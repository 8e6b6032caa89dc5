/*
 * Exercises application handling through the device inherited from CoreTestBase: creating,
 * listing, opening and deleting applications, the deprecated PIN calls, PIN-protected files, and
 * what disconnecting closes. Calls that return an object fail by throwing SecureCoreException, so
 * assertCode checks those, while the other calls are compared with a ResultCode directly.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.cls.IHash;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@SuppressWarnings("deprecation")
public class ApplicationTest extends CoreTestBase {
    /**
     * Runs the call, requires a SecureCoreException, and matches its error code to the expected
     * ResultCode's number.
     */
    static void assertCode(ResultCode expected, org.junit.function.ThrowingRunnable call) {
        assertEquals(expected.value(), assertThrows(SecureCoreException.class, call).getErrorCode());
    }

    @Test
    public void applicationsAreCreatedListedOpenedAndDeleted() throws Exception {
        ILocalApplication app = device.SKF_CreateApplication("keys");
        List<String> names = new ArrayList<>();
        assertEquals(ResultCode.SAR_OK, device.SKF_EnumApplication(names));
        assertEquals(Collections.singletonList("keys"), names);
        assertCode(ResultCode.SAR_INVALIDPARAMERR, () -> device.SKF_CreateApplication("a/b"));
        assertCode(ResultCode.SAR_APPLICATIONEXISTS, () -> device.SKF_CreateApplication("keys"));
        assertCode(ResultCode.SAR_APPLICATIONNOTEXIST, () -> device.SKF_OpenApplication("none"));

        // Opening an application that is already open returns the same object, so the creator and
        // both openers share one core handle.
        assertSame(app, device.SKF_OpenApplication(names.get(0)));
        assertSame(app, device.SKF_OpenApplication(names.get(0)));
        // one of three holders lets go: the others still use the core handle
        assertEquals(ResultCode.SAR_OK, app.SKF_CloseHandle());
        assertEquals(ResultCode.SAR_OK, app.SKF_EnumFiles(new ArrayList<>()));
        // Releases one more holder and leaves one, so the delete below still finds the application
        // open.
        assertEquals(ResultCode.SAR_OK, app.SKF_CloseApplication());
        assertEquals(ResultCode.SAR_APPLICATIONALREADYOPENED, device.SKF_DeleteApplication("keys"));
        // The last holder closes, and that is what lets the next delete succeed.
        assertEquals(ResultCode.SAR_OK, app.SKF_CloseApplication());
        assertEquals(ResultCode.SAR_OK, device.SKF_DeleteApplication("keys"));
        assertEquals(ResultCode.SAR_APPLICATIONNOTEXIST, device.SKF_DeleteApplication("keys"));
    }

    @Test
    public void pinsCountDownLockAndUnblock() throws Exception {
        ILocalApplication app = device.SKF_CreateApplication("pins");
        PLong retry = new PLong();
        PINInfo info = new PINInfo();
        // Type 1 with the creation PIN 123456; each wrong try lowers the retries from 10, so one
        // miss leaves 9.
        assertEquals(ResultCode.SAR_OK, app.SKF_VerifyPIN(1, "123456", retry));
        assertEquals(ResultCode.SAR_PININCORRECT, app.SKF_VerifyPIN(1, "000000", retry));
        assertEquals(9, retry.getValue());
        assertEquals(ResultCode.SAR_OK, app.SKF_GetPINInfo(1, info));
        assertEquals(10, info.getMaxRetryCount());
        assertEquals(9, info.getRemainRetryCount());
        assertTrue(info.isDefaultPin());

        // A successful change resets the remaining count to the full 10 and clears the default
        // flag.
        assertEquals(ResultCode.SAR_OK, app.SKF_ChangePIN(1, "123456", "654321", retry));
        assertEquals(ResultCode.SAR_OK, app.SKF_GetPINInfo(1, info));
        assertFalse(info.isDefaultPin());
        assertEquals(10, info.getRemainRetryCount());
        assertEquals(ResultCode.SAR_PININVALID, app.SKF_ChangePIN(1, "654321", "1", retry));

        // Starting from 10, nine misses leave 1, and the tenth miss locks the PIN with 0 left.
        for (int i = 0; i < 9; i++) {
            assertEquals(ResultCode.SAR_PININCORRECT, app.SKF_VerifyPIN(1, "000000", retry));
        }
        assertEquals(ResultCode.SAR_PINLOCKED, app.SKF_VerifyPIN(1, "000000", retry));
        assertEquals(0, retry.getValue());
        // Once the PIN is locked, even the right PIN is refused.
        assertEquals(ResultCode.SAR_PINLOCKED, app.SKF_VerifyPIN(1, "654321", retry));

        // Unblocking takes the admin PIN, which here is also 123456; a wrong one is refused as
        // incorrect.
        assertEquals(ResultCode.SAR_PININCORRECT, app.SKF_UnblockPIN("000000", "111111", retry));
        assertEquals(ResultCode.SAR_OK, app.SKF_UnblockPIN("123456", "111111", retry));
        assertEquals(ResultCode.SAR_OK, app.SKF_VerifyPIN(1, "111111", retry));
        assertEquals(ResultCode.SAR_OK, app.SKF_ClearSecureState());
    }

    @Test
    public void filesAreWrittenAndReadUnderTheDataKey() throws Exception {
        // The root key is generated first; reads and writes then need the PIN, and a wrong one
        // gives SAR_DATAKEYERR.
        assertEquals(ResultCode.SAR_OK, device.GenerateRootKey(PIN));
        ILocalApplication app = device.SKF_CreateApplication("files");
        assertEquals(ResultCode.SAR_OK, app.SKF_CreateFile("f", 16));
        assertEquals(ResultCode.SAR_FILEALREADYEXIST, app.SKF_CreateFile("f", 16));
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, app.SKF_CreateFile("g", 0));
        List<String> files = new ArrayList<>();
        assertEquals(ResultCode.SAR_OK, app.SKF_EnumFiles(files));
        assertEquals(Collections.singletonList("f"), files);
        FileAttribute attribute = new FileAttribute();
        assertEquals(ResultCode.SAR_OK, app.SKF_GetFileInfo("f", attribute));
        assertEquals(16, attribute.getFileSize());

        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        // Writes 8 bytes at offset 4, filling bytes 4 to 11 of the 16.
        assertEquals(ResultCode.SAR_OK, app.SKF_WriteFile(PIN, "f", 4, data, 8));
        assertArrayEquals(data, app.SKF_ReadFile(PIN, "f", 4, 8));
        // Asking for 100 bytes returns only the 16 bytes the file holds.
        byte[] whole = app.SKF_ReadFile(PIN, "f", 0, 100);
        assertEquals(16, whole.length);
        assertArrayEquals(data, Arrays.copyOfRange(whole, 4, 12));
        assertEquals(ResultCode.SAR_DATAKEYERR, app.SKF_WriteFile("87654321", "f", 0, data, 8));
        assertCode(ResultCode.SAR_DATAKEYERR, () -> app.SKF_ReadFile("87654321", "f", 0, 8));
        // size must be from 1 to data.length, so 9 with 8 bytes of data is invalid, and so is 0.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, app.SKF_WriteFile(PIN, "f", 0, data, 9));
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, app.SKF_WriteFile(PIN, "f", 0, data, 0));
        // Offset 12 plus 8 bytes ends at 20, past the 16-byte file, so the length is wrong rather
        // than the parameters.
        assertEquals(ResultCode.SAR_INDATALENERR, app.SKF_WriteFile(PIN, "f", 12, data, 8));
        assertCode(ResultCode.SAR_INDATALENERR, () -> app.SKF_ReadFile(PIN, "f", 17, 1));

        assertEquals(ResultCode.SAR_OK, app.SKF_DeleteFile("f"));
        assertEquals(ResultCode.SAR_FILENOTEXIST, app.SKF_GetFileInfo("f", attribute));
    }

    @Test
    public void disconnectClosesOpenApplicationsAndHashes() throws Exception {
        device.SKF_CreateApplication("open");
        // A null key and ID ask for plain SM3 with no Z value.
        IHash hash = device.SKF_DigestInit(SMAlgorithm.SGD_SM3.value(), null, null);
        // Disconnecting closes both the application left open by its creation and the hash.
        assertEquals(ResultCode.SAR_OK, device.SKF_DisconnectDev());
        assertEquals(ResultCode.SAR_INVALIDHANDLEERR, hash.SKF_DigestUpdate(new byte[1]));
        // Deletion succeeds because the disconnect already closed the application; compare
        // SAR_APPLICATIONALREADYOPENED above.
        assertEquals(ResultCode.SAR_OK, device.SKF_DeleteApplication("open"));
    }
}
