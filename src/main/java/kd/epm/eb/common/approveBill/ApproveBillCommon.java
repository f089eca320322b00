/*
 * Gathers static helpers for submitting approval bills: the template ids and approval bill ids of
 * a set of report entries, recording a failure in an operation result, and looking up the
 * submitting organization's member, the application code and the form id. The helpers do not
 * depend on each other. The member and application lookups both read the model id from the
 * submission's dimensions, so info.getSubmitDims() must not be null.
 */
package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 审批单提交的公共方法
 */
public class ApproveBillCommon {

    /** 各报表的模板 id */
    public static Set<Long> getTempIds(Collection<ApproveBillRptTemp> rptTemps) {
        // LinkedHashSet keeps the first-seen order of the ids and drops duplicates; a null
        // collection yields an empty set.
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
        // The error list is appended to, so repeated calls add one error each while the first
        // title stays.
        result.setSuccess(false);
        if (result.getMessage() == null) {
            result.setMessage(title);
        }
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(message);
        error.setErrorLevel("Error");
        result.getAllErrorInfo().add(error);
    }

    /** 提交的组织在视图（为空时用提交的视图）中的成员；不存在时为 null */
    public static Member getOrgMember(ApproveBillSubMitInfo info, Long viewId) {
        ApproveBillSubMitDim dims = info.getSubmitDims();
        return ModelCacheContext.getOrCreate(dims.getModelId()).getMember(SysDimensionEnum.Entity.getNumber(),
                viewId == null ? dims.getViewId() : viewId, dims.getOrgId());
    }

    /** 提交所属的应用：体系的应用类型（epm_model.reporttype）的应用编码 */
    public static String getAppId(ApproveBillSubMitInfo info) {
        // Reads only the reporttype column of the model row whose id matches the submission's
        // model id.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype",
                new QFilter("id", "=", info.getSubmitDims().getModelId()).toArray());
        // When no model row is found, or its reporttype maps to no application type, the EB
        // application is used instead.
        ApplicationTypeEnum type = model == null ? null : ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
        return (type == null ? ApplicationTypeEnum.EB : type).getAppnum();
    }

    /** 提交所生成单据的表单：审批单 */
    public static String getFormId(ApproveBillSubMitInfo info) {
        return "eb_approvebill";
    }
}
