package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 业务规则常量
 */
public interface BizRuleConstant {
    /** 不参与“非明细存储”设置的维度 */
    Set<String> notInNotLeafStoreDims = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "Entity", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency")));
}
