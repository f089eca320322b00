package kd.epm.eb.spread.utils.ReportVar;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class TemplateVarUtil {

    public static String checkAccountVar(ITemplateModel arg0, Set<String> arg1, List<String> arg2, List<String> arg3, boolean arg4) {
        throw new UnsupportedOperationException("checkAccountVar");
    }

    public static boolean checkIsVar(IDimensionMember arg0, String arg1) {
        throw new UnsupportedOperationException("checkIsVar");
    }

    public static Long getVarNameID(boolean arg0, String arg1, String arg2, String arg3, Map<String,Map<String,String>> arg4) {
        throw new UnsupportedOperationException("getVarNameID");
    }

    public static boolean isReport(ITemplateModel arg0) {
        throw new UnsupportedOperationException("isReport");
    }

    public static boolean isVarTemplate(ITemplateModel arg0) {
        throw new UnsupportedOperationException("isVarTemplate");
    }
}
