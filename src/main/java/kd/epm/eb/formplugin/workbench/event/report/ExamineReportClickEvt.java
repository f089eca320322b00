/*
 * Opens the examine report list for the first report entry of a command and manages an embedded
 * examine-result panel on the report page. The panel methods share one page-cache flag,
 * "isExamineVisible". showExamineResult sets the flag to true and calls showExamineResultInNeed,
 * which does nothing unless the flag is true; it queries the check reports of the current report
 * process and either hides the panel or loads eb_examine_cross into "showbizrulepanel".
 * showExamineResultPanel writes the flag as the inverse of hidden, and removeExamineResultShowFlag
 * deletes it.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @title: ExamineReportClickEvt
 * @description: 勾稽报告命令
 */
public class ExamineReportClickEvt extends AbstractReportClickEvt{

    public ExamineReportClickEvt(String cmd, IFormView view, IFormPlugin parentPlugin) {
        super(cmd, view, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        // doExecute relies on this guard, since showExamineReport reads element 0 of the list
        // without checking.
        if (CollectionUtils.isEmpty(param.getRptEntryDtoList())){
            getFormView().showTipNotification(ResManager.loadKDString("当前报表实例数据不存在，请关闭重新打开当前报表。", "WorkbenchReportPlugin_2", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        showExamineReport(param);
        return Collections.emptyMap();
    }

    public void showExamineReport(CommandParam param){
        ReportEntryDto reportEntryDto = param.getRptEntryDtoList().get(0);
        Long reportProcessId = reportEntryDto.getReportProcessId();
        // Appending the process id gives each report process its own tab page id. For example,
        // page "abc" with process 123 gives "abc123", and the same process always yields the same
        // id.
        String pageId = getFormView().getPageId() + reportProcessId;

        Long modelId = param.getModelId();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_examine_result_report");
        showParameter.setFormId("eb_examine_report_list");
        // The model id is sent under both "KEY_MODEL_ID" and "modelId".
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("modelId", modelId);
        showParameter.setCustomParam("bizModelId", param.getBizModelId());

        //条件信息
        Map<String, Object> formCondition =  new HashMap<>(16);
        // The list filter conditions travel as one Base64-serialized map holding the model, a
        // one-element process id list and the entry's process type.
        formCondition.put("model", modelId);
        formCondition.put("processId", Lists.newArrayList(reportProcessId));
        formCondition.put("processType", reportEntryDto.getProcessType());
        showParameter.setCustomParam("formCondition", SerializationUtils.serializeToBase64(formCondition));

        // The ReportOrTaskPojo JSON cached on this page is forwarded only when it is not blank.
        String reportOrTaskPojoJsonString = CacheUtils.get(getFormView().getPageCache(), ReportOrTaskPojo.class.getName());
        if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            showParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }

        //设置上一级界面ID
        showParameter.setParentPageId(getFormView().getPageId());
        showParameter.setPageId(pageId);
        XKMerge.setMainNewTabPage(getFormView(), showParameter, getFormView().getFormShowParameter().getAppId());
        showParameter.setCustomParam("parentpageid",getFormView().getPageId());
        getFormView().showForm(showParameter);
    }

    /**
     * 显示勾稽结果
     */
    public void showExamineResult(CommandParam param) {
        //标识:当前页面显示勾稽结果过。
        getFormView().getPageCache().put("isExamineVisible", Boolean.TRUE.toString());
        showExamineResultInNeed(param);
    }

    public void showExamineResultInNeed(CommandParam param) {
        // A missing flag reads as null and parses as false, so until showExamineResult has run,
        // this method returns at once.
        String isShowExamineResult = getFormView().getPageCache().get("isExamineVisible");
        //页面上不显示勾稽结果,直接返回。
        if (!Boolean.parseBoolean(isShowExamineResult)) return;

        ReportEntryDto reportEntryDto = param.getRptEntryDtoList().get(0);
        Long reportProcessId = reportEntryDto.getReportProcessId();
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(Lists.newArrayList(reportProcessId));
        // With no check results the panel is hidden, which also stores "false" in the flag. Later
        // calls of this method then return early until showExamineResult sets the flag again.
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()){
            showExamineResultPanel(true, getFormView());
        }else {
            QFilter filter = new QFilter("reportprocess", "in", Lists.newArrayList(reportProcessId));
            showExamineResultPanel(false, getFormView());
            FormShowParameter showParameter = new FormShowParameter();
            String pageId = getFormView().getPageId() + "eb_examine_cross";
            // A MainPage parent supplies the page id through its own cache instead of the default
            // page id plus "eb_examine_cross".
            if (getParentPlugin() instanceof MainPage) {
                pageId = ((MainPage) getParentPlugin()).getPageIdAndCache(getFormView().getPageCache(), "eb_examine_cross");
            }
            // The form is shown inside the "showbizrulepanel" container, which
            // showExamineResultPanel(false) has just made visible.
            showParameter.getOpenStyle().setTargetKey("showbizrulepanel");
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", param.getModelId());
            // Filter, pagination, single and height are all passed as strings; the filter is a
            // JSON list holding the one reportprocess filter.
            showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
            showParameter.setCustomParam("pagination", "false");
            showParameter.setCustomParam("single", "true");
            showParameter.setCustomParam("height", "0");
            showParameter.setFormId("eb_examine_cross");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setCloseCallBack(new CloseCallBack(getParentPlugin(), "examineFloatClose"));
            showParameter.setShowClose(true);
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0]));
            getFormView().showForm(showParameter);
        }
    }

    /**
     * 控制显示和隐藏勾稽结果
     * @param hidden true 隐藏 false 展示
     * @param formView 页面
     */
    public void showExamineResultPanel(boolean hidden, IFormView formView) {
        // Stores the inverse of hidden, so hiding writes "false" and showing writes "true".
        formView.getPageCache().put("isExamineVisible",String.valueOf(!hidden));
        SplitContainer splRptRule = formView.getControl("split_rpt_rule");
        // Hides the lower pane of "split_rpt_rule" and collapses "split_rule" together, and
        // showing reverses both.
        splRptRule.hidePanel(SplitDirection.down, hidden);
        splRptRule.setCollapse("split_rule", hidden);
        //根据命令点控制面板显示
        formView.setVisible(!hidden, "showbizrulepanel");
    }

    /**
     * Deleting the flag makes later showExamineResultInNeed calls return without querying.
     */
    public void removeExamineResultShowFlag(){
        getFormView().getPageCache().remove("isExamineVisible");
    }


}
