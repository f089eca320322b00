package kd.epm.eb.spread.utils.ReportVar;

import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.ITemplateModel;

public class TemplateVarCommonUtil {

    public static boolean checkIsVar(String arg0, String arg1) {
        throw new UnsupportedOperationException("checkIsVar");
    }

    public static String checkVarOfAccountByDataSet(List<String> arg0, Long arg1, Long arg2) {
        throw new UnsupportedOperationException("checkVarOfAccountByDataSet");
    }

    public static Object getVarDimFromTemplateData(ITemplateModel arg0, Map<String,List<String>> arg1, boolean arg2) {
        throw new UnsupportedOperationException("getVarDimFromTemplateData");
    }

    public static String getVarDimName(String arg0, String arg1, String arg2, Map<String,Map<String,String>> arg3) {
        throw new UnsupportedOperationException("getVarDimName");
    }

    public static Map<String,Map<String,String>> getVarIDNumberMap(String arg0, Long arg1) {
        throw new UnsupportedOperationException("getVarIDNumberMap");
    }

    public static String getVarbaseforeb(Object arg0) {
        throw new UnsupportedOperationException("getVarbaseforeb");
    }
}
