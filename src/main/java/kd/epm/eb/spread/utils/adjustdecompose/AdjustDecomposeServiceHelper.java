package kd.epm.eb.spread.utils.adjustdecompose;

import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class AdjustDecomposeServiceHelper {

    public static Object getDimViewMap(Map<String,Long> arg0, Map<String,String> arg1, IModelCacheHelper arg2, Map<String,CellDimMember> arg3, Map<String,CellDimMember> arg4) {
        throw new UnsupportedOperationException("getDimViewMap");
    }

    public static Map<String,String> getDimViewMapFix(Map<String,Long> arg0, Map<String,String> arg1, IModelCacheHelper arg2, String arg3) {
        throw new UnsupportedOperationException("getDimViewMapFix");
    }
}
