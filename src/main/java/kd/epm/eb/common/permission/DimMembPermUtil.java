package kd.epm.eb.common.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度成员数据权限的辅助方法。受数据权限控制的维度登记在 eb_permcontroldim（体系 model、维度 dimension）。
 */
public class DimMembPermUtil {
    static final String PERM_CONTROL_DIM = "eb_permcontroldim";

    /** 体系中该维度是否受数据权限控制 */
    public static boolean needCheckDataPerm(String dimNumber, Long modelId) {
        if (dimNumber == null || modelId == null) {
            return false;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber));
        return QueryServiceHelper.exists(PERM_CONTROL_DIM, filter.toArray());
    }
}
