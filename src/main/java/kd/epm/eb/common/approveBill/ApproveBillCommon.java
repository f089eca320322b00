package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;

/**
 * 审批单提交的公共方法
 */
public class ApproveBillCommon {

    /** 各报表的模板 id */
    public static Set<Long> getTempIds(Collection<ApproveBillRptTemp> rptTemps) {
        Set<Long> ids = new LinkedHashSet<>();
        if (rptTemps != null) {
            for (ApproveBillRptTemp temp : rptTemps) {
                if (temp.getTempId() != null) {
                    ids.add(temp.getTempId());
                }
            }
        }
        return ids;
    }

    /** 各报表所在的审批单 id（0 与空不计） */
    public static Set<Long> getApproveBillIds(Collection<ApproveBillRptTemp> rptTemps) {
        Set<Long> ids = new LinkedHashSet<>();
        if (rptTemps != null) {
            for (ApproveBillRptTemp temp : rptTemps) {
                if (temp.getApproveBillId() != null && temp.getApproveBillId() != 0L) {
                    ids.add(temp.getApproveBillId());
                }
            }
        }
        return ids;
    }

    /** 把一条失败信息记入操作结果：结果失败，标题为其消息（已有标题时保留），信息为一条错误 */
    public static void addErrIntoResult(String title, String message, OperationResult result) {
        result.setSuccess(false);
        if (result.getMessage() == null) {
            result.setMessage(title);
        }
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(message);
        error.setErrorLevel("Error");
        result.getAllErrorInfo().add(error);
    }
}
