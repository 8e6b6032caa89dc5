package iie.dcs.securecore.data;

/**
 * Device information as SKF_GetDevInfo returns it; the software device reports none.
 */
public class DeviceInfo {
}
