/*
 * Replaces the workbench report list with an embedded list of cross-check result reports.
 * doExecute builds a filter from the command's period, version, data type and organisation, plus
 * the template ids of the page-cached reports. It then opens eb_examine_report_list inside the
 * examinereportpanel container, hides reportlistpanel and flags the page cache.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class ExamineReportClickEvt extends AbstractReportClickEvt {

    public ExamineReportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * Overridden to always return true, so none of the base class checks gate this command.
     */
    @Override
    public boolean beforeExecute(CommandParam param) {
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        showInExamineCheckReportList(param);
        getFormView().setVisible(false, "reportlistpanel");
        getFormView().setVisible(true, "examinereportpanel");
        // The value 1 under isShowExamineReportList records in the page cache that the examine
        // report panel is showing. This class never removes it.
        getFormView().getPageCache().put("isShowExamineReportList", "1");
        return Collections.emptyMap();
    }

    /**
     * 展示勾稽报表列表
     *
     */
    private void showInExamineCheckReportList(CommandParam param) {
        Map<String, Object> showCondition = getExamineReportListShowCondition(param);
        // bizModelId is added after the condition map is built, so it travels inside the same
        // serialized formCondition payload as the filter keys.
        showCondition.put("bizModelId", param.getBizModelId());
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_examine_result_report");
        showParameter.setFormId("eb_examine_report_list");
        // The whole condition map is Base64-serialized into formCondition, while the model id is
        // passed separately as KEY_MODEL_ID.
        showParameter.setCustomParam("formCondition", SerializationUtils.serializeToBase64(showCondition));
        showParameter.setCustomParam("KEY_MODEL_ID", param.getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("examinereportpanel");
        // When the embedded list closes, the parent plugin receives the examineCheckReport action.
        showParameter.setCloseCallBack(new CloseCallBack(getParentPlugin(), "examineCheckReport"));
        getFormView().showForm(showParameter);
    }

    /**
     * 获取对应报表勾稽检查的列表查询条件
     */
    private Map<String, Object> getExamineReportListShowCondition(CommandParam param) {
        Map<String, Object> conditionMap = new HashMap<>(16);
        conditionMap.put("period", param.getPeriodId());
        conditionMap.put("version", param.getVersionId());
        conditionMap.put("datatype", param.getDatatypeId());

        List<ReportEntryDto> reportListCache = WorkbenchCacheHelper.getReportListCache(getFormView().getPageCache());
        Set<Long> templateIdSet = reportListCache.stream().map(ReportEntryDto::getTemplateId).collect(Collectors.toSet());
        // The template key is set only when the cached reports yield at least one template id;
        // with an empty cache no template key is added at all. Duplicate template ids collapse in
        // the set, so five cached reports sharing two templates give a two-element set.
        if (templateIdSet.size() > 0) {
            conditionMap.put("template", templateIdSet);
        }

        // The entity filter is always a one-element set holding the command's organisation id,
        // even when that id is null.
        Set<Long> entityIdSet = new HashSet<>(1);
        entityIdSet.add(param.getOrgId());
        conditionMap.put("entity", entityIdSet);
        return conditionMap;
    }
}
