/*
 * Shows cross-check result reports for a set of report processes in an embedded panel, and lets
 * the user confirm them or export them by row or by column. On creation it builds a query filter
 * from a list of report-process ids or from a serialized list of check reports. It resolves that
 * filter to result-report ids, caches them under "ids" in the page cache, and opens the cross form
 * in "crosspanel". The OK and export buttons read those cached ids later, so they do nothing until
 * this lookup has stored some. Messages from the embedded page are relayed to the MainPage plugins
 * of the parent view.
 */
package kd.epm.eb.formplugin.examine;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.lang3.StringUtils;

public class ExamineResultPlugin extends AbstractFormPlugin implements MainPage, SubPage {

    /**
     * Button keys registered in registerListener and matched in click; btn_export2 exports by
     * column.
     */
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_EXPORT_BY_COLUMN = "btn_export2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_EXPORT, BTN_EXPORT_BY_COLUMN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Show parameters come in one of two shapes: "reportIds" is a JSON list of report-process
        // ids, and "examineCheckReport" is a JSON list of check reports.
        String examineCheckReportJson = (String) this.getView().getFormShowParameter().getCustomParam("examineCheckReport");
        String json = (String) this.getView().getFormShowParameter().getCustomParam("reportIds");

        String schemeOrTaskId = (String) this.getView().getFormShowParameter().getCustomParam("schemeOrTaskId");
        if (StringUtils.isNotBlank(schemeOrTaskId)) {
            this.getPageCache().put("schemeOrTaskId", schemeOrTaskId);
        }

        // When "reportIds" is present it takes precedence and "examineCheckReport" is ignored.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
            List<Long> ids = SerializationUtils.fromJsonString(json, List.class);
            QFilter filter = new QFilter("reportprocess", "in", ids);
            showInContainerCross(filter);
        } else {
            // Reports without an approval bill are matched by process id alone, and reports with
            // one are matched by both process id and approval bill id.
            List<ExamineCheckReport> examineCheckReport =
                    SerializationUtils.fromJsonStringToList(examineCheckReportJson, ExamineCheckReport.class);
            List<Long> reportProcessIds = examineCheckReport
                    .stream()
                    .filter(x -> x.getApproveBillId() == null)
                    .map(x -> x.getReportProcessId())
                    .collect(Collectors.toList());
            List<ExamineReportUnique> examineReportUniques = examineCheckReport
                    .stream()
                    .map(x -> {
                        ExamineReportUnique examineReportUnique = new ExamineReportUnique();
                        examineReportUnique.setApproveBillId(x.getApproveBillId());
                        examineReportUnique.setReportProcessId(x.getReportProcessId());
                        return examineReportUnique;
                    })
                    .collect(Collectors.toList());
            List<ExamineReportUnique> hasApproveBill = examineReportUniques
                    .stream()
                    .filter(x -> x.getApproveBillId() != null)
                    .collect(Collectors.toList());
            // Builds an OR of pairs and then ORs in the plain process ids. For example, reports
            // (10, bill 5), (11, null) and (12, null) give (reportprocess=10 and approveBillId=5)
            // or reportprocess in (11, 12).
            QFilter qFilter = null;
            for (ExamineReportUnique examineReportUnique : hasApproveBill) {
                if (qFilter == null) {
                    qFilter = new QFilter("reportprocess", "=", examineReportUnique.getReportProcessId())
                            .and("approveBillId", "=", examineReportUnique.getApproveBillId());
                } else {
                    qFilter.or(new QFilter("reportprocess", "=", examineReportUnique.getReportProcessId())
                            .and("approveBillId", "=", examineReportUnique.getApproveBillId()));
                }
            }
            if (!CollectionUtils.isEmpty(reportProcessIds)) {
                if (qFilter == null) {
                    qFilter = new QFilter("reportprocess", "in", reportProcessIds);
                } else {
                    qFilter.or("reportprocess", "in", reportProcessIds);
                }
            }
            // If the report list is empty, qFilter is still null here, and showInContainerCross
            // returns without caching ids or opening the panel.
            showInContainerCross(qFilter);
        }

    }

    @Override
    public void dealMsg(CommandParam com) {
        // Needs at least two params, because both param.get(0) and param.get(1) are read. The
        // first is sent as a string and the second unchanged, addressed from eb_examine_result to
        // the parent view's entity.
        String operation = com.getOperation();
        List<Object> param = com.getParam();
        CommandParam commandParam = new CommandParam("eb_examine_result", this.getView().getParentView().getEntityId(), operation, new Object[]{param.get(0).toString(), param.get(1)});
        this.sendMsg(this.getView(), commandParam);
    }

    @Override
    public void sendMsg(IFormView currView, CommandParam cmd) {
        // Every plugin on the parent view that implements MainPage gets dispatchMsg.
        // sendFormAction then pushes the parent's queued actions to the client.
        IFormView parentView = currView.getParentView();
        FormViewPluginProxy proxy = parentView.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach((e) -> {
            if (MainPage.class.isAssignableFrom(e.getClass())) {
                ((MainPage) e).dispatchMsg(parentView, cmd);
            }
        });
        currView.sendFormAction(parentView);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                // With no cached ids the click returns without closing the view.
                String json = this.getPageCache().get("ids");
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(json)) {
                    return;
                }
                List<Long> ids = SerializationUtils.fromJsonString(json, List.class);
                List<ExamineCheckReportV1> examineCheckReportsV1 = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByListV1(ids);
                // result is true when any report failed the check. "success" goes back to the
                // parent only when the key is "commit" and every report passed. The view closes
                // either way.
                boolean result = examineCheckReportsV1.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
                if ("commit".equals(getKey()) && !result) {
                    this.getView().returnDataToParent("success");
                }
                this.getView().close();
                break;
            case BTN_EXPORT:
                // The permission check runs first; its exception stops the export before any data
                // is queried.
                checkExportPerm();
                exportData(false);
                break;
            case BTN_EXPORT_BY_COLUMN:
                checkExportPerm();
                // 按列导出
                exportData(true);
                break;
            default:
                break;
        }
    }

    @Override
    public Long getModelId() {
        // Returns 0 instead of null when no "model" parameter is given, so the permission check
        // and the embedded form always receive a number.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelId == null) {
            return 0L;
        } else {
            return modelId;
        }
    }

    /**
     * Reads the key from the page cache first and falls back to the show parameter. A non-empty
     * value is copied into the cache, so later calls find it there.
     */
    private String getKey() {
        String key = this.getPageCache().get("key");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(key)) {
            key = (String) this.getView().getFormShowParameter().getCustomParam("key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(key)) {
                this.getPageCache().put("key", key);
            }
        }
        return key;
    }
    /**
     * 交叉展开面板
     */
    private void showInContainerCross(QFilter filter) {
        // A null filter means there were no reports to match, so neither the ids nor the panel are
        // set up.
        if (filter == null) {
            return;
        }
        //查询报告
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_examine_result_report", "id", filter.toArray());
        // The cached ids are what the OK and export buttons read. The filter is then replaced by
        // an id-in filter, so the embedded form queries result reports by id.
        List<Long> ids = dynamicObjects.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        this.getPageCache().put("ids", JsonUtils.getJsonString(ids));
        filter = new QFilter("id", "in", ids);

        this.getView().setVisible(true, "crosspanel");
        this.getPageCache().put("isExamineVisible", "true");
        FormShowParameter showParameter = new FormShowParameter();
        // Resets the page pool to an empty map before getPageIdAndCache is asked for the id of the
        // eb_examine_cross page.
        this.getPageCache().put("pagePool", SerializationUtils.toJsonString(new HashMap()));
        String pageId = getPageIdAndCache(this.getPageCache(), "eb_examine_cross");

        // Targets the same "crosspanel" container made visible above.
        showParameter.getOpenStyle().setTargetKey("crosspanel");
        showParameter.setPageId(pageId);
        showParameter.setCustomParam("model", this.getModelId());
        // The filter is passed as a JSON list holding a single filter.
        showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
        showParameter.setCustomParam("pagination", "false");
        showParameter.setCustomParam("single", "true");
        showParameter.setCustomParam("height", "511");

        showParameter.setFormId("eb_examine_cross");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setShowClose(true);
        showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "ExamineResultPlugin_0", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    private void exportData(boolean exportDataByColumn) {
        // Uses the same cached ids as the OK button; with none, nothing is exported and no error
        // is shown.
        String json = this.getPageCache().get("ids");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(json)) {
            return;
        }
        List<Long> ids = SerializationUtils.fromJsonString(json, List.class);
        QFilter filter = new QFilter("id", "in", ids);
        // When the grouped cross data is empty, a business exception is thrown instead of
        // producing an empty export.
        List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance().queryGroupCrossData(Collections.singletonList(filter));

        if (CollectionUtils.isEmpty(examineCheckReportV2s)) {
            throw new KDBizException(
                    ResManager.loadKDString("没有需要导出的勾稽关系检查报告。", "ExamineResultPlugin_16",
                            "epm-eb-formplugin", new Object[0]));
        }

        ExamineResultExportUtil.exportResultData(examineCheckReportV2s, this.getView(), exportDataByColumn);
    }

    private void checkExportPerm() {
        // Users with root permission on the model skip the check. Otherwise the item permission is
        // checked only for the REPORT process type, and any other process type exports without a
        // check.
        Long modelId = this.getModelId();
        Long userId = UserUtils.getUserId();
        boolean userHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
        if (!userHasRootPermByModel &&
                ProcessTypeEnum.REPORT == this.getProcessType()) {
            String entityId = "bgm_rptpreparation";
            String itemId = "2X8BI29NPEZC";
            int function = checkItemPermission(userId.longValue(), modelId.longValue(),
                    getBizAppId(), entityId, itemId);
            // A function value of 0 from checkItemPermission is treated as no export permission.
            if (function == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("您没有报表编制的的勾稽报告导出操作权限。", "ExamineResultPlugin_11",
                                "epm-eb-formplugin", new Object[0]));

            }
        }
    }

    private ProcessTypeEnum getProcessType() {
        // Defaults to REPORT when the "processType" parameter is absent, so a caller that omits it
        // still goes through the export permission check.
        Object processType = this.getView().getFormShowParameter().getCustomParam("processType");
        if (processType != null) {
            return ProcessTypeEnum.getProcessTypeByNumber(processType.toString());
        }
        return ProcessTypeEnum.REPORT;
    }
}
