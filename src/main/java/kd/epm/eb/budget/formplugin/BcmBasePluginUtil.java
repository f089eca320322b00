package kd.epm.eb.budget.formplugin;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Helpers shared by the budget forms' plug-ins.
 */
public class BcmBasePluginUtil {
    private BcmBasePluginUtil() {
    }

    /** Whether the dimension is one the user defined (not a system dimension). */
    public static boolean isUserDefineDimension(String dimNumber) {
        if (dimNumber == null || dimNumber.isEmpty()) {
            return false;
        }
        for (SysDimensionEnum sys : SysDimensionEnum.values()) {
            if (sys.getNumber().equalsIgnoreCase(dimNumber)) {
                return false;
            }
        }
        return true;
    }
}
