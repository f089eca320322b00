package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups of dimension members.
 */
public class QueryDimensionServiceHelper {
    private QueryDimensionServiceHelper() {
    }

    /** The member of the dimension with the number, from the member entity; null when none. */
    public static DynamicObject getMemberMsgByNumber(Long modelId, String number, String memberEntity, Long dimensionId) {
        return QueryServiceHelper.queryOne(memberEntity, "id,number,name,parent,level,longnumber,isleaf",
                new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).and("number", "=", number).toArray());
    }
}
