/*
 * Reads the telephony device id for the caller, and turns any failure into an empty string after
 * logging it.
 */
package iie.dcs.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneStateUtils {
    /**
     * The phone's device id from TelephonyManager, or "" where there is none or it may not be
     * read; never null.
     */
    public static String getDeviceID(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceID = manager.getDeviceId();
            return deviceID == null ? "" : deviceID;
        } catch (Exception ex) {
            LogUtils.e("SC-LOC", "getDeviceID: " + ex);
            return "";
        }
    }
}
