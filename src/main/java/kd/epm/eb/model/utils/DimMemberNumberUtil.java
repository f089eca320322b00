package kd.epm.eb.model.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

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
     * The number the dimension's naming formula gives a new child of the parent: when the dimension
     * (epm_dimension) has its field "coderule" set, the next number of the host's coding rule of the
     * member tree; null when it has none. A preview only shows the number (the member edit form before
     * saving) and reads the next number of the coding rule without taking it.
     */
    public static String getCodeNumber(IModelCacheHelper modelCacheHelper, String dimNumber, DynamicObject parent, boolean preview) {
        if (modelCacheHelper == null || dimNumber == null) {
            return null;
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        boolean hasRule = QueryServiceHelper.exists("epm_dimension", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", dimNumber), new QFilter("coderule", "=", Boolean.TRUE)});
        if (!hasRule) {
            return null;
        }
        String memberTree = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberTree);
        member.set("parent", parent);
        ICodeRuleService service = ServiceFactory.getService(ICodeRuleService.class);
        if (preview) {
            return service.readNumber(memberTree, member, null);
        }
        return service.getNumber(memberTree, member, null);
    }
}
