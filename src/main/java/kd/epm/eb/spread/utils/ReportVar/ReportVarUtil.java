package kd.epm.eb.spread.utils.ReportVar;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ReportVarUtil {

    public static List<String> checkYearVarHasFomula(Map<String,List<String>> arg0) {
        throw new UnsupportedOperationException("checkYearVarHasFomula");
    }

    public static Collection<String> checkYearVarValidByTaskList(Long arg0, Long arg1) {
        throw new UnsupportedOperationException("checkYearVarValidByTaskList");
    }

    public static Collection<? extends String> getNoValiadPeriodVar(Long arg0, String arg1, List<String> arg2, Map<String,String> arg3) {
        throw new UnsupportedOperationException("getNoValiadPeriodVar");
    }

    public static String getRealDimByVar(Long arg0, String arg1, String arg2, Map<String,Map<String,String>> arg3) {
        throw new UnsupportedOperationException("getRealDimByVar");
    }

    public static Map<String,Map<String,String>> getVarValues(String arg0, Long arg1, Long arg2, String arg3) {
        throw new UnsupportedOperationException("getVarValues");
    }
}
