package kd.epm.eb.ebSpread.util;

/**
 * The settings of the spread engine that writes reports to workbooks. Its licence is only asked
 * for: no licence key is held here, so the engine runs as an unlicensed one.
 */
public class SpreadUtils {

    private static volatile boolean licenseRequested;

    /** Asks the engine to run licensed (or not) for the export that follows. */
    public static void SetLicenseKey(boolean useLicense) {
        licenseRequested = useLicense;
    }
}
