package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 维度视图的预置成员
 */
public interface DimensionViewConstant {
    /** 变动类型视图的预置一级成员 */
    List<String> CHANGETYPE_VIEW_PRESET_LEVEL_ONE = Collections.unmodifiableList(Arrays.asList(
            "ChangeType", "CT001"));
    /** 变动类型视图的全部预置成员 */
    List<String> CHANGETYPE_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "ChangeType", "CT001", "CT002", "CT003"));
    /** 往来组织视图的预置一级成员 */
    List<String> INTERNALCOMPANY_VIEW_PRESET_LEVEL_ONE = Collections.unmodifiableList(Arrays.asList(
            "InternalCompany", "ICEntity", "ICNone"));
    /** 往来组织视图的全部预置成员 */
    List<String> INTERNALCOMPANY_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "InternalCompany", "ICEntity", "ICNone", "ICOther"));
    /** 往来组织维度的预置成员 */
    List<String> INTERNAL_COMPANY_MEMBER_PRESET = INTERNALCOMPANY_VIEW_ALL_PRESET;
}
