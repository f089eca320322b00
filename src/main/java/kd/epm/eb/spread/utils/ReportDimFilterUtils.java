package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class ReportDimFilterUtils {

    public static boolean floatRowNeedHidden(FloatInfo arg0, List<Map<String,Set<String>>> arg1, ITemplateModel arg2, Long arg3, String arg4, IEbSpreadManager arg5, String arg6) {
        throw new UnsupportedOperationException("floatRowNeedHidden");
    }

    public static Long getFilterId(Long arg0, String arg1, Map<String,Long> arg2, ITemplateModel arg3, IEbSpreadManager arg4, Long arg5, String arg6) {
        throw new UnsupportedOperationException("getFilterId");
    }

    public static void handleFixReportProcessFilterHidden(MultiAreaManager arg0, List<Map<String,Set<String>>> arg1, String arg2, Map<String,Long> arg3, int arg4, Set<Integer> arg5, Set<Integer> arg6) {
        throw new UnsupportedOperationException("handleFixReportProcessFilterHidden");
    }
}
