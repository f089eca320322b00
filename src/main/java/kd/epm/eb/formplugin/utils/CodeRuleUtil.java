package kd.epm.eb.formplugin.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.service.ServiceFactory;

/**
 * Numbers new data by the coding rule of its entity.
 */
public final class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    /** The next number of the entity's coding rule for this data (a new one when null). */
    public static String getCodeRuleNumber(String entityNumber, DynamicObject dataEntity) {
        DynamicObject data = dataEntity != null ? dataEntity : BusinessDataServiceHelper.newDynamicObject(entityNumber);
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        return service.getNumber(entityNumber, data, null);
    }
}
