package kd.epm.eb.business.templateperm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups for the template permission page.
 */
public class TemplatePermQueryUtil {
    private TemplatePermQueryUtil() {
    }

    /** View id -> the view group it belongs to, for the views of the model. */
    public static Map<Long, Long> getViewToViewGroupMap(Long modelId) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject view : QueryServiceHelper.query("eb_dimensionview", "id,viewgroup",
                new QFilter("model", "=", modelId).toArray())) {
            result.put(view.getLong("id"), view.getLong("viewgroup"));
        }
        return result;
    }

    /** The user groups with the ids, by id. */
    public static Map<Object, DynamicObject> getUsrGrpObjById(List<Long> userGroupIds) {
        return BusinessDataServiceHelper.loadFromCache("bos_usergroup", "id,number,name",
                new QFilter("id", "in", userGroupIds).toArray());
    }
}
