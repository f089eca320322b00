package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;

public class TemplateRowColReadOnlyHelper {

    public static void addRelatedDynReadOnlySet(Map<String,List<DynamicObject>> arg0, DynamicObject arg1, DynamicObject arg2) {
        throw new UnsupportedOperationException("addRelatedDynReadOnlySet");
    }

    public static boolean checkIsEmpty(List<TemplateRowColReadOnlySettingPojo> arg0) {
        throw new UnsupportedOperationException("checkIsEmpty");
    }

    public static boolean checkReadOnlyMemberQuote(List<TemplateRowColReadOnlySettingPojo> arg0, Map<String,Map<String,List<MemberCondition>>> arg1) {
        throw new UnsupportedOperationException("checkReadOnlyMemberQuote");
    }

    public static Object getMemberNumberByScopeAndProp(Long arg0, String arg1, List<MemberCondition> arg2) {
        throw new UnsupportedOperationException("getMemberNumberByScopeAndProp");
    }

    public static void saveRelatedReadOnlyConfig(Object[] arg0, Map<String,List<DynamicObject>> arg1) {
        throw new UnsupportedOperationException("saveRelatedReadOnlyConfig");
    }
}
