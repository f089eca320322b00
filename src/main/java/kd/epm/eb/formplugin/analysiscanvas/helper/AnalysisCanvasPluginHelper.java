package kd.epm.eb.formplugin.analysiscanvas.helper;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/** Helpers of the analysis canvas' report pages. */
public class AnalysisCanvasPluginHelper {

    /** The member of the number in the view of the dimension; null without a number or member. */
    public static Member getMember(IModelCacheHelper modelCache, String dimNumber, Long viewId, String number) {
        return number == null ? null : modelCache.getMember(dimNumber, viewId, number);
    }
}
