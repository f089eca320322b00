/*
 * Lists each named pool with its default core and maximum sizes. EpmThreadPools creates one pool
 * per constant during its class initialisation, after EpmThreadPoolService lets system properties
 * override these defaults.
 */
package kd.epm.eb.common.thread;

/**
 * 线程池的名称与默认大小（核心、最大）
 */
public enum EpmThreadEnum {
    /**
     * The name also forms the property keys and thread names: BUDGET_COMMON reads
     * "epm-eb-common.coresize" and "epm-eb-common.maxsize", and its threads are named
     * epm-eb-common-1, epm-eb-common-2 and so on.
     */
    BUDGET_COMMON("epm-eb-common", 8, 8),
    RULE_EXECUTION("epm-eb-rule-execution", 8, 8),
    RULE_CALL_EXECUTION("epm-eb-rule-call-execution", 8, 8),
    RULE_EXECUTION_LOG("epm-eb-rule-execution-log", 2, 2),
    RULE_EXECUTION_TRUST_CELL("epm-eb-rule-execution-trustcell", 4, 4),
    RULE_EXECUTION_BIND_CELL("epm-eb-rule-execution-bindcell", 4, 4),
    RULE_EXECUTION_CACHE("epm-eb-rule-execution-cache", 4, 4),
    RULE_HANDLE("epm-eb-rule-handle", 4, 4),
    RULE_MIDDLE("epm-eb-rule-middle", 4, 4),
    EPM_QUERY_DATA("epm-eb-query-data", 8, 8),
    RULE_CASE_EXEC_CONSUMER("epm-eb-rulecase-exec-consumer", 2, 4),
    REPORT_IMPORT("epm-eb-report-import", 2, 4),
    REPORT_EXPORT("epm-eb-report-export", 2, 4),
    REPORT_EXPORT_EXECUTE("epm-eb-report-export-execute", 2, 4),
    DISTRIBUTE_TASK_HIGH_CONSUMER("epm-eb-distribute-task-high", 2, 4),
    DISTRIBUTE_TASK_NORMAL_CONSUMER("epm-eb-distribute-task-normal", 2, 4),
    COMM_EXECUTE("epm-eb-comm-execute", 4, 8);

    private final String poolName;
    private final int coreSize;
    private final int maxSize;

    EpmThreadEnum(String poolName, int coreSize, int maxSize) {
        this.poolName = poolName;
        this.coreSize = coreSize;
        this.maxSize = maxSize;
    }

    public String getPoolName() {
        return poolName;
    }

    /**
     * Package-private, so only same-package code such as EpmThreadPoolService reads the defaults.
     */
    int getCoreSize() {
        return coreSize;
    }

    int getMaxSize() {
        return maxSize;
    }
}
