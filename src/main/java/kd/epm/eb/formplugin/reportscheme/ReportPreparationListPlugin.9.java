package kd.epm.eb.formplugin.reportscheme;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener,
        AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    private IModelCacheHelper modelCacheHelper = null;

    /**
     * 打开导出数据
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(
                exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin", new Object[0])
                        : ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin", new Object[0]));

        //自定义参数：导出时隐藏空白行和空白列
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());

        //维度成员显示方式
        MemberDisplayTypeEnum showDimType = getShowDimType();
        // The display type is sent as its index, not as the enum.
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        ITemplateModel templateModel = this.getTemplateModel();
        // Without a template model no form opens, and the parameters set so far are dropped.
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = this.getCurrentDataUnitKey();
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            // Only the last character of the current data-unit key is passed as the unit. A key
            // ending in "4" sends "4". The isNotBlank check guarantees at least one character, so
            // the substring cannot go out of range.
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        } else {
            // With no data-unit key chosen on the page, the template's own data unit is used
            // instead.
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId(), getApproveBillId()));
        Map<String, Long> dimNumIdMap = new HashMap<>(16);
        Map<String, String> defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Filter information is attached only when present, serialized to bytes.
        if (getReportProcessPlugin() != null && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        // For template export this caption replaces the one set above.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin", new Object[0]));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    public void openReportRuleExecList() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("template", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("bizModelId", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_13", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns dimension number to member number for page dimensions that a form control occupies.
     * As a side effect it fills dimIdMap with the member ids, so the caller must pass a writable
     * map.
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel, Map<String, Long> dimIdMap) {
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            // The page cache maps F7 control keys to dimension numbers. The first control mapped
            // to this dimension supplies the value. With no cached mapping, every dimension is
            // skipped and the result is empty.
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String mappedDim = entry.getValue();
                    String key = entry.getKey();
                    if (StringUtils.equals(mappedDim, number)) {
                        value = getModel().getValue(key);
                        break;
                    }
                }
            }
            if (value == null) {
                // 表单并没有占这个维度，表单默认值不含这个维度，这里直接跳过
                continue;
            }
            // A mapped control's value is cast to DynamicObject and read for its "number" and "id"
            // fields.
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
            dimIdMap.put(number, dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * The batch import and template export buttons are enabled and shown only under four
     * conditions together: the org tab is active, a node id is given, the org tree is cached and
     * its root has children. Otherwise both buttons are disabled and hidden.
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        String currentTab = getCurrentTab();
        boolean enable = false, visible = false;
        if (StringUtils.equals("orgtab", currentTab) && StringUtils.isNotBlank(nodeId)) {
            String orgtree = getPageCache().get("orgtree");
            if (StringUtils.isNotBlank(orgtree)) {
                TreeNode rootNode = getTreeNode("orgtree");
                if (rootNode != null) {
                    List<TreeNode> children = rootNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        enable = true;
                        visible = true;
                    }
                }
            }
        }
        getView().setEnable(enable, "btn_batch_import_data", "btn_batch_export_template");
        getView().setVisible(visible, "btn_batch_import_data", "btn_batch_export_template");
    }

    private void openExportDataByOrgPage() {
        // 打开新页面，弹出现有的页面
        if (checkCurrentLeftNodeIsOrg()) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bgm_exportbyorg");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportByOrgPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());    // 模型
            formShowParameter.setCustomParam("period", getPeriodId());    // 期间
            formShowParameter.setCustomParam("dataType", getDataTypeId());    // 数据类型
            formShowParameter.setCustomParam("version", getVersionId());    // 版本
            formShowParameter.setCustomParam("orgViewId", getOrgViewId());
            formShowParameter.setCustomParam("schemeId", getSchemeId());

            formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());    // 下达id
            formShowParameter.setCustomParam("dataSetId", getSchemeBizRange());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportByOrg"));
            formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());
            formShowParameter.setCustomParam("currentEntity", getLeftCurrentEntityId());
            // The template id set travels as a Base64 string.
            formShowParameter.setCustomParam("templateIdSet", SerializationUtils.serializeToBase64(getReportPreparationListLocal().getTemplateIdSet()));
            this.getView().showForm(formShowParameter);
        }

    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        openExportDataPage(exportTypeEnum, true);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage) {
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSetForExport(exportTypeEnum);
        boolean isApproveBill = isApproveBill();
        // An empty selection stops here only for ordinary exports. Export by organisation and
        // approve-bill exports go on with an empty list.
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet) && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG && !isApproveBill) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        if (isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("导出报表选择", "ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[0]));
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Called from the approve page, the current report process id stays 0. In that case no
            // system current-variable members are sent.
            Long currentReportProcessId = 0L;
            if (isNotFromApprovePage) {
                currentReportProcessId = getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
            // System current-variable members are sent only for a non-empty current process id.
            if (IDUtils.isNotEmptyLong(currentReportProcessId)) {
                formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
            }
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            // Outside approve bills the export form opens as a new tab in the main page rather
            // than as a modal.
            XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());
            formShowParameter.setCustomParam("addItems", "true");
        }
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(getAllProcessIds()));
        formShowParameter.setCustomParam("sourceType", "eb_rptscheme");            //来源报表下达
        formShowParameter.setCustomParam("model", getModelId());            // 模型
        formShowParameter.setCustomParam("period", getPeriodId());            // 期间
        formShowParameter.setCustomParam("dataType", getDataTypeId());            // 数据类型
        formShowParameter.setCustomParam("version", getVersionId());            // 版本
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());            // 组织架构
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));            // 流程类型
        formShowParameter.setCustomParam("processId", getCurrentSchemeAssignId());            // 下达id
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_07", "epm-eb-formplugin", new Object[0]));
        }
        // Only export by organisation asks the export form for its download page.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            // 导出按组织时显示下载页面
            formShowParameter.setCustomParam("showDownloadPage", "true");
        }
        Long schemeId = getSchemeId();
        Long dataSetId = getSchemeBizRange();
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("dataSetId", dataSetId);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA && this.getReportProcessPlugin() != null) {
            List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = this.getReportProcessPlugin().getFilterWithFilterAndCentralized();
            if (CollectionUtils.isNotEmpty(filterWithFilterAndCentralized)) {
                formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(filterWithFilterAndCentralized));
            }
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportExportAddActionId"));
        this.getView().showForm(formShowParameter);

    }

    /**
     * A missing cache entry means empty rows are shown. Any value other than "true" hides them.
     */
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * Same rule as for rows: a missing entry shows empty columns, and anything but "true" hides
     * them.
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * Returns 0 when no scheme condition is selected. Otherwise it returns the scheme's org view
     * id as a Long.
     */
    private Object getOrgViewId() {
        Object scheme = getModel().getValue("schemecondition");
        if (scheme == null) {
            return 0L;
        }
        DynamicObject schemeObject = (DynamicObject) scheme;
        return schemeObject.getLong("orgview.id");
    }

    /**
     * Collects the process ids of the selected rows. Rows with no saved process are left out, and
     * one tip is shown after the loop rather than one per row. A selection made only of unsaved
     * rows returns an empty list.
     */
    private List<Long> getSelectedReportProcessIdSetForExport(ReportExportTypeEnum exportTypeEnum) {
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        // The "select a report" tip is suppressed for approve bills and export by organisation,
        // because those callers accept an empty list.
        if (selectRows == null || selectRows.length == 0) {
            if (!isApproveBill() && ReportExportTypeEnum.EXPORT_BY_ORG != exportTypeEnum) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。",
                        "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            boolean isExistUnProcess = false;
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                long reportProcessId = entryRowEntity.getLong("process.id");
                if (IDUtils.isEmptyLong(reportProcessId)) {
                    isExistUnProcess = true;
                    continue;
                }
                result.add(reportProcessId);
            }
            if (isExistUnProcess) {
                this.getView().showTipNotification(ResManager.loadKDString("没有保存的报表不能导出数据。",
                        "ReportPreparationListPlugin_03", "epm-eb-formplugin", new Object[0]));
            }
        }
        return result;

    }

    /**
     * 校验当前选中的是否属于组织
     */
    private boolean checkCurrentLeftNodeIsOrg() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        if (StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "ReportPreparationListPlugin_excel_08", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Yields 0 when the org tab is not active or no node has focus. It also yields 0 when the
     * model cache helper is absent or the focused node is no entity member of the scheme's org
     * view.
     */
    protected long getLeftCurrentEntityId() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        if (StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")) {
            return 0L;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (modelCacheHelper == null) {
            return 0L;
        }

        Long schemeOrgViewId = getSchemeOrgViewId();
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, focusNodeId);
        if (orgMember == null) {
            return 0L;
        }
        return orgMember.getId();
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = (SplitContainer) this.getControl("splitcontainerap1");
        // hidePanel takes "hide", so the flag is negated: true shows the left panel.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        // 左侧面板显示的时候，右侧面板隐藏
        setItemvisible(showLeftTree, "splitpanelap2", "lefttreepanel", "flexpanelap");
        setItemvisible(!showLeftTree, "multrptpanel");
        switchLeftSplitContainer(showLeftTree);
        if (showLeftTree) {
            selectRow();

            // 清空报表区域
            ISpreadContainer spreadContainer = new SpreadContainer(getView(), "report");
            // Rebuilding with zero sheets empties the spread control in place.
            spreadContainer.rebuildSpread("{" +
                    "\"version\": \"14.2.3\"," +
                    "\"sheetCount\": 0," +
                    "\"customList\": []" +
                    "}");
            // The cached spread manager is dropped together with the cleared sheets.
            getPageCache().removeBigObject("spread_mananger_cache_key");

            getView().setVisible(Boolean.FALSE, BgTaskConstant.getInstance().getF7Keys());
            getView().setVisible(Boolean.FALSE, BgTaskConstant.getInstance().getFilterKeys());
            getView().setVisible(Boolean.FALSE, BgTaskConstant.getInstance().getSysCurVarKeys());
            refreshReportList();
            setParentPageItemVisible(true);
            // The report mutex lock is released only when locking is in use, under the key stored
            // in the page cache.
            if (isNeedMutexLock()) {
                getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
            }
        }
    }
}
