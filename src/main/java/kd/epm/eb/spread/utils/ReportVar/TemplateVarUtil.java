package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/** Variables of a template model (see TemplateVarCommonUtil). */
public class TemplateVarUtil {

    public static boolean checkIsVar(IDimensionMember member, String dimNumber) {
        return member != null && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber);
    }

    /** Whether the template uses a variable anywhere. */
    public static boolean isVarTemplate(ITemplateModel templateModel) {
        return templateModel != null && "1".equals(TemplateVarCommonUtil.getVarbaseforeb(templateModel.retrieveQuoteMembers()));
    }

    /** Whether the report of the template has variables to replace by real members. */
    public static boolean isReport(ITemplateModel templateModel) {
        return isVarTemplate(templateModel);
    }

    /** The id to keep for a member: a variable's id from the map, else the member's id. */
    public static Long getVarNameID(boolean byName, String dimNumber, String number, String id, Map<String, Map<String, String>> varNumberNameMap) {
        if (TemplateVarCommonUtil.checkIsVar(number, dimNumber) && varNumberNameMap != null && varNumberNameMap.get(dimNumber) != null) {
            String varId = varNumberNameMap.get(dimNumber).get(TemplateVarCommonUtil.ID_PREFIX + number);
            if (varId != null) {
                return Long.valueOf(varId);
            }
        }
        return id == null || id.isEmpty() || "null".equals(id) ? null : Long.valueOf(id);
    }

    /** An error text when the account dimension of the page or rows/columns uses a variable; null when it does not. */
    public static String checkAccountVar(ITemplateModel templateModel, Set<String> pageDims, List<String> rowDims, List<String> colDims, boolean check) {
        if (!check || templateModel == null) {
            return null;
        }
        String account = SysDimensionEnum.Account.getNumber();
        Collection<String> members = templateModel.retrieveQuoteMembers().get(account);
        if (members == null) {
            return null;
        }
        List<String> vars = new ArrayList<>();
        for (String number : members) {
            if (TemplateVarCommonUtil.checkIsVar(number, account)) {
                vars.add(number);
            }
        }
        return vars.isEmpty() ? null : String.join(",", vars);
    }

    /** The members of numbers of a dimension, variables replaced by their values; numbers without a member are left out. */
    public static List<Member> getMemberVar(IModelCacheHelper cache, List<String> numbers, String dimNumber,
            Map<String, Map<String, String>> varValues, Long viewId) {
        List<Member> members = new ArrayList<>();
        if (numbers == null || cache == null) {
            return members;
        }
        for (String number : numbers) {
            String real = ReportVarUtil.getRealDimByVar(null, number, dimNumber, varValues);
            Member m = cache.getMember(dimNumber, viewId, real);
            if (m != null) {
                members.add(m);
            }
        }
        return members;
    }
}
