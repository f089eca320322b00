package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 任务执行（编制）常量
 */
public interface BgTaskExecuteConstant {
    /** 可编辑、需加互斥锁的报表状态：未编制、暂存、未完成 */
    Set<String> MUTEX_REPORT_STATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("1", "2", "5")));

    /** 执行任务的命令（报表导出、报表规则执行）所做的工作；其余实现者没有 */
    default void execute() {
    }
}
