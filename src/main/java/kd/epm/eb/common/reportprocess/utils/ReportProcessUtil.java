package kd.epm.eb.common.reportprocess.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 编制实例的检查
 */
public class ReportProcessUtil {

    /** 编制实例是否存在（在审批单中打开时，须属于该单） */
    public static boolean checkReportProcessStatus(Long reportProcessId, Long approveBillId) {
        if (reportProcessId == null || reportProcessId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", reportProcessId);
        if (approveBillId != null && approveBillId != 0L) {
            filter.and(new QFilter("approvebill", "=", approveBillId));
        }
        return QueryServiceHelper.exists("eb_reportprocess", filter.toArray());
    }

    /**
     * 组织没有自己的编制实例时（虚拟报表流程），取视图中最近一个有该模板该期间/版本/数据类型编制实例的上级组织的实例 id；
     * 给出审批单时须属于该单；没有时为 null
     */
    public static Long checkVimReportProcessStatus(Long modelId, Long templateId, Long entityId, Long approveBillId,
            Long periodId, Long versionId, Long dataTypeId, Long viewId) {
        Member member = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
        for (Member org = member; org != null; org = org.getParent()) {
            QFilter filter = new QFilter("model", "=", modelId).and("template", "=", templateId).and("entity", "=", org.getId())
                    .and("period", "=", periodId).and("version", "=", versionId).and("datatype", "=", dataTypeId);
            if (approveBillId != null && approveBillId != 0L) {
                filter.and("approvebill", "=", approveBillId);
            }
            DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id", filter.toArray());
            if (report != null) {
                return report.getLong("id");
            }
        }
        return null;
    }
}
