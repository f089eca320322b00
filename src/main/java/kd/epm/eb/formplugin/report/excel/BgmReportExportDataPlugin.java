/*
 * Drives a form that exports report data or report templates for a list of report processes passed
 * in through custom parameters. On creation it fills the report grid, and clicking a report row
 * derives and caches that report's page dimension members, which the user can change through a
 * member F7 limited by the template's range and dimension relations. The file-name and sheet-name
 * formats are kept Base64-serialized in the page cache under "filename" and "sheetname", seeded
 * with defaults and then replaced by remembered user choices. Export builds one request per report
 * row, asks for confirmation when some rows fail, and hands the rest to the export controller.
 */
package kd.epm.eb.formplugin.report.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.controller.ExportReportListUserRememberController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BgmReportExportDataPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Shared singletons: the export controller runs the actual export, and the user-remember
     * controller loads and saves per-user choices under the "bgm_reportexport" key.
     */
    private static final ReportExportDataController reportExportDataController = ReportExportDataController.getInstance();
    private static final ExportReportListUserRememberController userRememberController = ExportReportListUserRememberController.getInstance();
    /**
     * Entry keys of the two grids: one row per report process to export, and one row per page
     * dimension of the report row that is currently selected.
     */
    private static final String REPORTPROCESS_ENTITY = "reportprocess_entity";
    private static final String PAGEDIM_ENTITY = "pagedim_entity";
    public static final String DIM_SELECTMEMBER_IDS = "allDimSelectMemberIds";
    private static final Log logger = LogFactory.getLog(BgmReportExportDataPlugin.class);
    /**
     * Logger used by the export paths; it is a static field, so all instances of this plugin share
     * it.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    /**
     * Order matters: rows and header fields are filled first, remembered checkbox values are then
     * written over the defaults, and visibility is set last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initPageData();
        setUserRememberCheckbox();
        // 设置组件是否显示
        setVisible();
        // 当showDownloadPage时，直接弹出下载文件页面。此时这三个按钮不可用
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the text "true" counts; in that case the export controls are disabled and the
        // download list opens at once through the same path as the toolbar button.
        Object showDownloadPage = customParams.get("showDownloadPage");
        if (showDownloadPage != null && "true".equals(showDownloadPage.toString())) {
            getView().setEnable(Boolean.FALSE, "btn_export", "flexpanelap5", "flexpanelap4");
            itemClick(new ItemClickEvent(this, "btn_download", null));
        }

        // The add and delete buttons stay visible only when the caller passes an "addItems"
        // parameter, whatever its value.
        Object addItems = customParams.get("addItems");
        if (addItems == null) {
            this.getView().setVisible(false, new String[]{"btn_add", "btn_del"});
        }
    }

    /**
     * The first call shows the data-only options for EXPORT_DATA, but the later call decides
     * "byorgexport" on its own, so that option depends only on whether a scheme id was passed.
     */
    private void setVisible() {
        ReportExportTypeEnum exportTypeEnum = this.getExportTypeEnum();
        this.getView().setVisible(ReportExportTypeEnum.EXPORT_DATA == exportTypeEnum, "isdividecell", "isincludepagedim", "membershowtype", "byorgexport");
        this.getView().setVisible(ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum, "isexportdata");
        this.getView().setVisible(this.getSchemeId() != null, "byorgexport");
    }

    /**
     * For data export this rebuilds the member display combo and selects its first item; the
     * naming labels are then set to defaults and overwritten by any remembered formats.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long modelId = this.getModelId();
        if (ReportExportTypeEnum.EXPORT_DATA == this.getExportTypeEnum()) {
            ReportHelper.setLongNameNumDisVisible(modelId, this.getView());

            ComboEdit membershowtype = (ComboEdit) this.getControl("membershowtype");
            List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
            // The list starts with seven display types; the four long-name and long-number types
            // are added only when the model has long name or number display settings, giving
            // eleven in all.
            List<MemberDisplayTypeEnum> memberDisplayTypeEnumList = new ArrayList<>(11);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NAME);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.SIMPLENAME);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NUMBER);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NAMEANDNUMBER);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NUMBERANDNAME);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.SIMNAMENUMBER);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NUMBERSIMNAME);
            if (CollectionUtils.isNotEmpty(longNameNumDisplayParams)) {
                memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.LONGNUMBER);
                memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.LONGNAME);
                memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.LONGNAMENUMBER);
                memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.LONGNUMBERNAME);
            }
            List<ComboItem> comboItems = new ArrayList<>(memberDisplayTypeEnumList.size());
            for (MemberDisplayTypeEnum memberDisplayTypeEnum : memberDisplayTypeEnumList) {
                // The combo value is the enum index as text, which
                // createReportExportDataRequestList compares against each enum index to pick the
                // display flag.
                ComboItem comboItem = new ComboItem(new LocaleString(memberDisplayTypeEnum.getDisplayName().loadKDString()), memberDisplayTypeEnum.getIndex() + "");
                comboItems.add(comboItem);
            }
            membershowtype.setComboItems(comboItems);
            // The first item is always NAME, so a fresh form defaults to showing member names.
            this.getModel().setValue("membershowtype", Integer.valueOf(Integer.parseInt(comboItems.get(0).getValue())));
            this.getView().updateView("membershowtype");
        }
        setDefaultNameFormatInfo();
        setUserRememberFileName();
    }

    /**
     * Both grids are cleared, then report rows are built from the JSON list in
     * "reportProcessIdSet"; when "showDownloadPage" is present no rows are built and only the
     * header fields are set.
     */
    private void initPageData() {
        this.getModel().deleteEntryData(REPORTPROCESS_ENTITY);
        this.getModel().deleteEntryData(PAGEDIM_ENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object model = customParams.get("model");
        Object period = customParams.get("period");
        Object dataType = customParams.get("dataType");
        Object version = customParams.get("version");
        Object showDownloadPage = customParams.get("showDownloadPage");
        if (showDownloadPage == null) {
            Object reportProcessIdSetStr = customParams.get("reportProcessIdSet");
            if (reportProcessIdSetStr == null) {
                // A missing parameter and an empty list both stop form creation with the same
                // message.
                throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。", "BgmReportExportDataPlugin_1", "epm-eb-formplugin"));
            }
            List<Long> reportProcessIdSet = SerializationUtils.fromJsonString(reportProcessIdSetStr.toString(), ArrayList.class);
            if (CollectionUtils.isEmpty(reportProcessIdSet)) {
                throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。", "BgmReportExportDataPlugin_1", "epm-eb-formplugin"));
            }
            this.getModel().beginInit();
            // Rows are created in one batch, and the loop fills them in the order getReportProcess
            // returns, which follows the order of the ids passed in.
            this.getModel().batchCreateNewEntryRow(REPORTPROCESS_ENTITY, reportProcessIdSet.size());
            DynamicObjectCollection reportProcess = this.getReportProcess(reportProcessIdSet);
            int i = 0;
            for (DynamicObject obj : reportProcess) {
                this.getModel().setValue("reportprocess", obj.getLong("id"), i);
                this.getModel().setValue("reportname", obj.getString("template.name"), i);
                this.getModel().setValue("reportnumber", obj.getString("template.number"), i);
                this.getModel().setValue("entityname", obj.getString("entity.name"), i);
                i++;
            }
        }
        this.getModel().setValue("model", model);
        this.getModel().setValue("datatype", dataType);
        this.getModel().setValue("version", version);
        this.getModel().setValue("period", period);
        this.getModel().endInit();
        this.getView().updateView(REPORTPROCESS_ENTITY);
        // Passing -1 as the row applies the disabling to every row of those three columns, so
        // report names, numbers and organizations are read-only.
        this.getView().setEnable(false, -1,  "reportname", "reportnumber", "entityname");
        EntryGrid entryGrid = (EntryGrid)this.getControl(REPORTPROCESS_ENTITY);
        entryGrid.selectRows(1);
    }

    /**
     * Loads the report processes in one query, then reorders them to match the given id list. For
     * example, ids [7, 3] yield the row for 7 before the row for 3 whatever order the query
     * returns; an id with no row is skipped, and a repeated id adds the same row twice.
     */
    private DynamicObjectCollection getReportProcess(List<Long> reportProcessIdSet) {
        QFilter filter = new QFilter("id", "in", reportProcessIdSet);
        DynamicObjectCollection eb_templateentity = QueryServiceHelper.query("eb_reportprocess", "id,template.name,template.number,entity.name", new QFilter[]{filter});
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (Long idSet : reportProcessIdSet) {
            for (DynamicObject object : eb_templateentity) {
                // Query results carry the id as a generic value, so it is converted to Long before
                // comparing with the requested id.
                Long id = IDUtils.toLong(object.get("id"));
                if (id.equals(idSet)) {
                    dynamicObjects.add(object);
                    break;
                }
            }
        }
        return dynamicObjects;
    }

    /**
     * Seeds both naming formats. The file name uses a single fixed-value field whose text depends
     * on the export type and no joiner; the sheet name joins the report name and organization name
     * fields with the underscore joiner and an empty fixed value. Each format is a map with
     * "selectedFiled", "joiner" and "fixvalue" entries.
     */
    private void setDefaultNameFormatInfo() {
        Map<String, Object> fileNameFormatInfo = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> fileFiledMembers = new ArrayList<>(10);
        fileFiledMembers.add(new BgmReportExportFileRulePlugin.FiledMember("fixvalue", ResManager.loadKDString("固定值", "BgmReportExportDataPlugin_2", "epm-eb-formplugin"), true));
        fileNameFormatInfo.put("selectedFiled", fileFiledMembers);
        fileNameFormatInfo.put("joiner", JoinerTypeEnum.NO.getIndex());
        ReportExportTypeEnum exportTypeEnum = this.getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            fileNameFormatInfo.put("fixvalue", ResManager.loadKDString("模板导出", "BgmReportExportDataPlugin_3", "epm-eb-formplugin"));
        } else {
            fileNameFormatInfo.put("fixvalue", ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11", "epm-eb-formplugin"));
        }
        ((Label) this.getControl("filename")).setText((String) fileNameFormatInfo.get("fixvalue"));

        Map<String, Object> sheetNameFormatInfo = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> filedMembers = new ArrayList<>(10);
        String reportName = ResManager.loadKDString("报表名称", "BgmReportExportDataPlugin_4", "epm-eb-formplugin");
        String entityName = ResManager.loadKDString("组织名称", "BgmReportExportDataPlugin_5", "epm-eb-formplugin");
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("report.name", reportName, true));
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("entity.name", entityName, true));
        sheetNameFormatInfo.put("selectedFiled", filedMembers);
        sheetNameFormatInfo.put("joiner", JoinerTypeEnum.UNDER_LINE.getIndex());
        sheetNameFormatInfo.put("fixvalue", "");
        ((Label) this.getControl("sheetname")).setText(reportName + "_" + entityName);
        // These cache entries must exist before any export or rule dialog, because
        // getFileNameFormat throws when a key is missing.
        cacheFileNameFormat("filename", fileNameFormatInfo);
        cacheFileNameFormat("sheetname", sheetNameFormatInfo);
    }

    /**
     * Template export has no such checkboxes, so nothing is restored for it; otherwise a saved
     * value replaces the form default only when one exists.
     */
    private void setUserRememberCheckbox() {
        ReportExportTypeEnum exportTypeEnum = this.getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }
        UserRememberEntity userRemember = userRememberController.getIsDivideCell("bgm_reportexport");
        if (userRemember != null) {
            this.getModel().setValue("isdividecell", userRemember.getValue());
        }
        UserRememberEntity isIncludePageDim = userRememberController.getIsIncludePageDim("bgm_reportexport");
        if (isIncludePageDim != null) {
            this.getModel().setValue("isincludepagedim", isIncludePageDim.getValue());
        }

    }

    /**
     * Restores remembered naming formats for data export. Each saved value is a Base64 map;
     * "namesource" is added so dealNameClosedCallBack knows which label and cache key to update,
     * exactly as if the rule dialog had returned it.
     */
    private void setUserRememberFileName() {
        ReportExportTypeEnum exportTypeEnum = this.getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }
        UserRememberEntity fileNameRemember = userRememberController.getFileNameRemember("bgm_reportexport");
        UserRememberEntity sheetNameRemember = userRememberController.getSheetNameRemember("bgm_reportexport");
        if (fileNameRemember != null) {
            String value = fileNameRemember.getValue();
            if (StringUtils.isNotBlank(value)) {
                try {
                    Map<String, Object> fileNameInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(value);
                    fileNameInfo.put("namesource", "filename");
                    dealNameClosedCallBack(SerializationUtils.serializeToBase64(fileNameInfo));
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
        if (sheetNameRemember != null) {
            String value = sheetNameRemember.getValue();
            if (StringUtils.isNotBlank(value)) {
                try {
                    Map<String, Object> sheetNameInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(value);
                    sheetNameInfo.put("namesource", "sheetname");
                    dealNameClosedCallBack(SerializationUtils.serializeToBase64(sheetNameInfo));
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Maps the system dimension numbers of budget period, data type and version to the ids chosen
     * in the header fields; all three fields must be set, since each is read without a null check.
     */
    private Map<String, Long> getDefaultDimensionNumberIdMap() {
        Map<String, Long> result = new HashMap<>(16);
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject datatype = (DynamicObject) this.getModel().getValue("datatype");
        DynamicObject version = (DynamicObject) this.getModel().getValue("version");
        result.put(SysDimensionEnum.BudgetPeriod.getNumber(), period.getLong("id"));
        result.put(SysDimensionEnum.DataType.getNumber(), datatype.getLong("id"));
        result.put(SysDimensionEnum.Version.getNumber(), version.getLong("id"));
        return result;
    }

    /**
     * Label-style controls get click listeners, which route to click(); the report grid reports
     * row changes to entryRowClick, and both toolbars report to the item-click handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"pagedimmember", "filename", "sheetname"});
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl(REPORTPROCESS_ENTITY);
        entryGrid.addRowClickListener(this);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    /**
     * Export is cancelled here when the page dimension check fails, so itemClick never sees an
     * incomplete export.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("btn_export", itemKey)) {
            evt.setCancel(this.beforeExportCheck());
            return;
        }
    }

    /**
     * Checks only reports whose page dimension map is already in the page cache; rows never
     * clicked are computed later during export. Returns true, meaning cancel, as soon as any
     * cached map has an empty or null member number.
     */
    private boolean beforeExportCheck() {
        //导出前校验页面维信息是否填写完整
        Map<Long, Map<String, String>> allPageDimMemberMap = this.getAllPageDimMemberMap();
        for (Map.Entry<Long, Map<String, String>> entry : allPageDimMemberMap.entrySet()) {
            // Keys of the cached map are report process ids, as stored by cachePageDimMemberMap
            // and cachePageDimMemberMapAfterF7.
            Long templateId = entry.getKey();
            Map<String, String> pageDimMemberMap = entry.getValue();
            if (pageDimMemberMap.containsValue("") || pageDimMemberMap.containsValue(null)) {
                this.getView().showTipNotification(ResManager.loadKDString("请完整填写页面维信息。", "BgmReportExportDataPlugin_6", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        if (StringUtils.equals("btn_export", clickKey)) {
            // Remembered choices are saved before the export runs, so they persist even if the
            // export then fails.
            this.handleUserRemember();
            this.exportReportData();
        } else if ("btn_download".equals(clickKey)) {
            openDownloadPage();
        } else if ("btn_add".equals(clickKey)) {
            // The add dialog receives only the report processes not yet in the grid: all ids from
            // "allReportProcessId" minus those already listed. For example, all [1, 2, 3] with
            // rows for 2 leaves [1, 3].
            DynamicObjectCollection entity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
            List<Long> reportProcessIds = entity.stream().map(e -> e.getDynamicObject("reportprocess").getLong("id")).collect(Collectors.toList());
            List<Long> allProcessIds = new ArrayList<>(16);
            String allReportProcessJson = (String) getView().getFormShowParameter().getCustomParam("allReportProcessId");
            if (StringUtils.isNotEmpty(allReportProcessJson)) {
                allProcessIds = SerializationUtils.fromJsonString(allReportProcessJson, ArrayList.class);
            }
            allProcessIds.removeAll(reportProcessIds);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bgm_addexportreport");
            // The dialog returns through closedCallBack under "addReport", which appends the
            // chosen reports as new rows.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "addReport"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(allProcessIds));
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            formShowParameter.setCustomParam("schemeId", customParams.get("schemeId"));
            formShowParameter.setCustomParam("sourceType", customParams.get("sourceType"));
            formShowParameter.setCustomParam("pageType", "add");
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Deleting report rows empties the page dimension grid; it is filled again only when a report
     * row is clicked.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if (!REPORTPROCESS_ENTITY.equals(name)) {
            return;
        }
        this.getModel().deleteEntryData(PAGEDIM_ENTITY);
    }

    /**
     * Opens the export file list as a modal, multi-select 960 by 580 window, filtered to files of
     * the current model created by the current user.
     */
    private void openDownloadPage() {
        Long modelId = getModelId();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("creater", this.getUserId());
        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", modelId));
        filters.add(new QFilter("creater", "=", this.getUserId()));
        showParameter.getListFilterParameter().setQFilters(filters);
        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(opkey, "pagedimmember")) {
            openPageDimMemberF7();
        } else if (StringUtils.equals(opkey, "filename") || StringUtils.equals("sheetname", opkey)) {
            openFileNameRulePage(opkey);
        }
    }

    /**
     * The callback id equals the name source, so closedCallBack routes the result of both naming
     * dialogs to dealNameClosedCallBack. The current format from the page cache is passed in, with
     * the field list Base64-serialized.
     */
    private void openFileNameRulePage(String closedCallBackId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_filesheetnamerule");
        if ("sheetname".equals(closedCallBackId)) {
            formShowParameter.setCaption(ResManager.loadKDString("报表导出sheet页命名规则", "BgmReportExportDataPlugin_7", "epm-eb-formplugin"));
        }
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closedCallBackId));
        formShowParameter.setCustomParam("source", closedCallBackId);
        Map<String, Object> fileNameFormat = this.getFileNameFormat(closedCallBackId);
        formShowParameter.setCustomParam("selectedFiledStr", SerializationUtils.serializeToBase64(fileNameFormat.get("selectedFiled")));
        formShowParameter.setCustomParam("joiner", fileNameFormat.get("joiner"));
        formShowParameter.setCustomParam("fixvalue", fileNameFormat.get("fixvalue"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens a single-select member F7 for the selected page dimension row of the selected report
     * row; both grids must have a selection, since the first selected index of each is read
     * directly.
     */
    private void openPageDimMemberF7() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(PAGEDIM_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        EntryGrid entryGrid1 = (EntryGrid)this.getControl(REPORTPROCESS_ENTITY);
        int[] selectRows1 = entryGrid1.getSelectRows();
        DynamicObject pageDimension = (DynamicObject)this.getModel().getValue("pagedimension", selectRows[0]);
        String dimNumber = pageDimension.getString("number");
        DynamicObject reportprocess = (DynamicObject) getModel().getValue("reportprocess", selectRows1[0]);
        long templateId = reportprocess.getLong("template_id");
        long reportProcessId = reportprocess.getLong("id");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        long periodId = period.getLong("id");
        DynamicObject object = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity", "dataset");
        if (object == null) {
            // Without the template's dataset the F7 cannot be bound to a business model, so the
            // form stops with an error.
            throw new KDBizException(ResManager.loadKDString("获取预算模板模板业务模型失败。", "BgmReportExportDataPlugin_8", "epm-eb-formplugin"));
        }
        long entityViewId = this.getOrgViewId();
        long datasetId = object.getLong("dataset.id");
        // 获取上下文模型
        ITemplateModel templateModel = getTemplateModel(templateId);
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        // The entity dimension always uses the organization view passed by the caller, replacing
        // the template's own view.
        dimensionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        Long viewId = dimensionViews.get(dimNumber);
        // 获取选中维度成员设置范围过滤
        List<QFilter> filters = getCurrentDimFilters(reportProcessId, templateId, templateModel, dimNumber, periodId, entityViewId);

        //打开维度单选F7
        Long modelId = this.getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
        f7Param.setBusModelId(iModelCacheHelper.getBusModelByDataSet(datasetId));
        f7Param.setViewId(viewId);
        // Only the Account dimension is scoped to the template's dataset.
        if (dimNumber.equals("Account") ) {
            f7Param.setDatasetId(datasetId);
        }
        f7Param.addCustomFilter(filters);
        // 赋默认值
        Map<String, String> pageDimMemberMap = this.getPageDimMemberMap(reportProcessId);
        if (pageDimMemberMap != null && pageDimMemberMap.get(dimNumber) != null) {
            Member member = iModelCacheHelper.getMember(dimNumber, viewId, pageDimMemberMap.get(dimNumber));
            if (member != null) {
                f7Param.setSelectIds(Collections.singleton(member.getId()));
            }
        }

        // The result comes back through closedCallBack under the page dimension entry key.
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, PAGEDIM_ENTITY));
    }

    /**
     * Builds the F7 range filter for one dimension. It starts from the members the template
     * allows; for Entity it uses all members under the report's own organization instead. When
     * dimension relations cover the dimension, leaf members are kept only if related to members
     * chosen in earlier page dimensions, and non-leaf members always stay so the tree can still be
     * walked.
     */
    private List<QFilter> getCurrentDimFilters(Long reportProcessId, Long templateId, ITemplateModel templateModel, String dimNumber, Long periodId, Long entityViewId) {
        List<QFilter> filters = new ArrayList<>(10);
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(templateModel.getTemplateBaseInfo().getDatasetID());
        Map<String, List<Member>> dimSelectMembers = this.getDimSelectMembersMap(modelCacheHelper, templateModel, templateId, entityViewId, reportProcessId);
        List<Member> selectMembers = dimSelectMembers.get(dimNumber);
        if ("Entity".equals(dimNumber)) {
            EntryGrid entryGrid1 = (EntryGrid)this.getControl(REPORTPROCESS_ENTITY);
            DynamicObject reportProcess = (DynamicObject) getModel().getValue("reportprocess", entryGrid1.getSelectRows()[0]);
            long orgId = reportProcess.getLong("entity.id");
            Member member = modelCacheHelper.getMember("Entity", entityViewId, Long.valueOf(orgId));
            // The organization is taken from the selected report row, so the Entity range follows
            // the report rather than the template.
            selectMembers = member.getAllMembers();
        }
        this.getView().getPageCache().put("templateId", String.valueOf(templateId));
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(this.getView(), reportProcessId);
        if (!dimRelationMap.isEmpty() && dimRelationMap.containsKey(dimNumber)) {
            List<Long> dimRelationList = ReportHelper.getDimRelation(this.getView(), reportProcessId);
            // Only dimensions above this one in the page dimension grid take part, so each choice
            // narrows the ones below it.
            Map<String, String> pageDimMemberMap = this.getPageDimMemberMapBeforeDim(dimNumber);
            Set<Long> memberIdSet = DimensionRelationUtils.getRelationMemId(modelCacheHelper, bizModelId, dimNumber, periodId, pageDimMemberMap, dimRelationMap, dimRelationList);
            // An empty relation result leaves the range unfiltered rather than empty.
            if (CollectionUtils.isNotEmpty(memberIdSet)) {
                selectMembers = selectMembers.stream().filter(e -> memberIdSet.contains(e.getId()) || !e.isLeaf()).collect(Collectors.toList());
            }
        }
        Set<Long> selectMemberIds = selectMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
        // Dimensions listed in View.NoViewDimNums are filtered on "id"; others are filtered on
        // "memberid".
        if (View.NoViewDimNums.contains(dimNumber)) {
            filters.add(new QFilter("id", "in", selectMemberIds));
        } else {
            filters.add(new QFilter("memberid", "in", selectMemberIds));
        }
        return filters;
    }

    /**
     * Resolves the process type and id for the report, then asks the export helper which members
     * each dimension may take for this template and organization view.
     */
    private Map<String, List<Member>> getDimSelectMembersMap(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId, Long entityViewId, Long reportProcessId) {
        Long modelId = this.getModelId();

        Pair<ProcessTypeEnum, Long> pair = getProcessId(modelId, reportProcessId);
        // 获取要导出数据的上下文
        Map<String, List<Member>> dimPagedimensionMemberMap = getExportHelper().getDimSelectMembersMap(this.getView(), modelId, pair.getLeft(), pair.getRight(), modelCacheHelper, templateModel, templateId, entityViewId);
        return dimPagedimensionMemberMap;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        removeRelationCache();
    }

    private void removeRelationCache() {
        DynamicObjectCollection entryRowEntity = this.getModel().getEntryEntity(REPORTPROCESS_ENTITY);
        for (DynamicObject object : entryRowEntity) {
            Long reportProcssId = object.getLong("reportprocess.id");
            ReportHelper.removeDimRelationCache(this.getView().getPageCache(), reportProcssId);
            ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), reportProcssId);
        }
    }

    /**
     * Clears the relation caches of one report row; the export loop calls it for each row it turns
     * into a request.
     */
    private void removeRelationCache(int row) {
        DynamicObject object = this.getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        Long reportProcssId = object.getLong("reportprocess.id");
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), reportProcssId);
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), reportProcssId);
    }

    /**
     * Each row click rebuilds the page dimension grid for the clicked report.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        this.setPageDimEntryEntity(row);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData =closedCallBackEvent.getReturnData();
        // A dialog closed without returning data, such as a cancel, changes nothing.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case "filename":
            case "sheetname":
                this.dealNameClosedCallBack(returnData);
                break;
            case PAGEDIM_ENTITY:
                this.dealPageDimCloseCallBack(returnData);
                // The F7 first writes the member into the grid row, and the whole grid is then
                // copied into the page cache for the selected report, so the order of these two
                // calls matters.
                this.cachePageDimMemberMapAfterF7();
                break;
            case "addReport":
                this.addReportToEntity(returnData);
                break;
            // The export dialog's close needs no handling and falls through to the default case.
            case "exportCloseCallBack":
            default:
                break;
        }
    }


    /**
     * Appends one report row per returned list. Each list holds the report process id, report
     * number, report name and organization name at indexes 0 to 3; for example [5, "R01", "Sales",
     * "Org A"] sets name "Sales" and number "R01".
     */
    private void addReportToEntity(Object returnDataJson) {
        if (returnDataJson == null) {
            return;
        }
        List<List<Object>> returnData = SerializationUtils.fromJsonString(returnDataJson.toString(), ArrayList.class);
        for (List<Object> obj : returnData) {
            int i = this.getModel().createNewEntryRow(REPORTPROCESS_ENTITY);
            this.getModel().setValue("reportprocess", obj.get(0), i);
            this.getModel().setValue("reportname", obj.get(2), i);
            this.getModel().setValue("reportnumber", obj.get(1), i);
            this.getModel().setValue("entityname", obj.get(3), i);
        }
    }

    private void handleExportCloseCallBack(Map<String, Object> returnData) {
    }

    /**
     * Replaces the cached map of the selected report with the current grid contents, keyed by
     * dimension number, then writes the whole Base64 map back, because the map from
     * getAllPageDimMemberMap is a fresh copy.
     */
    private void cachePageDimMemberMapAfterF7() {
        DynamicObjectCollection entryRowEntity = this.getModel().getEntryEntity(PAGEDIM_ENTITY);
        Map<String, String> updatePageDimMap = new HashMap<>();
        for (DynamicObject object : entryRowEntity) {
            updatePageDimMap.put(object.getString("pagedimension.number"), object.getString("pagedimmembernumber"));
        }
        EntryGrid entryGrid = (EntryGrid)this.getControl(REPORTPROCESS_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        DynamicObject reportProcess = (DynamicObject) getModel().getValue("reportprocess", selectRows[0]);
        Long reportProcessId = reportProcess.getLong("id");
        allPageDimMemberMap.put(reportProcessId, updatePageDimMap);
        this.getView().getPageCache().put("allPageDimMemberMap", SerializationUtils.serializeToBase64(allPageDimMemberMap));
    }

    /**
     * Created lazily on first use and then kept for this plugin instance.
     */
    private ReportExportHelper exportHelper = null;

    private ReportExportHelper getExportHelper() {
        if (exportHelper == null) {
            exportHelper = ReportExportHelper.getInstance();
        }
        return exportHelper;
    }

    /**
     * Computes a report's default page dimension member numbers. It combines the header period,
     * data type and version ids, the report's template, organization and organization view, and
     * the resolved process; the final argument to the helper is null.
     */
    private Map<String, String> getDimMemberNumberMap(Map<Long, Map<String, String>> allPageDimMemberMap, DynamicObject row) {
        Map<String, Long> defaultDimensionNumberIdMap = getDefaultDimensionNumberIdMap();
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        Long templateId = row.getLong("reportprocess.template.id");
        Long reportProcessId = row.getLong("reportprocess.id");
        String orgNumber = row.getString("reportprocess.entity.number");
        Long modelId = this.getModelId();
        Pair<ProcessTypeEnum, Long> pair = getProcessId(modelId, reportProcessId);

        return getExportHelper().getDimMemberNumberMap(this.getView(),
                allPageDimMemberMap, defaultDimensionNumberIdMap,
                modelId, period.getLong("id"),
                pair.getLeft(), pair.getRight(),
                reportProcessId, templateId,
                row.getLong("reportprocess.entity.id"), orgNumber, this.getOrgViewId(), null);
    }

    /**
     * Computes a report's page dimension map only the first time its row is selected, so members
     * picked later in the F7 are not overwritten when the user returns to the row.
     */
    private void cachePageDimMemberMap(int row) {
        DynamicObject object = this.getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        Long reportProcssId = object.getLong("reportprocess.id");
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        Map<String, String> dimMemberNumberMap = allPageDimMemberMap.get(reportProcssId);
        if (dimMemberNumberMap == null) {
            allPageDimMemberMap.put(reportProcssId, getDimMemberNumberMap(allPageDimMemberMap, object));
            this.getView().getPageCache().put("allPageDimMemberMap", SerializationUtils.serializeToBase64(allPageDimMemberMap));
        }

    }

    /**
     * Collects the members of the page dimensions listed above dimNumber in grid order, stopping
     * at dimNumber itself; when dimNumber is absent every row is collected.
     */
    public Map<String, String> getPageDimMemberMapBeforeDim(String dimNumber) {
        DynamicObjectCollection entryRowEntity = this.getModel().getEntryEntity(PAGEDIM_ENTITY);
        Map<String, String> pageDimMemberMap = new HashMap<>(entryRowEntity.size());
        for (DynamicObject object : entryRowEntity) {
            String dim = object.getString("pagedimension.number");
            if (StringUtils.equals(dimNumber, dim)) {
                break;
            }
            pageDimMemberMap.put(dim, object.getString("pagedimmembernumber"));
        }
        return pageDimMemberMap;
    }

    /**
     * The cache holds a Base64-serialized map from report process id to a map of dimension number
     * to member number; with no entry a new empty map is returned, and changes to it persist only
     * when written back.
     */
    private Map<Long, Map<String, String>> getAllPageDimMemberMap() {
        String allPageDimMemberMapCache = this.getView().getPageCache().get("allPageDimMemberMap");
        if (allPageDimMemberMapCache != null) {
            Map<Long, Map<String, String>> allPageDimMemberMap = (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(allPageDimMemberMapCache);
            return allPageDimMemberMap;
        }
        return new HashMap<>();
    }

    /**
     * Returns null when the report has no cached page dimension map.
     */
    private Map<String, String> getPageDimMemberMap(Long processId) {
        return getAllPageDimMemberMap().get(processId);
    }

    /**
     * The F7 is single-select, so the first selected row is used; its name and number go into the
     * selected row of the page dimension grid.
     */
    private void dealPageDimCloseCallBack(Object returnData) {

        ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);

        String dimMemberNumber = listSelectedRow.getNumber();
        String name = listSelectedRow.getName();
        EntryGrid entryGrid = (EntryGrid)this.getControl(PAGEDIM_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        this.getModel().setValue("pagedimmember", name, selectRows[0]);
        this.getModel().setValue("pagedimmembernumber", dimMemberNumber, selectRows[0]);
    }

    /**
     * Applies a naming format returned by the rule dialog or restored from memory. Field names,
     * with the fixed value standing in for the "fixvalue" field, are joined with the joiner's sign
     * to form the label text; the label is left as is when no fields are chosen, but the format is
     * always cached under its "namesource".
     */
    private void dealNameClosedCallBack(Object returnData) {
        Map<String, Object> nameFormatInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) returnData);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormatInfo.get("selectedFiled");
        String joiner = (String) nameFormatInfo.get("joiner");
        String fixvalue = (String) nameFormatInfo.get("fixvalue");
        String namesource = (String) nameFormatInfo.get("namesource");
        List<String> selectedFiledNames = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            if ("fixvalue".equals(filedMember.getFiledNumber())) {
                selectedFiledNames.add(fixvalue);
            } else {
                // 字段编码中的org统一替换为entity
                if (filedMember.getFiledNumber() != null) {
                    // Field numbers using "org" are changed to "entity" in place, so the cached
                    // format matches the "entity.number" and "entity.name" branches of getName;
                    // "org.name" becomes "entity.name", and every occurrence is replaced.
                    String replace = filedMember.getFiledNumber().replace("org", "entity");
                    filedMember.setFiledNumber(replace);
                }
                selectedFiledNames.add(filedMember.getFiledName());
            }
        }
        Label nameLabel = (Label) this.getControl(namesource);
        if (selectedFiledNames.size() > 0) {
            nameLabel.setText(StringUtils.join(selectedFiledNames, JoinerTypeEnum.getSignByIndex(joiner)));
        }
        cacheFileNameFormat(namesource, nameFormatInfo);
    }

    private void cacheFileNameFormat(String nameSource, Map<String, Object> nameFormatInfo) {
        this.getView().getPageCache().put(nameSource, SerializationUtils.serializeToBase64(nameFormatInfo));
    }

    /**
     * Throws instead of returning a default when the format is missing, which stops export and the
     * rule dialog.
     */
    private Map<String, Object> getFileNameFormat(String nameSource) {
        String nameFormatInfo = this.getView().getPageCache().get(nameSource);
        if (nameFormatInfo == null) {
            throw new KDBizException(ResManager.loadKDString("名称格式信息获取失败。", "BgmReportExportDataPlugin_9", "epm-eb-formplugin"));
        }
        return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
    }


    /**
     * Reads the model from the header field set in initPageData; it is not valid before that field
     * is filled.
     */
    @Override
    public Long getModelId() {
        return ((DynamicObject) this.getModel().getValue("model")).getLong("id");
    }

    /**
     * Rebuilds the page dimension grid for a report row. A row of -1 means no selection and leaves
     * the grid empty. A failure to compute the map is shown as an error and not rethrown; the grid
     * then stays empty when nothing is cached.
     */
    private void setPageDimEntryEntity(int row) {
        this.getModel().deleteEntryData(PAGEDIM_ENTITY);
        if (row == -1) {
            return;
        }
        try {
            this.cachePageDimMemberMap(row);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
        }

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        long reportProcessId = entryRowEntity.getLong("reportprocess.id");
        Map<String, String> dimMemberNumberMap = this.getPageDimMemberMap(reportProcessId);
        if (dimMemberNumberMap == null || dimMemberNumberMap.size() == 0) {
            return;
        }
        long templateId = entryRowEntity.getLong("reportprocess.template.id");
        // An empty map is used when the template model cannot be loaded, in which case members are
        // looked up with no view id.
        Map<String, Long> dimensionViews = Collections.emptyMap();

        ITemplateModel templateModel = this.getTemplateModel(templateId);
        if (templateModel != null) {
            dimensionViews = templateModel.getDimensionView();
            dimensionViews.put(SysDimensionEnum.Entity.getNumber(), this.getOrgViewId());
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // One grid row per cached dimension, in the map's iteration order; a member number that
        // cannot be found still gets its dimension row but no member name or number.
        int[] entryRows = this.getModel().batchCreateNewEntryRow(PAGEDIM_ENTITY, dimMemberNumberMap.size());
        int i = 0;
        for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(key);
            Long viewId = dimensionViews.get(key);
            Member member = modelCacheHelper.getMember(key, viewId, value);
            this.getModel().setValue("pagedimension", dimension.getId(), entryRows[i]);
            if (member != null) {
                this.getModel().setValue("pagedimmember", member.getName(), entryRows[i]);
                this.getModel().setValue("pagedimmembernumber", member.getNumber(), entryRows[i]);
            }
            // Data type and version come from the header fields, so their member cells are
            // disabled; every other dimension can be changed.
            this.getView().setEnable(isPageDimMemberEnable(key), entryRows[i], "pagedimmember");
            i++;
        }
    }

    /**
     * Saves the checkbox values and both naming formats for the next export; template export saves
     * nothing, matching the restore methods.
     */
    private void handleUserRemember() {
        ReportExportTypeEnum exportTypeEnum = this.getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }
        userRememberController.saveIsDivideCell(this.isDivideCell(), "bgm_reportexport");
        userRememberController.saveIsIncludePageDim(this.isIncludePageDim(), "bgm_reportexport");
        Map<String, Object> filename = this.getFileNameFormat("filename");
        Map<String, Object> sheetname = this.getFileNameFormat("sheetname");
        userRememberController.saveFileNameRemember(SerializationUtils.serializeToBase64(filename), "bgm_reportexport");
        userRememberController.saveSheetNameRemember(SerializationUtils.serializeToBase64(sheetname), "bgm_reportexport");
    }

    /**
     * A missing value counts as false; otherwise the value's text is parsed as a boolean.
     */
    private boolean isIncludePageDim() {
        Object checkbox_includepagedim = this.getModel().getValue("isincludepagedim");
        if (checkbox_includepagedim != null) {
            return Boolean.parseBoolean(checkbox_includepagedim.toString());
        }
        return false;
    }

    private boolean isDivideCell() {
        Object isDivideCell = this.getModel().getValue("isdividecell");
        if (isDivideCell != null) {
            return Boolean.parseBoolean(isDivideCell.toString());
        }
        return false;
    }

    /**
     * False only for the data type and version dimensions.
     */
    private boolean isPageDimMemberEnable(String dimNumber) {
        return (!dimNumber.equals(SysDimensionEnum.DataType.getNumber())) && !dimNumber.equals(SysDimensionEnum.Version.getNumber());
    }

    /**
     * Builds the requests first. If any report failed, the valid requests are parked in the page
     * cache and the user is asked whether to continue; otherwise they are exported at once. A
     * success message wins over a failure message when both are present.
     */
    private void exportReportData() {
        try {
            List<ReportExportDataRequest> reportExportDataRequestList = this.createReportExportDataRequestList();
            if (errorInfoMap != null && errorInfoMap.size() > 0) {
                List<String> errorInfos = new ArrayList<>(16);
                for (Map.Entry<String, Set<String>> entry : errorInfoMap.entrySet()) {
                    String key = entry.getKey();
                    Set<String> value = entry.getValue();
                    for (String s : value) {
                        // Each line reads as label then message; for example a template named
                        // "Plan A" with number "T01" that failed with message M gives "Plan
                        // A【T01】:M".
                        errorInfos.add(ResManager.loadResFormat("%1:%2", "BgmReportExportDataPlugin_13", "epm-eb-formplugin", s, key));
                    }
                }
                this.getPageCache().put("reportExportDataRequestList", SerializationUtils.serializeToBase64(reportExportDataRequestList));
                String errorTitle = ResManager.loadKDString("当前导出中存在不符合合法性校验的模板，请确认是否继续导出？", "BgmReportExportDataPlugin_12", "epm-eb-formplugin");
                this.getView().showConfirm(errorTitle, String.join("\n", errorInfos), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exportDataConfirm"));
            } else {
                CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
                Map<String, String> returnTipsMap = reportExportDataController.exportReportData(reportExportDataRequestList, this.getView(), closeCallBack);
                if (returnTipsMap != null) {
                    String success = returnTipsMap.get("success");
                    String failed = returnTipsMap.get("failed");
                    if (StringUtils.isNotBlank(success)) {
                        getView().showSuccessNotification(success);
                    } else if (StringUtils.isNotBlank(failed)) {
                        getView().showTipNotification(failed);
                    }
                }
            }
        } catch (Exception exception) {
            // On any failure, the export file record whose id is in the page cache, if any, has
            // its status set to "2" and saved before the error is rethrown.
            String exportFileId = this.getPageCache().get("exportfileid");
            if (StringUtils.isNotEmpty(exportFileId)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                if (dynamicObject != null) {
                    dynamicObject.set("status", "2");
                    SaveServiceHelper.update(dynamicObject);
                }
            }
            log.error(this.getClass().getName());
            log.error(exception);
            // Business exceptions keep their own message; any other exception is rethrown with its
            // full text from ThrowableHelper.
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            }
            throw new KDBizException((ThrowableHelper.toString(exception)));
        }
    }

    /**
     * Continues an export the user confirmed: only a Yes on "exportDataConfirm" runs, and it
     * exports the requests parked by exportReportData, so the reports that failed to build stay
     * left out.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("exportDataConfirm".equals(callBackId) && result == MessageBoxResult.Yes) {
            try {
                String reportExportDataRequestListStr = this.getPageCache().get("reportExportDataRequestList");
                if (StringUtils.isNotEmpty(reportExportDataRequestListStr)) {
                    List<ReportExportDataRequest> reportExportDataRequestList = (List<ReportExportDataRequest>) SerializationUtils.deSerializeFromBase64(reportExportDataRequestListStr);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
                    Map<String, String> returnTipsMap = reportExportDataController.exportReportData(reportExportDataRequestList, this.getView(), closeCallBack);
                    if (returnTipsMap != null) {
                        String success = returnTipsMap.get("success");
                        String failed = returnTipsMap.get("failed");
                        if (StringUtils.isNotBlank(success)) {
                            getView().showSuccessNotification(success);
                        } else if (StringUtils.isNotBlank(failed)) {
                            getView().showTipNotification(failed);
                        }
                    }
                }
            } catch (Exception exception) {
                log.error(exception);
                String exportFileId = this.getPageCache().get("exportfileid");
                if (StringUtils.isNotEmpty(exportFileId)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                    if (dynamicObject != null) {
                        dynamicObject.set("status", "2");
                        SaveServiceHelper.update(dynamicObject);
                    }
                }
                log.error(this.getClass().getName());
                log.error(exception);
                if (exception instanceof KDBizException) {
                    throw new KDBizException(exception.getMessage());
                }
                throw new KDBizException((ThrowableHelper.toString(exception)));
            }

        }
    }

    /**
     * Returns null when the caller passed no mapping from report process id to task process id.
     */
    private Map<Long, Long> getTaskProcessIdMap() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object taskProcessIdMap = formShowParameter.getCustomParam("taskProcessIdMap");
        if (taskProcessIdMap == null) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(taskProcessIdMap.toString());
    }

    /**
     * Unboxes the checkbox value directly, so the field must hold a value.
     */
    private boolean isExportData() {
        return (boolean) this.getModel().getValue("isexportdata");
    }

    /**
     * Returns the scheme id only when the parameter is a Long; any other type counts as no scheme.
     */
    private Long getSchemeId() {
        Object schemeId = getView().getFormShowParameter().getCustomParam("schemeId");
        if (schemeId instanceof Long) {
            return Long.valueOf(schemeId.toString());
        }
        return null;
    }

    private Long getDatasetId() {
        Object dataSetId = getView().getFormShowParameter().getCustomParam("dataSetId");
        if (dataSetId instanceof Long) {
            return Long.valueOf(dataSetId.toString());
        }
        return null;
    }

    /**
     * Filled by createReportExportDataRequestList and read right after by exportReportData; it
     * maps each error message to the labels of the templates that produced it.
     */
    private Map<String, Set<String>> errorInfoMap = null;

    /**
     * Builds one export request per report row. Rows whose page dimension map is not cached are
     * computed now; a row whose computation throws KDBizException is recorded in errorInfoMap and
     * skipped. rowIndex still advances for skipped rows, so getName and removeRelationCache always
     * read the row the request belongs to.
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList() {
        this.errorInfoMap = new HashMap<>(16);
        Map<Long, Long> taskProcessIdMap = getTaskProcessIdMap();
        Object membershowtype = this.getModel().getValue("membershowtype");
        Long modelId = this.getModelId();
        long taskProcessId;
        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);

        Map<Long, Map<String, String>> allPageDimMemberMap = this.getAllPageDimMemberMap();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(REPORTPROCESS_ENTITY);
        int rowIndex = 0;
        ProcessTypeEnum processType = this.getProcessType();
        for (DynamicObject object : entity) {
            long templateId = object.getLong("reportprocess.template.id");
            long reportProcessId = object.getLong("reportprocess.id");
            // With a task mapping the process type stays the one from the "processtype" parameter;
            // otherwise both type and id are resolved per report.
            if (taskProcessIdMap != null) {
                // 根据报表流程ID获取任务流程ID
                taskProcessId = taskProcessIdMap.get(reportProcessId);
            } else {
                //解析预算任务处理
                Pair<ProcessTypeEnum, Long> pair = getProcessId(modelId, reportProcessId);
                processType = pair.getLeft();
                taskProcessId = pair.getRight();
            }
            long entityId = object.getLong("reportprocess.entity.id");
            Map<String, String> pageDimMemberMap = allPageDimMemberMap.get(reportProcessId);
            // 缓存中没有页面维信息时重新计算，失败的报表记录错误后跳过
            if (pageDimMemberMap == null) {
                try {
                    pageDimMemberMap = getDimMemberNumberMap(allPageDimMemberMap, object);
                } catch (KDBizException e) {
                    log.error(e);
                    String number = object.getString("reportprocess.template.number");
                    String name = object.getString("reportprocess.template.name");
                    // Errors are grouped by message, so several templates failing the same way
                    // appear once per template under one message.
                    Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
                    strings.add(name + "【" + number + "】");
                    rowIndex++;
                    continue;
                }
            }

            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(templateId, entityId, this.getOrgViewId(), reportProcessId, taskProcessId, processType, modelId, this.isDivideCell(), this.isIncludePageDim(), pageDimMemberMap, getName(rowIndex, "filename"), getName(rowIndex, "sheetname"), this.getExportTypeEnum(), this.isExportData());
            reportExportDataRequest.setFormId(this.getBizEntityNumber());
            // The report's relation caches are no longer needed once its request is built.
            removeRelationCache(rowIndex);
            // 成员显示方式
            if (membershowtype == null) {
                reportExportDataRequest.setShowDimName(true);
            } else {
                String memberShowTypeStr = membershowtype.toString();
                if (StringUtils.equals(MemberDisplayTypeEnum.NAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimName(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.NUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimNameNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimSimNameNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.SIMPLENAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowSimName(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.LONGNUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimLongNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.LONGNAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimLongName(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimLongNameNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.NUMBERANDNAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimNumberName(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimNumberSimName(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimLongNumberName(true);
                }
            }
            reportExportDataRequest.setUserId(this.getUserId());
            reportExportDataRequests.add(reportExportDataRequest);
            reportExportDataRequest.setFilterMemberList(getFilter());
            reportExportDataRequest.setSysCurVarMember(getSysCurVarMember());
            rowIndex++;
        }
        return reportExportDataRequests;
    }

    /**
     * Returns the member filters deserialized from the "filterInfo" parameter, or null when it is
     * absent or empty.
     */
    private List<Map<String, List<MemberCondition>>> getFilter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String filterInfo = (String) formShowParameter.getCustomParam("filterInfo");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(filterInfo)) {
            return ObjectSerialUtil.deSerializedBytes(filterInfo);
        }
        return null;
    }

    /**
     * Parses the "sysCurVarMemberMap" parameter as a JSON object of dimension number to an array
     * of member conditions; entries whose value is not an array are skipped, and a missing
     * parameter gives an empty map.
     */
    private Map<String, List<MemberCondition>> getSysCurVarMember() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sysCurVarMemberMap = formShowParameter.getCustomParam("sysCurVarMemberMap");
        if (sysCurVarMemberMap == null) {
            return new HashMap<>(16);
        }
        Map<String, List<MemberCondition>> result = new HashMap<>(16);
        JSONObject jsonObject = JSON.parseObject(sysCurVarMemberMap.toString());
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            if (entry.getValue() instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) entry.getValue();
                List<MemberCondition> memberConditions = new ArrayList<>(jsonArray.size());
                for (Object obj : jsonArray) {
                    memberConditions.add(((JSONObject) obj).toJavaObject(MemberCondition.class));
                }
                result.put(entry.getKey(), memberConditions);
            }
        }
        return result;
    }

    /**
     * Null when no export type is passed; any value other than the text of EXPORT_DATA counts as
     * template export.
     */
    private ReportExportTypeEnum getExportTypeEnum() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object exportType = formShowParameter.getCustomParam("exportType");
        if (exportType == null) {
            return null;
        }
        return StringUtils.equals(exportType.toString(), ReportExportTypeEnum.EXPORT_DATA.toString()) ? ReportExportTypeEnum.EXPORT_DATA : ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    /**
     * A "processId" parameter takes priority; only when it is empty is the report's own process
     * type and id looked up. If that lookup returns null, the type from "processtype" is kept with
     * the empty id.
     */
    private Pair<ProcessTypeEnum, Long> getProcessId(Long modelId, Long reportProcessId) {
        // 解析预算执行过程
        Long processId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("processId"));
        ProcessTypeEnum processType = this.getProcessType();
        if (IDUtils.isEmptyLong(processId)) {
            Pair<ProcessTypeEnum, Long> pair = ReportProcessQuoteService.getInstance().getReportProcessTypeAndProcessId(reportProcessId, modelId);
            if (pair != null) {
                processType = pair.getLeft();
                processId = pair.getRight();
            }
        }
        return Pair.of(processType, processId);
    }

    private ProcessTypeEnum getProcessType() {
        return (ProcessTypeEnum) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("processtype"));
    }

    private long getOrgViewId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgViewId"));
    }

    /**
     * Builds one row's file or sheet name. Report number and name come from the grid row,
     * organization number and name from the report process, the fixed value from the format, and
     * any other field number is read from the form's data entity. For example, fields report.name
     * and entity.name with the underscore joiner give report name, the joiner's sign, then
     * organization name.
     */
    private String getName(int rowIndex, String nameSource) {
        Map<String, Object> nameFormat = this.getFileNameFormat(nameSource);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
        String joiner = (String) nameFormat.get("joiner");
        String fixValue = (String) nameFormat.get("fixvalue");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject reportProcess = (DynamicObject) this.getModel().getValue("reportprocess", rowIndex);
        String reportNumber = (String)this.getModel().getValue("reportnumber", rowIndex);
        String reportName = (String)this.getModel().getValue("reportname", rowIndex);
        String orgNumber = reportProcess.getString("entity.number");
        String orgName = reportProcess.getString("entity.name");
        List<String> names = new ArrayList<>(10);

        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            String filedNumber = filedMember.getFiledNumber();
            String filedName;
            if ("fixvalue".equals(filedNumber)) {
                filedName = fixValue;
            } else if ("report.number".equals(filedNumber)) {
                filedName = reportNumber;
            } else if ("report.name".equals(filedNumber)) {
                filedName = reportName;
            } else if ("entity.number".equals(filedNumber)) {
                filedName = orgNumber;
            } else if ("entity.name".equals(filedNumber)) {
                filedName = orgName;
            } else {
                filedName = dataEntity.getString(filedNumber);
            }
            names.add(filedName);
        }
        // A file name with no fields falls back to the default text for the export type; an empty
        // sheet name format joins to an empty string.
        if ("filename".equals(nameSource) && names.size() == 0) {
            ReportExportTypeEnum exportTypeEnum = this.getExportTypeEnum();
            if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
                return ResManager.loadKDString("模板导出", "BgmReportExportDataPlugin_3", "epm-eb-formplugin");
            } else {
                return ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11", "epm-eb-formplugin");
            }
        }
        return StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner));
    }

    private ITemplateModel getTemplateModel(Long templateId) {
        return getExportHelper().getTemplateModel(templateId);
    }

}
