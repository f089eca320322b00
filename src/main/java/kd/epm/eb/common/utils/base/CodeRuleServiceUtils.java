package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

/** Numbers from the host's coding rules. */
public class CodeRuleServiceUtils {

    /** The next number of the entity's coding rule for each of the new records. */
    public static List<String> getNumberStringList(String entity, List<DynamicObject> records) {
        ICodeRuleService service = ServiceFactory.getService(ICodeRuleService.class);
        List<String> numbers = new ArrayList<>();
        for (DynamicObject record : records) {
            numbers.add(service.getNumber(entity, record, null));
        }
        return numbers;
    }
}
