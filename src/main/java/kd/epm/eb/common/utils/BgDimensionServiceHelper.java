package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;

/** Dimensions of budget models. */
public class BgDimensionServiceHelper {

    /** Whether the member tree form is the one of user-defined dimensions. */
    public static boolean hasUserDefinedDimension(String memberModel) {
        return SysDimensionEnum.Project.getMemberTreemodel().equals(memberModel);
    }

    /** Whether the dimension's members are kept in the user-defined member tree. */
    public static boolean hasUserDefinedDimension(kd.epm.eb.common.cache.impl.Dimension dimension) {
        return dimension != null && hasUserDefinedDimension(dimension.getMemberModel());
    }

    /** Whether the dimension's members are kept in the user-defined member tree. */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && hasUserDefinedDimension(dimension.getMemberModel());
    }

    /** The dimensions of the model (epm_dimension) in their order; userDefinedOnly: only the user-defined ones. */
    public static List<Dimension> getDimensionByModel(BizModel model, boolean userDefinedOnly) {
        List<Dimension> dimensions = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel",
                new QFilter("model", "=", model.getId()).toArray(), "dseq")) {
            if (!userDefinedOnly || hasUserDefinedDimension(row.getString("membermodel"))) {
                dimensions.add(new Dimension(row));
            }
        }
        return dimensions;
    }
}
