package kd.epm.eb.formplugin.excel.submit;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.IFormController;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportBaseInfo;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/** What the Excel add-in's submit shares: the server-side views its commands run on. */
public class ExcelReportSubMitCommon {

    /**
     * A view of the form (its data model of the entity formId, empty for none) under the page id,
     * without a client page: it keeps its page cache under the page id, and what it shows goes to
     * the spread. The form id of its show parameter stays empty, as the submit commands tell the
     * Excel add-in's view by it.
     */
    public static IFormView iniFormView(String pageId, String formId, ExcelSpreadContainer spreadContainer) {
        FormShowParameter params = new FormShowParameter();
        params.setPageId(pageId);
        params.setAppId("bgm");
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);
        ExcelFormView view = new ExcelFormView(spreadContainer);
        view.addService(IPageCache.class, new PageCache(pageId));
        view.initialize(params);
        view.getService(IFormController.class).loadData();
        return view;
    }

    /**
     * The tree node of the task page that the reports chosen stand for (its "id": the task
     * package, the organisation of the first report and the node's type, joined by "_"); null
     * when none was chosen.
     */
    public Map<String, Object> getSelectNodes(List<ExcelReportList> reportLists, ExcelReportSubmitEnum submitType) {
        if (reportLists == null || reportLists.isEmpty() || reportLists.get(0).getBaseInfo() == null) {
            return null;
        }
        ExcelReportBaseInfo baseInfo = reportLists.get(0).getBaseInfo();
        Map<String, Object> node = new LinkedHashMap<>(2);
        node.put("id", baseInfo.getParentId() + "_" + baseInfo.getOrgId() + "_" + submitType.getNodeType());
        return node;
    }

    /**
     * The audit trail whose data the organisation's submit locks with it (when the model's data
     * lock, parameter BG011, is on): its name, which the add-in shows in its confirmation
     * (orgCommitAuditName); null when the lock is off.
     */
    public static String getOrgCommitAuditName(Long modelId, ExcelSpreadContainer spreadContainer) {
        JSONObject lockParam = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG011);
        if (lockParam == null || !lockParam.getBooleanValue("datalockswitch")) {
            return null;
        }
        Member auditTrail = ModelCacheContext.getOrCreate(modelId).getMember("AuditTrail", 0L, lockParam.getLong("audittrail"));
        String auditName = auditTrail == null ? null : auditTrail.getName();
        if (auditName != null) {
            spreadContainer.getOperateMaps().put("orgCommitAuditName", auditName);
        }
        return auditName;
    }
}
