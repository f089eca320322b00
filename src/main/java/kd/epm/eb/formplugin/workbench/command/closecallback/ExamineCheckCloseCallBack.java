/*
 * Handles the close of the examine-check page and, when it returns "success", goes on to submit
 * the reports. doExecute depends on the page cache already holding the serialized CommandParam
 * under "CommandParamCacheStr". From that cached copy it builds the submit list through
 * ReportCommandHelper and appends the examine-check note to each approval note. It then records
 * the submit type in the page cache and opens a confirm form with a close callback. Every path
 * returns an empty map.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.report.ExamineReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>审核检查页面关闭后的回调操作，检查通过后继续提交报表。</p>
 */
public class ExamineCheckCloseCallBack extends AbstractReportCommand {
    public ExamineCheckCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        Object returnObj = getClosedCallBackEvent().getReturnData();
        // Any return other than the string "success", including null from a dialog closed without
        // a result, ends the command here and submits nothing.
        if (!(returnObj instanceof String) || !"success".equals(String.valueOf(returnObj))){
            return Collections.emptyMap();
        }
        // On the report page the examine result is shown first, and the submission then continues
        // in the same call.
        if (param.getIsReportPage()) {
            new ExamineReportClickEvt("",getFormView(),getParentPlugin()).showExamineResult(param);
        }
        String paramCacheStr = getFormView().getPageCache().get("CommandParamCacheStr");
        if (StringUtils.isBlank(paramCacheStr)) {
            log.error("Can't get examineCheck command param.");
            return Collections.emptyMap();
        }

        // The return data and custom params used below come from this cached copy; the incoming
        // param is read only for its report-page flag.
        CommandParam paramCache = SerializationUtils.fromJsonString(paramCacheStr, CommandParam.class);
        if (paramCache == null) {
            log.error("Parse command param is null. paramStr=" + paramCacheStr);
            return Collections.emptyMap();
        }

        // A missing "examineCheckNote" key gives an empty string, which the isNotBlank check below
        // then skips.
        String examineCheckNote =
                String.valueOf(paramCache.getReturnDta().getOrDefault("examineCheckNote", ""));
        boolean isCommitOrg = false;
        // Only a non-blank value is parsed, and only "true" in any letter case gives true; absent,
        // blank or other text leaves isCommitOrg false.
        String isCommitOrgStr = paramCache.getCustomParam().get("isCommitOrg");
        if (StringUtils.isNotBlank(isCommitOrgStr)) {
            isCommitOrg = Boolean.parseBoolean(isCommitOrgStr);
        }
        List<ApproveBillSubMitInfo> submitReportList = ReportCommandHelper.getApproveBillSubMitInfoList(paramCache,
                "commit",isCommitOrg);
        if (CollectionUtils.isNotEmpty(submitReportList)) {
            // 意见组装到提交报告的审批意见
            if (StringUtils.isNotBlank(examineCheckNote)) {
                submitReportList.forEach(info -> {
                    if(StringUtils.isNotEmpty(info.getApproveNote())){
                        // Example: an existing note "OK" and the check note "Checked" become
                        // "OK\r\nChecked".
                        info.setApproveNote(info.getApproveNote() + "\r\n" + examineCheckNote);
                    } else {
                        info.setApproveNote(examineCheckNote);
                    }
                });
            }
            // The submit type is written to the page cache before the confirm form opens:
            // "btn_commit" on the report page, "btn_batchcommit" elsewhere.
            if(param.getIsReportPage()){
                getFormView().getPageCache().put("submitType","btn_commit");
            }else{
                getFormView().getPageCache().put("submitType","btn_batchcommit");
            }
            // This form is shown only for a non-empty submit list; an empty list ends the command
            // silently.
            CommitCommandUtil.showConfirmFormWithCloseCallBack(submitReportList, getFormView(),
                    "bgm_dimrangeselect",getParentPlugin());
        }
        return Collections.emptyMap();
    }
}
