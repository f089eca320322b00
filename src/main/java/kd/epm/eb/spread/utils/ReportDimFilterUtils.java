package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class ReportDimFilterUtils {

    public static boolean floatRowNeedHidden(FloatInfo arg0, List<Map<String,Set<String>>> arg1, ITemplateModel arg2, Long arg3, String arg4, IEbSpreadManager arg5, String arg6) {
        throw new UnsupportedOperationException("floatRowNeedHidden");
    }

    public static Map<String,List<MemberCondition>> getDefaultFilter(Object arg0, IModelCacheHelper arg1, String arg2, ITemplateModel arg3, IPageCache arg4, Long arg5, Long arg6) {
        throw new UnsupportedOperationException("getDefaultFilter");
    }

    public static List<MemberCondition> getDefaultFilterEntity(IModelCacheHelper arg0, String arg1, ITemplateModel arg2, Long arg3) {
        throw new UnsupportedOperationException("getDefaultFilterEntity");
    }

    public static Long getFilterId(Long arg0, String arg1, Map<String,Long> arg2, ITemplateModel arg3, IEbSpreadManager arg4, Long arg5, String arg6) {
        throw new UnsupportedOperationException("getFilterId");
    }

    public static Set<String> getFilterMember(List<Map<String,List<MemberCondition>>> arg0, MemberPropCache arg1, IModelCacheHelper arg2, String arg3, IEbSpreadManager arg4, String arg5) {
        throw new UnsupportedOperationException("getFilterMember");
    }

    public static void handleDynamicReportProcessFilterHidden(IEbSpreadManager arg0, List<Map<String,List<MemberCondition>>> arg1, ISpreadContainer arg2, String arg3, List<String> arg4) {
        throw new UnsupportedOperationException("handleDynamicReportProcessFilterHidden");
    }

    public static void handleFixReportProcessFilterHidden(MultiAreaManager arg0, List<Map<String,Set<String>>> arg1, String arg2, Map<String,Long> arg3, int arg4, Set<Integer> arg5, Set<Integer> arg6) {
        throw new UnsupportedOperationException("handleFixReportProcessFilterHidden");
    }

    public static void resolveFilterMember(List<Map<String,List<MemberCondition>>> arg0, MemberPropCache arg1, IModelCacheHelper arg2, List<Map<String,Set<String>>> arg3, Long arg4, String arg5, IEbSpreadManager arg6) {
        throw new UnsupportedOperationException("resolveFilterMember");
    }
}
