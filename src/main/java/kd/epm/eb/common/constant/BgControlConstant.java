package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 预算控制常量
 */
public interface BgControlConstant {
    /** 带创建组织（createorg）的基础资料 */
    List<String> CREATEORG_BASEDATAS = Collections.unmodifiableList(Arrays.asList(
            "bd_accountview", "bd_customer", "bd_supplier", "bd_project"));
}
