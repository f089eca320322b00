package kd.epm.eb.model.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Rules for the numbers of dimension members.
 */
public class DimMemberNumberUtil {
    /** Longest member number. */
    static final int MAX_LENGTH = 50;
    /** Characters a member number may not hold. */
    static final String FORBIDDEN = " .!@#$%^&*()+=[]{}|\\;:'\",<>/?`~";

    private DimMemberNumberUtil() {
    }

    /** Why the number is not a valid member number; null when it is. */
    public static String doCheck(String number) {
        if (number == null || number.isEmpty()) {
            return ResManager.loadKDString("编码不能为空。", "DimMemberNumberUtil_0", "epm-eb-business");
        }
        if (number.length() > MAX_LENGTH) {
            return ResManager.loadResFormat("编码长度不能超过%1。", "DimMemberNumberUtil_1", "epm-eb-business", MAX_LENGTH);
        }
        for (char c : number.toCharArray()) {
            if (FORBIDDEN.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                return ResManager.loadResFormat("编码“%1”含有非法字符“%2”。", "DimMemberNumberUtil_2", "epm-eb-business", number, String.valueOf(c));
            }
        }
        return null;
    }

    /**
     * The number that the coding rule of the dimension's members gives a new member under the parent, when
     * an enabled rule is set for the member entity (bos_coderule: bizobject, enable); null when none is.
     * The edit form shows the number (show true), a paste takes it as it is.
     */
    public static String getCodeNumber(IModelCacheHelper modelCache, String dimensionNumber, DynamicObject parent, boolean show) {
        Dimension dimension = modelCache.getDimension(dimensionNumber);
        String entity = dimension == null ? null : dimension.getMemberModel();
        if (entity == null || !QueryServiceHelper.exists("bos_coderule",
                new QFilter("bizobject", "=", entity).and("enable", "=", Boolean.TRUE).toArray())) {
            return null;
        }
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("parent", parent);
        member.set("model", modelCache.getModelobj().getId());
        member.set("dimension", dimension.getId());
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        return service.getNumber(entity, member, null);
    }
}
