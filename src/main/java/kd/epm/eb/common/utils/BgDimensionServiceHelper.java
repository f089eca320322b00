package kd.epm.eb.common.utils;

import kd.epm.eb.common.enums.SysDimensionEnum;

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
    public static boolean hasUserDefinedDimension(kd.epm.eb.common.model.Dimension dimension) {
        return dimension != null && hasUserDefinedDimension(dimension.getMemberModel());
    }
}
