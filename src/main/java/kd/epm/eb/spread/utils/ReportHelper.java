package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class ReportHelper {

    public static String getDataUnitName(int arg0) {
        throw new UnsupportedOperationException("getDataUnitName");
    }

    public static List<Long> getDimRelation(IFormView arg0, Long arg1) {
        throw new UnsupportedOperationException("getDimRelation");
    }

    public static Map<String,Set<String>> getDimRelationMap(IFormView arg0, Long arg1) {
        throw new UnsupportedOperationException("getDimRelationMap");
    }

    public static Map<String,Integer> getDimensionIntegerMap(String[] arg0) {
        throw new UnsupportedOperationException("getDimensionIntegerMap");
    }

    public static Map<String,String> getMemberMapByCell(IEbSpreadManager arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("getMemberMapByCell");
    }

    public static Map<String,String> getMemberMapByCellFix(IEbSpreadManager arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("getMemberMapByCellFix");
    }

    public static Long getVrRptProcessId(Long arg0, IEbSpreadManager arg1, RptProcessQInfo arg2) {
        throw new UnsupportedOperationException("getVrRptProcessId");
    }

    public static Long getVrRptProcessId(Long arg0, Long arg1, IEbSpreadManager arg2, RptProcessQInfo arg3) {
        throw new UnsupportedOperationException("getVrRptProcessId");
    }

    public static boolean isRptSchemeClosed(Long arg0) {
        throw new UnsupportedOperationException("isRptSchemeClosed");
    }

    public static Map<String,String> parseRangeBackColor(Object arg0) {
        throw new UnsupportedOperationException("parseRangeBackColor");
    }

    public static void removeDimMemRelationCache(IPageCache arg0, Long arg1) {
        throw new UnsupportedOperationException("removeDimMemRelationCache");
    }

    public static void removeDimRelationCache(IPageCache arg0, Long arg1) {
        throw new UnsupportedOperationException("removeDimRelationCache");
    }

    public static void setLongNameNumDisVisible(Long arg0, IFormView arg1) {
        throw new UnsupportedOperationException("setLongNameNumDisVisible");
    }
}
