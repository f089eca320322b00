/*
 * Backs an edit form that ties an uploaded Excel mapping file, with at most one XML file beside
 * it, to a model and business model, and keeps organization, period, sheet-to-template and
 * check-formula mappings in entry grids. On binding, the stored rows of a saved scheme are loaded
 * into those entries and the change flag is reset. Afterwards the page cache carries state between
 * events: the workbook's sheet-to-header map, the last tab key, the loaded sheet count, the Excel
 * MD5, and whether the embedded cell-mapping page must be reopened. Save and submit first check
 * attachments, status and number, then compare the Excel MD5 with the stored one; on a mismatch
 * they ask the user and rerun the operation with a clearData flag. Tab switches to or from the
 * cell-mapping tab are blocked while either side holds unsaved changes. An edit mutex on the
 * scheme id is taken after data loads and released before the form closes.
 */
package kd.epm.eb.formplugin.regularreport;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.regularreport.dao.EbRegRptIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.regularreport.enums.RpaIniFileEnum;
import kd.epm.eb.common.regularreport.enums.StatusEnum;
import kd.epm.eb.common.regularreport.enums.TabKeyEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.regularreport.cellmapping.RegularCellMappingTreePlugin;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The plugin registers itself as the F7, tab and upload listener in registerListener, so the
 * callbacks below run for the controls bound there.
 */
public class RegReportSchemePlugin extends AbstractBasePlugin implements BeforeF7SelectListener, TabSelectListener, UploadListener {

    /**
     * Page cache key under which showCellMapping stores the page id of the embedded cell-mapping
     * form; getCellMappingDataChange reads it to find that view again.
     */
    private static final String SUB_PAGE_ID = "subpageid";

    /**
     * Key and value shared with the cell-mapping plugin: that page's own cache holds HASMODIFY set
     * to TRUE_STR while it has unsaved edits.
     */
    private static final String HASMODIFY = RegularCellMappingTreePlugin.HASMODIFY;

    private static final String TRUE_STR = RegularCellMappingTreePlugin.TRUE_STR;

    /**
     * Page cache key set the first time tryLock runs on this page, so the mutex request is made at
     * most once per page.
     */
    private static final String LOCKED = "locked";

    /**
     * Used by getExcelMd5 to log hashing failures.
     */
    private static final Log logger = LogFactory.getLog(RegReportSchemePlugin.class);

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Toolbar item clicks, including the parse item, go to itemClick; clicks on the three name
        // labels go to click.
        this.addItemClickListeners("advcontoolbarap11", "advcontoolbarap1", "parse");
        this.addClickListeners("filenameclick", "reportnameclick", "iniclick");
        // The same plugin handles the F7 of all six base data fields below; beforeF7Select
        // branches on the field name.
        BasedataEdit bizmodelEdit = (BasedataEdit) this.getView().getControl("bizmodel");
        bizmodelEdit.addBeforeF7SelectListener(this);
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("entitymember");
        fieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit checkEdit = (BasedataEdit) this.getView().getControl("check");
        checkEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodEdit = (BasedataEdit) this.getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
        BasedataEdit template = (BasedataEdit) this.getView().getControl("template");
        template.addBeforeF7SelectListener(this);
        BasedataEdit checktemplate = (BasedataEdit) this.getView().getControl("checktemplate");
        checktemplate.addBeforeF7SelectListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt){
        // The names of the files being uploaded are merged with the names already in the panel, so
        // the duplicate check sees the panel as it would be after the upload. A single name can't
        // break the rule, so checkAttach only runs for two or more names; for example, an existing
        // book.xls plus a new data.xlsx gives two Excel files and cancels the upload with a
        // message.
        List<String> fileNames = Arrays.stream(evt.getUrls())
                .map(attach -> ((Map)attach).get("name").toString())
                .collect(Collectors.toList());
        List<Map<String, Object>> data = ((AttachmentPanel) evt.getSource()).getAttachmentData();
        fileNames.addAll(data.stream().map(attach -> attach.get("name").toString()).collect(Collectors.toList()));
        if (fileNames.size() > 1 && !checkAttach(fileNames)) {
            evt.setCancel(true);
            String msg = ResManager.loadKDString("附件存在多个相同类型的映射文件，请检查。", "BGMD-W-761142", "epm-eb-formplugin");
            evt.setCancelMsg(msg);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt){
        // Marks that an Excel file arrived during this page session; showConfirm compares MD5
        // values only while this flag is set, and afterDoOperation removes it after a successful
        // save.
        Arrays.stream(evt.getUrls())
                .forEach(attach -> {
                    String fileName = ((Map)attach).get("name").toString();
                    if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                        this.getPageCache().put("isExcelUpload", "true");
                    }
                });
    }


    @Override
    public void afterRemove(UploadEvent evt){
        // With the Excel file removed there is no workbook to map cells against, so the
        // cell-mapping tab is disabled; afterDoOperation enables it again after a successful save.
        Arrays.stream(evt.getUrls())
                .forEach(attach -> {
                    String fileName = ((Map)attach).get("name").toString();
                    if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                        this.getView().setEnable(false, TabKeyEnum.CELLMAPPING.getValue());
                    }
                });
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The previous tab comes from the page cache and defaults to the base settings tab on the
        // first switch.
        String lastTabKey = this.getPageCache().get("currenttabkey");
        if (StringUtils.isEmpty(lastTabKey)) {
            lastTabKey = TabKeyEnum.BASESET.getValue();
        }
        String currentTab = tabSelectEvent.getTabKey();
        // The cache is updated before any check. After a blocked switch, the reverted selection
        // therefore writes the previous tab back as the current one.
        this.getPageCache().put("currenttabkey", currentTab);
        // A "false" flag is left by the block below. If re-activating the previous tab raises this
        // event again, that event is consumed once and the flag reset, so the guard does not react
        // to its own revert.
        if ("false".equals(this.getPageCache().get("tabSelected"))) {
            this.getPageCache().put("tabSelected", "true");
            return;
        }
        if (!currentTab.equals(lastTabKey)) {
            boolean dataChanged = this.getRptMappingDataChange();
            boolean currentIsCellMapping = TabKeyEnum.CELLMAPPING.getValue().equals(currentTab);
            boolean cellDataChanged = this.getCellMappingDataChange();
            boolean lastIsCellMapping = TabKeyEnum.CELLMAPPING.getValue().equals(lastTabKey);
            // Entering the cell-mapping tab is blocked while the sheet mapping has unsaved edits,
            // and leaving it is blocked while the embedded page has unsaved edits. Example: on the
            // cell-mapping tab with edits, choosing base settings shows the tip and re-activates
            // the cell-mapping tab.
            if ((dataChanged && currentIsCellMapping) || (cellDataChanged && lastIsCellMapping)) {
                String msg = ResManager.loadKDString("检测到您有更改内容，请先保存再切换页签。", "BGMD-W-414860", "epm-eb-formplugin");
                this.getView().showTipNotification(msg);
                this.getPageCache().put("tabSelected", "false");
                Tab tab = this.getControl("tabap");
                tab.activeTab(lastTabKey);
                return;
            }
        }
        // showCellMapping disables save, submit and unsubmit while the cell-mapping tab is shown,
        // so leaving that tab enables them again.
        if (TabKeyEnum.CELLMAPPING.getValue().equals(lastTabKey) && !currentTab.equals(lastTabKey)) {
            this.getView().setEnable(true, "savescheme", "submit", "unsubmit");
        }
        // The embedded page is handled only on arrival at the tab, not when the same tab is
        // selected again.
        if (TabKeyEnum.CELLMAPPING.getValue().equals(currentTab) && !currentTab.equals(lastTabKey)) {
            this.showCellMapping();
        }
    }

    /**
     * Reports whether the sheet mapping entry holds unsaved edits. The model-wide change flag is
     * checked first. A row count that differs from the count cached by loadReportMapping means
     * rows were added or deleted; that count is 0 when nothing was cached, as for a new scheme.
     * Otherwise any row with dirty properties counts as a change. Edits outside the sheet entry
     * set the model flag but still give false here.
     */
    private boolean getRptMappingDataChange(){
        if (!this.getModel().getDataChanged()) {
            return false;
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("sheetentry");
        String sizeStr = this.getPageCache().get("sheetEntrySize");
        int size = sizeStr == null ? 0 : Integer.parseInt(sizeStr);
        if (entryentity.size() != size) {
            return true;
        }
        for (DynamicObject dynamicObject : entryentity) {
            List<IDataEntityProperty> properties = dynamicObject.getDataEntityState().GetDirtyProperties();
            if (properties != null && !properties.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeBindData(EventObject e){
        // Order matters: setModel fills the model field first because getModelId, used by
        // loadFormulaMapping, reads it.
        super.beforeBindData(e);
        this.setModel();
        this.setIniLabel();
        // getNameFormat writes a default name format into the model when none is stored, so both
        // labels always have a format to show.
        this.setNameLabel("filenameclick",this.getNameFormat("cachefilename"));
        this.setNameLabel("reportnameclick",this.getNameFormat("cachesheetname"));
        this.showEntityMember();
        this.loadReportMapping();
        this.loadFormulaMapping();
        // Filling the entries above marks the model as changed. Resetting the flag keeps loaded
        // data from counting as user edits in getRptMappingDataChange and checkEnable.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding, when the scheme id is in the model, to decide whether the
        // cell-mapping tab is enabled and the unsubmit button is shown.
        this.setEnable();
        this.setVisible();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        switch (key){
            // Reads the sheet names and first-row header text of the stored Excel attachment and
            // appends a row for each sheet not yet in the entry; existing rows stay as they are.
            // New rows start with mapping type "0". They follow the HashMap iteration order of the
            // sheet names, not the workbook order.
            case "parse":
                Tuple<String, String> url = getExcelUrl();
                if (url == null) {
                    return;
                }
                Map<String, String> sheet2name = analysisTemplate(url);
                DynamicObjectCollection entries = this.getModel().getEntryEntity("sheetentry");
                Set<String> hasSheetNames = new HashSet<>(8);
                if (entries != null) {
                    for (DynamicObject entry : entries) {
                        String hasSheetName = entry.getString("sheetname");
                        hasSheetNames.add(hasSheetName);
                    }
                }
                Map<String, String> addSheet2name = new HashMap<>(8);
                for (Map.Entry<String, String> entry : sheet2name.entrySet()) {
                    if (!hasSheetNames.contains(entry.getKey())) {
                        addSheet2name.put(entry.getKey(), entry.getValue());
                    }
                }

                // batchCreateNewEntryRow returns the indexes of the new rows, and rows[rowIndex]
                // pairs each new row with one map entry in iteration order.
                if (addSheet2name.size() > 0) {
                    int[] rows = this.getModel().batchCreateNewEntryRow("sheetentry", addSheet2name.size());
                    int rowIndex = 0;
                    for (Map.Entry<String, String> entry : addSheet2name.entrySet()) {
                        model.setValue("sheetname", entry.getKey(), rows[rowIndex]);
                        model.setValue("jqsheetname", entry.getValue(), rows[rowIndex]);
                        model.setValue("sheetmappingtype", "0", rows[rowIndex]);
                        rowIndex++;
                    }
                }

                this.getView().updateView("sheetentry");
                break;
            // Matches each row's header text against fixed-type templates of the current model by
            // name. For rows that have no template yet, it fills in the template and its float
            // info.
            case "mapping":
                DynamicObject bizModel = checkBizModel();
                if(bizModel == null){
                    return;
                }
                int sheetRows = model.getEntryRowCount("sheetentry");
                // With no rows, the workbook is parsed first, with the same steps as the parse
                // item, so there are rows to match; processing then continues with those rows.
                if(sheetRows == 0){
                    this.pass();
                }
                DynamicObjectCollection dynamicObjects = model.getEntryEntity("sheetentry");
                // 获取excel文件中的tempName字段
                List<String> tempList = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("jqsheetname"))
                        .filter(tempName -> !StringUtils.isBlank(tempName))
                        .collect(Collectors.toList());
                // Nothing can be matched when no row has header text.
                if(tempList.isEmpty()){
                    return;
                }
                // 批量通过 tempName 查询定位模板
                Map<String, Long> templateName2Id = new HashMap<>(8);
                // Only fixed-type templates of this model whose name is among the collected header
                // texts are loaded.
                QFilter qFilter = new QFilter("model", QCP.equals, (Long) model.getValue("model_id"));
                qFilter.and("name", QCP.in, tempList);
                qFilter.and("templatetype", QCP.equals, BgTemplateTypeEnum.EBFIX.getNumber());
                Map<Object, DynamicObject> templatEntities = BusinessDataServiceHelper.loadFromCache(
                        "eb_templateentity",
                        "name",
                        new QFilter[]{ qFilter }
                );
                // 将 tempName 与定位模板的 Id 对应
                for (Map.Entry<Object, DynamicObject> entry : templatEntities.entrySet()) {
                    // If two templates share a name, the one met later in the map overwrites the
                    // earlier id.
                    DynamicObject templateDyn = entry.getValue();
                    templateName2Id.put(templateDyn.getString("name"), templateDyn.getLong("id"));
                }
                // 获取定位模板所含的浮动单元格及其范围
                Map<Long, List<String>> floatMappingMap = getFloatMappingMap(Sets.newHashSet(templateName2Id.values()));
                // 将定位单元格、范围填充
                int rowCount = model.getEntryRowCount("sheetentry");
                // Rows that already have a template are kept. For the rest, a header with no
                // matching template gives a null id, which setFloatRangeInList treats as having no
                // float info, so both float fields are cleared.
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject template = (DynamicObject) model.getValue("template", i);
                    if(template == null) {
                        String jqsheetname = (String) model.getValue("jqsheetname", i);
                        if(!StringUtil.isBlank(jqsheetname)){
                            Long templateId = templateName2Id.get(jqsheetname);
                            model.setValue("template", templateId, i);
                            setFloatRangeInList(floatMappingMap, templateId, model, i);
                            // Rows filled here get mapping type "1"; rows set by parsing, by a
                            // manual template choice or by edits get "0".
                            model.setValue("sheetmappingtype", String.valueOf("1"), i);
                        }
                    }
                }
                this.getView().updateView("sheetentry");
                break;
            default:
        }
    }

    /**
     * Writes a template's float info into the row: element 0, the joined float ranges, goes to
     * floatmapping, and element 1, the joined F_ labels, goes to jqrange. A list that is missing
     * or not exactly two long clears both fields, so a template without floats or a null template
     * id leaves them empty.
     */
    private static void setFloatRangeInList(Map<Long, List<String>> floatMappingMap, Long templateId, IDataModel model, int i) {
        List<String> floatList = floatMappingMap.get(templateId);
        if( CollectionUtils.isNotEmpty(floatList) && floatList.size() == 2){
            model.setValue("floatmapping", floatList.get(0), i);
            model.setValue("jqrange", floatList.get(1), i);
        }else{
            model.setValue("floatmapping", "", i);
            model.setValue("jqrange", "", i);
        }
    }

    /**
     * Same steps as the parse item of itemClick: adds a row for each workbook sheet not already
     * listed, with its header text and mapping type "0". The mapping item calls it when the sheet
     * entry is empty.
     */
    private void pass(){
        IDataModel model = this.getModel();
        Tuple<String, String> url = getExcelUrl();
        if (url == null) {
            return;
        }
        Map<String, String> sheet2name = analysisTemplate(url);
        DynamicObjectCollection entries = this.getModel().getEntryEntity("sheetentry");
        Set<String> hasSheetNames = new HashSet<>(8);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                String hasSheetName = entry.getString("sheetname");
                hasSheetNames.add(hasSheetName);
            }
        }
        Map<String, String> addSheet2name = new HashMap<>(8);
        for (Map.Entry<String, String> entry : sheet2name.entrySet()) {
            if (!hasSheetNames.contains(entry.getKey())) {
                addSheet2name.put(entry.getKey(), entry.getValue());
            }
        }

        if (addSheet2name.size() > 0) {
            int[] rows = this.getModel().batchCreateNewEntryRow("sheetentry", addSheet2name.size());
            int rowIndex = 0;
            for (Map.Entry<String, String> entry : addSheet2name.entrySet()) {
                model.setValue("sheetname", entry.getKey(), rows[rowIndex]);
                model.setValue("jqsheetname", entry.getValue(), rows[rowIndex]);
                model.setValue("sheetmappingtype", "0", rows[rowIndex]);
                rowIndex++;
            }
        }

        this.getView().updateView("sheetentry");
    }

    /**
     * Loads the fixed-type templates among the given ids and returns their float ranges and
     * labels, keyed by template id. An empty id set, or no matching templates, gives an empty
     * immutable map.
     */
    public Map<Long, List<String>> getFloatMappingMap(Set<Long> templateIds){
        if ( CollectionUtils.isEmpty(templateIds) ) {
            return Collections.emptyMap();
        }
        QFilter qFilter = new QFilter("id", QCP.in, templateIds);
        qFilter.and( new QFilter("templatetype", QCP.equals, BgTemplateTypeEnum.EBFIX.getNumber()) );
        DynamicObjectCollection templates = TemplateUtils.queryTemplateDataByFilters(qFilter.toArray());
        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyMap();
        }
        return getTemplateFloatInfoMap(templates);

    }

    /**
     * Builds the float info from each template's stored JSON. Templates with blank data or data
     * that does not parse are skipped, and so are templates whose base info is present but that
     * have no float area; when base info is absent, the float check is not made. Each kept
     * template maps to a two-element list: all float ranges joined by ";" and the matching labels
     * F_1, F_2 and so on joined the same way. For example, two float infos whose ranges are r1 and
     * r2 give "r1;r2" and "F_1;F_2".
     */
    private Map<Long, List<String>> getTemplateFloatInfoMap( DynamicObjectCollection templates ) {
        LinkedHashMap<Long, List<String>> map = new LinkedHashMap<>(templates.size());
        for (DynamicObject template : templates) {
            if ( StringUtils.isBlank(template.getString("data")) ) {
                continue;
            }
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
            if (templateModel == null){
                continue;
            }
            if ( templateModel.getTemplateBaseInfo() != null ) {
                if ( !TemplateModelHelper.hasFloat(templateModel) ) {
                    continue;
                }
            }
            LinkedList<String> stringLinkedList = new LinkedList<>();
            LinkedList<String> stringRangeList = new LinkedList<>();
            // The label counter restarts at 1 for each template and runs across all its areas, so
            // labels are unique within one template only.
            int i = 1;
            for ( IMultiAreaSetting areaSetting : templateModel.getAreaRanges() ) {
                for ( MultiAreaSetting.FloatInfo floatInfo : areaSetting.getFloatInfos() ) {

                    String floatRange = FixTemplateProcessHelper.getFloatRange(areaSetting, floatInfo);
                    stringLinkedList.add(floatRange);
                    stringRangeList.add("F_"+i++);
                }
            }
            List<String> res = new ArrayList<>(2);
            res.add(String.join(";", stringLinkedList));
            res.add(String.join(";", stringRangeList));
            map.put(template.getLong("id"), res);
        }
        return map;

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "filenameclick":
            case "reportnameclick":
                this.openFileNameRulePage(key);
                break;
            case "iniclick":
                this.openIniRule();
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("sheetname".equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            // Clearing the sheet name also clears its header text and resets the mapping type.
            if(null == newValue || newValue.toString().isEmpty()){
                this.getModel().setValue("jqsheetname", "", rowIndex);
                this.getModel().setValue("sheetmappingtype", String.valueOf("0"), rowIndex);
                return;
            }

            // Header text is looked up in the sheet-to-header map that analysisTemplate caches as
            // JSON, and a name not found in the workbook gets an empty header. When the map was
            // never cached, the row is left unchanged.
            if(StringUtils.isNotEmpty(this.getPageCache().get("excelSheet"))){
                String excelSheet = this.getPageCache().get("excelSheet");
                Map<String, String> sheetToName = SerializationUtils.fromJsonString(excelSheet, Map.class);
                this.getModel().setValue("jqsheetname", sheetToName.get(newValue.toString()) != null ? sheetToName.get(newValue.toString())  : "", rowIndex);
                this.getModel().setValue("sheetmappingtype", String.valueOf("0"), rowIndex);
            }
        }

        // A new business model makes every mapping invalid. When any mapping entry has rows, the
        // old id is cached and the user is asked to confirm; confirmCallBack then either restores
        // the old value or clears the entries.
        if ("bizmodel".equals(e.getProperty().getName())) {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            // A null old value is the first assignment during loading, which needs no
            // confirmation.
            if (oldValue == null) {
                //初始化
                return;
            }
            // Choosing the same business model again does nothing.
            if (newValue != null && (oldValue.getPkValue()).equals(newValue.getPkValue())) {
                return;
            }

            if (bizModelHasData()) {
                this.getPageCache().put("bizmodel", oldValue.getPkValue().toString());
                this.showBizModelConfirm();
            }
        }
        // A new template makes the row's float info, DBF file and mapping type invalid, so they
        // are reset. Loading code that sets these fields therefore writes them after the template.
        if ("template".equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("floatmapping", "", rowIndex);
            this.getModel().setValue("jqrange", "", rowIndex);
            this.getModel().setValue("jqdbffile", "", rowIndex);
            this.getModel().setValue("sheetmappingtype", String.valueOf("0"), rowIndex);
        }
    }

    /**
     * The callback id "bizmodel" routes the answer to the bizmodel branch of confirmCallBack.
     */
    private void showBizModelConfirm(){
        String msg = ResManager.loadKDString("检测到您在更改业务模型，是否更改？若确定更改，将丢失映射信息。", "BGMD-C-011568", "epm-eb-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("bizmodel", this));
    }

    /**
     * True as soon as any of the four mapping entries (organization, sheet, period, check formula)
     * has a row; clearBizModelData empties the same four entries.
     */
    private boolean bizModelHasData(){
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("orgmappingentity");
        if (!entryentity.isEmpty()) {
            return true;
        }
        DynamicObjectCollection sheetentry = this.getModel().getEntryEntity("sheetentry");
        if(!sheetentry.isEmpty()){
            return true;
        }
        DynamicObjectCollection periodmapping = this.getModel().getEntryEntity("periodentity");
        if (!periodmapping.isEmpty()) {
            return true;
        }
        DynamicObjectCollection formula = this.getModel().getEntryEntity("checkentity");
        if (!formula.isEmpty()) {
            return true;
        }
        return false;
    }

    private void clearBizModelData(){
        this.getModel().deleteEntryData("orgmappingentity");
        this.getModel().deleteEntryData("sheetentry");
        this.getModel().deleteEntryData("periodentity");
        this.getModel().deleteEntryData("checkentity");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if ("sheetentry".equals(e.getEntryProp().getName())) {
            if (StringUtils.isEmpty(this.getPageCache().get("excelSheet"))){
                Tuple<String, String> url = getExcelUrl();
                if (url == null) {
                    return;
                }
                this.analysisTemplate(url);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // The user agreed to save even though the Excel file changed. The new MD5 cached by
        // showConfirm is stored, and the operation is run again with clearData set, which makes
        // beforeDoOperation skip its checks and its confirmation. realDoOperation gets true, so
        // the cell-mapping page is reopened on the next visit.
        if (("savescheme".equals(callBackId) || "submit".equals(callBackId)) && MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
            this.getModel().setValue("excelmd5", this.getPageCache().get("excelmd5"));
            OperateOption op = OperateOption.create();
            op.setVariableValue("clearData", "true");
            this.realDoOperation(true, callBackId, op);
            this.getView().invokeOperation(callBackId, op);
        }
        // Cancel puts the previous business model back, setting it inside beginInit/endInit as
        // loading code does and then refreshing the field. Any other answer clears the four
        // mapping entries.
        if ("bizmodel"
                .equals(callBackId)) {
            if (MessageBoxResult.Cancel.name().equals(evt.getResultValue())) {
                String biz = this.getPageCache().get("bizmodel");
                this.getModel().beginInit();
                this.getModel().setValue("bizmodel", Long.parseLong(biz));
                this.getModel().endInit();
                this.getView().updateView("bizmodel");
            } else {
                this.clearBizModelData();
            }
        }
        // Yes to the close prompt raised by new_close discards the cell-mapping edits and closes
        // the form.
        if ("btn_close".equals(callBackId) && MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
            this.getView().close();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The ini rule page returns the selected rule codes. They are stored as JSON, and the
        // label shows their names joined by "&" unless that text is empty.
        if ("iniclick".equals(actionId)){
            List<String> returnData = (List<String>) closedCallBackEvent.getReturnData();
            if (returnData != null){
                this.getModel().setValue("cacheini", SerializationUtils.toJsonString(returnData));
                String ruleNumbers = returnData.stream().map(RpaIniFileEnum::getNameByCode).collect(Collectors.joining("&"));
                if (!StringUtils.isEmpty(ruleNumbers)) {
                    Label iniclickLabel = (Label) this.getView().getControl("iniclick");
                    iniclickLabel.setText(ruleNumbers);
                }
            }
        } else if("filenameclick".equals(actionId) || "reportnameclick".equals(actionId)){
            // The rule page returns a Base64 serialized map. It is deserialized to update the
            // label and serialized again to store it under cachefilename or cachesheetname.
            String returnData = (String)closedCallBackEvent.getReturnData();
            if (returnData != null){
                Map<String,Object> nameFormatInfo = (Map<String,Object>)SerializationUtils.deSerializeFromBase64(returnData);
                String s = SerializationUtils.serializeToBase64(nameFormatInfo);
                String key = "filenameclick".equals(actionId)?"cachefilename":"cachesheetname";
                this.getModel().setValue(key,s);
                this.setNameLabel(actionId,nameFormatInfo);
            }
        } else if(actionId.startsWith("template")){
            // The action id is "template" followed by the row index fixed in beforeF7Select, so
            // substring(8) drops the eight letters of "template"; for example, "template3" gives
            // row 3. The template is set before the float info and mapping type because
            // propertyChanged clears those fields when the template changes.
            String index = actionId.substring(8);
            if(Objects.nonNull(closedCallBackEvent.getReturnData())){
                Long templateId = Long.valueOf(((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0).getPrimaryKeyValue().toString());
                Map<Long, List<String>> floatMappingMap = this.getFloatMappingMap(Sets.newHashSet(templateId));
                this.getModel().setValue("template", templateId, Integer.parseInt(index));
                setFloatRangeInList(floatMappingMap, templateId, this.getModel(), Integer.parseInt(index));
                this.getModel().setValue("sheetmappingtype", String.valueOf("0"), Integer.parseInt(index));
            }
        } else if ("entityCloseCallback".equals(actionId)) {
            // Only a single selected member is applied, to the row index cached by beforeF7Select,
            // and the member's view id is set along with it.
            if (closedCallBackEvent.getReturnData() != null
                    && closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection members = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (members.size() == 1) {
                    for (ListSelectedRow member : members) {
                        Long viewId = IDUtils.toLong(member.getDataMap().get("viewid"));
                        String index = this.getPageCache().get("entitymember");
                        this.getModel().setValue("view", viewId, Integer.parseInt(index));
                        this.getModel().setValue("entitymember", member.getPrimaryKeyValue(), Integer.parseInt(index));
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7Event){
        // The field name selects which filter or custom F7 applies; the business model and check
        // F7s only get a filter on the current model.
        String fieldKey = f7Event.getProperty().getName();
        List<QFilter> qFilters = f7Event.getCustomQFilters();
        if("bizmodel".equals(fieldKey)){
            qFilters.add(new QFilter("model", QCP.equals, getModelId()));
        }
        if("check".equals(fieldKey)){
            qFilters.add(new QFilter("model", QCP.equals, getModelId()));
        }
        // The check template F7 is limited to templates already chosen in the sheet entry. With
        // none chosen, a filter on id 0 is added instead of leaving the list open.
        if ("checktemplate".equals(fieldKey)) {
            DynamicObjectCollection entries = this.getModel().getEntryEntity("sheetentry");
            Set<Long> id = new HashSet<>(8);
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    DynamicObject template = entry.getDynamicObject("template");
                    if(template != null){
                        id.add(template.getLong("id"));
                    }
                }
            }
            if(id.isEmpty()){
                qFilters.add(new QFilter("id", QCP.equals, 0L));
            }else {
                qFilters.add(new QFilter("id", QCP.in, id));
            }
        }
        // The entity member F7 is replaced by the member F7 of the entity dimension. Members
        // already used in other rows are excluded, while the current row's own member stays
        // selectable.
        if ("entitymember".equals(fieldKey)) {
            DynamicObject bizModel = (DynamicObject)this.getModel().getValue("bizmodel");
            if (null == bizModel) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "RpaSchemeEditPlugin_3", "epm-eb-formplugin"));
                f7Event.setCancel(true);
                return;
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("orgmappingentity");
            Set<Long> entityIds = entryentity.stream().filter(v -> v.getDynamicObject("entitymember") != null).map(v -> v.getDynamicObject("entitymember").getLong("id")).collect(Collectors.toSet());
            int row = f7Event.getRow();
            DynamicObject object = entryentity.get(row).getDynamicObject("entitymember");
            if (object != null) {
                entityIds.remove(object.getLong("id"));
            }
            QFilter qf = new QFilter("model", QCP.equals, this.getModelId());
            if (!entityIds.isEmpty()) {
                qf.and(new QFilter("memberid", QCP.not_in, entityIds));
            }
            MemberF7Parameter f7Param = NewF7Utils.singleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
            f7Param.setCanSelectRoot(false);
            f7Param.addCustomFilter(qf);
            f7Param.setBusModelId(getBizModelId(this.getModel()));
            // When the row has no view, the default entity view of the business model is used and
            // written back to the row, so later openings reuse it.
            DynamicObject view = (DynamicObject)this.getModel().getValue("view", row);
            if (view != null) {
                f7Param.setViewId(view.getLong("id"));
            } else{
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
                Long defaultViewID = modelCache.getViewByBusModelAndDimNumber(getBizModelId(this.getModel()), SysDimensionEnum.Entity.getNumber());
                f7Param.setViewId(defaultViewID);
                this.getModel().setValue("view", defaultViewID, row);
            }
            f7Param.setEnableView(true);
            // The row index is kept in the page cache because the "entityCloseCallback" branch of
            // closedCallBack reads it from there.
            this.getPageCache().put("entitymember", String.valueOf(row));
            NewF7Utils.openF7(f7Event, f7Param, new CloseCallBack(this, "entityCloseCallback"));
        }
        // The period F7 is a multi-select member F7 of the budget period dimension, filtered to
        // this model and excluding periods already in the period entry.
        if("period".equals(fieldKey)){
            QFilter filter = new QFilter("model", QCP.equals, getModelId());
            filterExist(filter);
            long bizModelId = getBizModelId(this.getModel());
            long modelId = this.getModelId();
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setEnableView(true);
            f7Param.setMultiSelect(true);
            f7Param.setCustomFilters(filter.toSerializedString());
            NewF7Utils.openF7(f7Event, f7Param);
        }
        // Choosing a template requires a business model. The list is limited to fixed templates of
        // that business model's datasets and excludes templates used by any sheet row. The first
        // selected grid row is encoded in the close callback id so closedCallBack knows which row
        // to fill.
        if("template".equals(fieldKey)){
            DynamicObject bizModel = checkBizModel();
            if(bizModel == null){
                f7Event.setCancel(true);
                return;
            }
            List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModel.getLong("id"));
            qFilters.add(new QFilter("dataset", QCP.in,dataSetIds));
            qFilters.add(new QFilter("templatetype", QCP.equals, BgTemplateTypeEnum.EBFIX.getNumber()));
            f7Event.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
            DynamicObjectCollection reportEntry = this.getModel().getEntryEntity("sheetentry");
            List<Long> listRowIds = reportEntry.stream().map(e -> e.getLong("template.id")).collect(Collectors.toList());
            List<Long> noPermIds = new ArrayList<>(8);
            noPermIds.addAll(listRowIds);
            if (!CollectionUtils.isEmpty(noPermIds)){
                qFilters.add(new QFilter("id", QCP.not_in, noPermIds));
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl("sheetentry");
            int[] selectRows = entryGrid.getSelectRows();
            f7Event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "template" + selectRows[0]));
        }
    }

    /**
     * Returns the business model, or null after showing a tip when none is selected.
     */
    private DynamicObject checkBizModel(){
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
        if(null == bizModel) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "RpaSchemeEditPlugin_3", "epm-eb-formplugin"));
            return null;
        }
        return bizModel;
    }
    /**
     * Adds a not-in condition on the periods already listed in the period entry grid; with no rows
     * the set is empty.
     */
    private void filterExist(QFilter qFilters){
        DynamicObject[] rows = ((EntryGrid) this.getView().getControl("periodentity")).getEntryData().getDataEntitys();
        Set<Long> existsIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject row : rows) {
            existsIds.add(row.getLong("period.id"));
        }
        qFilters.and(new QFilter("id", QCP.not_in, existsIds));
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        switch(source.getOperateKey()) {
            case "savescheme":
            case "submit":
                OperateOption option = source.getOption();
                // A rerun started by confirmCallBack carries clearData=true. Its checks, its
                // confirmation and realDoOperation have already run, so it goes ahead directly.
                String clear = option.getVariableValue("clearData", null);
                if ("true".equals(clear)) {
                    return;
                }
                // Checks run in order: attachments, submitted status, then number. The first
                // failure shows its tip and cancels the operation.
                if (!this.checkSaveScheme()) {
                    args.setCancel(true);
                    return;
                }
                // When the Excel file changed, the operation is cancelled while the user confirms;
                // confirmCallBack runs it again.
                if ( this.showConfirm(source.getOperateKey()) ) {
                    args.setCancel(true);
                    return;
                }
                this.realDoOperation(false, source.getOperateKey(), option);
                break;
            // Unsubmit puts the scheme back into draft status before the operation runs.
            case "unsubmit":
                this.getModel().setValue("status", StatusEnum.DRAFT.getValue());
                break;
            // Closing prompts only when the cell-mapping tab is current and the embedded page
            // reports changes. If that check throws, the form is closed anyway.
            case "new_close":
                try {
                    boolean cellDataChanged = this.getCellMappingDataChange();
                    Tab tab = this.getControl("tabap");
                    String currentTab = tab.getCurrentTab();
                    if (TabKeyEnum.CELLMAPPING.getValue().equals(currentTab) && cellDataChanged) {
                        this.getView().showConfirm(ResManager.loadKDString("检测到您有更改的内容，确定不保存直接退出？若不保存，将丢失这些更改。","RegularCellMappingTreePlugin_7", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close", this));
                    } else {
                        this.getView().close();
                    }
                } catch (Exception ex) {
                    this.getView().close();
                }
        }
    }

    /**
     * Returns true when a confirmation was shown and the operation must wait. The check applies
     * only after an Excel upload in this page session. A new scheme (id null or 0) stores the MD5
     * and goes ahead. An existing scheme whose stored MD5 is missing or different caches the new
     * MD5 and asks whether to save and clear the mappings. An equal MD5 is stored again and the
     * operation goes ahead.
     */
    private boolean showConfirm(String operateKey){
        String isExcelUpload = this.getPageCache().get("isExcelUpload");
        if ("true".equals(isExcelUpload)) {
            String excelMd5 = getExcelMd5();
            Long schemeid = (Long) this.getModel().getValue("id");
            if(schemeid == null || schemeid == 0L){
                this.getModel().setValue("excelmd5", excelMd5);
                return false;
            }
            String value = (String) this.getModel().getValue("excelmd5");
            if(value == null || ! value.equals(excelMd5)){
                this.getPageCache().put("excelmd5", excelMd5);
                String msg = ResManager.loadKDString("检测到映射文件已更新，保存后报表映射与单元格映射将被清空，是否确认保存并清空映射关系？", "BGMD-C-070806", "epm-eb-formplugin");
                Map<Integer, String> nameMap = new HashMap<>(2);
                nameMap.put(2, ResManager.loadKDString("返回编辑", "RegReportSchemePlugin_0", "epm-eb-formplugin"));
                nameMap.put(6, ResManager.loadKDString("确认保存", "RegReportSchemePlugin_1", "epm-eb-formplugin"));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(operateKey, this), nameMap);
                return true;
            }
            this.getModel().setValue("excelmd5", excelMd5);
        }
        return false;
    }

    /**
     * Prepares a save or submit. Submit sets the status to disabled beforehand, and
     * afterDoOperation sets it back to draft if the operation fails. A forced reload, or a changed
     * sheet mapping, sets reloadCellMapping to "true", so showCellMapping opens a fresh
     * cell-mapping page next time. The current tab key is passed to the operation through the
     * option.
     */
    private void realDoOperation(boolean reloadCellMapping, String operateKey, OperateOption option){
        if ("submit".equals(operateKey)) {
            this.getModel().setValue("status", StatusEnum.DISABLE.getValue());
        }
        if (reloadCellMapping || this.getRptMappingDataChange()) {
            this.getPageCache().put("reloadCellMapping", "true");
        }
        option.setVariableValue("currenttabkey", this.getPageCache().get("currenttabkey"));

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "savescheme":
            case "submit":
            case "unsubmit":
                // On success the cell-mapping tab is enabled and the upload flag is removed, so
                // the MD5 check does not repeat. NEED_REFRESHLIST is set for beforeClosed to
                // return to the parent, and the form is refreshed.
                if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                    this.getView().setEnable(true, TabKeyEnum.CELLMAPPING.getValue());
                    this.getPageCache().remove("isExcelUpload");
                    this.getPageCache().put("NEED_REFRESHLIST", "true");
                    this.getView().invokeOperation("refresh");
                } else {
                    if (operateKey.equals("submit")) {
                        this.getModel().setValue("status", StatusEnum.DRAFT.getValue());
                    }
                }
                break;
            default:break;
        }
    }

    /**
     * Loads the check formula rows of the scheme's default formula scheme into checkentity, only
     * for a saved scheme with a model. createDefault is called before getDefaultScheme so that a
     * default scheme is there to read. Rows are created and filled inside beginInit/endInit, and
     * the entry view is refreshed once at the end.
     */
    private void loadFormulaMapping() {
        Long rpaInteId = (Long) this.getModel().getValue("id");
        Long modelId = this.getModelId();
        if(IDUtils.isNotEmptyLong(rpaInteId) && IDUtils.isNotEmptyLong(modelId)){
            RpaFormulaSchemeDao.getInstance().createDefault(modelId, rpaInteId);
            DynamicObject defaultScheme = RpaFormulaSchemeDao.getInstance().getDefaultScheme(modelId, rpaInteId);
            if(defaultScheme != null){
                Long formulaSchemeId = defaultScheme.getLong("id");
                DynamicObject[] dataList = RpaFormulaDao.getInstance().load(modelId, rpaInteId, 0L, formulaSchemeId);
                if(ArrayUtils.isEmpty(dataList)){
                    return;
                }
                this.getModel().beginInit();
                this.getModel().batchCreateNewEntryRow("checkentity", dataList.length);
                // The loop writes rows 0 to n-1; these are the newly created rows only while
                // checkentity starts empty, as it does during binding here.
                for(int i=0; i<dataList.length; i++){
                    DynamicObject dyObj = dataList[i];
                    this.getModel().setValue("formulaid", dyObj.getLong("id"), i);
                    this.getModel().setValue("checktemplate", dyObj.getLong("template.id"), i);
                    this.getModel().setValue("check", dyObj.getString("examine.id"), i);
                    this.getModel().setValue("jiuqi", dyObj.getString("jqexamine"), i);
                    this.getModel().setValue("jqchktype", dyObj.getString("jqexaminetype"), i);
                }
                this.getModel().endInit();
                this.getView().updateView("checkentity");
            }
        }
    }

    /**
     * Hashes the text of each Excel attachment in the panel, read from the temporary file cache by
     * its URL. With several Excel files the last one read wins. A read failure is logged and
     * leaves the previous result, which is null if there is none.
     */
    private String getExcelMd5() {
        AttachmentPanel atmp = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = atmp.getAttachmentData();
        String md5 = null;
        for (Map<String, Object> attach : attachmentData) {
            String fileName = attach.get("name").toString();
            if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") && !fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                continue;
            }
            String url = (String) attach.get("url");
            if (url != null) {
                try {
                    String text = loadTextFileString(url);
                    md5 = DigestUtils.md5Hex(text);
                } catch (Exception e) {
                    logger.error("[获取文件MD5失败]:", e);
                }
            }
        }
        return md5;
    }



    /**
     * Reads a file from the temporary file cache using the configKey and id parameters of the
     * URL's query string, and returns its bytes as a string. Example: a query "configKey=k&id=7"
     * yields the map {configKey=k, id=7}.
     */
    private String loadTextFileString(String fileUrl) throws IOException {
        int len = 0;
        String[] queryParams = new URL(fileUrl).getQuery().split("&");
        Map<String,String> downloadFileParams = new HashMap<String,String>(queryParams.length);
        for (String queryParam : queryParams){
            String[] pair = queryParam.split("=");
            downloadFileParams.put(pair[0],pair[1]);
        }
        TempFileCacheDownloadable downLoad=(TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"),downloadFileParams.get("id"));
        try ( InputStream inStream = content.getInputStream() ){
            // Bytes are copied one at a time into a buffer that starts at 5 * 1024 * 1024 =
            // 5,242,880 bytes and doubles when full, and only the first len bytes are turned into
            // the string.
            byte[] bt = new byte[5*1024*1024];
            int temp;
            while ((temp = inStream.read()) != -1 ){
                if (len == bt.length) {
                    bt = Arrays.copyOf(bt, bt.length * 2);
                }
                bt[len] = (byte) temp;
                len ++;
            }
           // The bytes are decoded with the platform default charset; the only caller,
           // getExcelMd5, hashes the result.
           return new String(bt,0,len);
        }
    }

    /**
     * False when the embedded page was never opened or its view can't be found. Otherwise true
     * only while that page has flagged unsaved edits in its own cache.
     */
    private boolean getCellMappingDataChange(){
        String subPageId = this.getPageCache().get(SUB_PAGE_ID);
        if (StringUtils.isNotEmpty(subPageId)) {
            IFormView view = this.getView().getView(subPageId);
            if ( view != null ) {
                String hasModify = view.getPageCache().get(HASMODIFY);
                return TRUE_STR.equals(hasModify);
            }
        }
        return false;
    }

    /**
     * Save, submit and unsubmit are disabled first, even when no page ends up opening; tabSelected
     * enables them again when the user leaves the tab.
     */
    private void showCellMapping(){
        Long schemeid = (Long) this.getModel().getValue("id");
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        this.getView().setEnable(false, "savescheme", "submit", "unsubmit");
        if(this.getExcelUrl() == null){
            return;
        }
        // reloadCellMapping is "false" after a page was opened and no save since has asked for a
        // reload, so the existing page is kept. Null, on the first visit, or "true" leads to a new
        // page.
        String reloadCellMapping = this.getPageCache().get("reloadCellMapping");
        if ("false".equals(reloadCellMapping)) {
            return;
        }
        // Only a saved scheme with a model gets a page. A new random page id is stored so
        // getCellMappingDataChange can find the view, and the flag stays "false" until
        // realDoOperation asks for a reload.
        if (model != null && schemeid != null && schemeid != 0L) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_regrcellmapping");
            String subPageId = UUID.randomUUID().toString().replaceAll("-", "");
            showParameter.setPageId(subPageId);
            this.getPageCache().put(SUB_PAGE_ID, subPageId);
            this.getPageCache().put("reloadCellMapping", "false");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap12");
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("100%");
            styleCss.setHeight("100%");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.setCustomParam("KEY_MODEL_ID", model.getString("id"));
            showParameter.setCustomParam("scheme", String.valueOf(schemeid));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * The checks short-circuit, so a failed attachment check skips the database lookups of the
     * other two.
     */
    private boolean checkSaveScheme(){
        return checkAttach() && checkEnable()  && checkNumber();
    }

    /**
     * Disables the cell-mapping tab for an unsaved scheme or for one without a stored Excel
     * attachment; in the second case getExcelUrl also shows the missing-file tip. Because of
     * short-circuiting, attachments are looked up only for saved schemes.
     */
    private void setEnable(){
        Long schemeid = (Long) this.getModel().getValue("id");
        if(schemeid == null || schemeid == 0L || this.getExcelUrl() == null){
            this.getView().setEnable(false, TabKeyEnum.CELLMAPPING.getValue());
        }
    }

    /**
     * Unsubmit is shown only for a saved scheme whose stored status equals DISABLE, the value
     * submit writes; the status is read from the database, not from the form.
     */
    private void setVisible(){
        Long schemeid = (Long) this.getModel().getValue("id");
        if(schemeid == null || schemeid == 0L){
            this.getView().setVisible(false, "unsubmit");
        } else {
            QFilter qFilter = new QFilter("id", QCP.equals, schemeid);
            DynamicObject dynamicObject = EbRegRptIntegrationDao.getInstance().queryOne("status", qFilter.toArray());
            boolean visible = StatusEnum.DISABLE.getValue().equals(dynamicObject.getString("status"));
            this.getView().setVisible(visible, "unsubmit");
        }
    }

    /**
     * Takes the model id from the KEY_MODEL_ID custom parameter; without it, the model field is
     * left as it is.
     */
    private void setModel(){
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if(modelId != null){
            this.getModel().setValue("model", modelId);
        }
    }

    /**
     * For a saved scheme, replaces the organization mapping rows with the stored entity
     * references; when none are stored, the entry keeps whatever it holds. Each row keeps the
     * stored reference id in orgmappingentityid next to the source name, number, report type,
     * member and view.
     */
    private void showEntityMember(){
        Long schemeid = (Long) this.getModel().getValue("id");
        if(schemeid == null || schemeid == 0L){
            return;
        }
        DynamicObjectCollection dynamicObjects = RpaEntityRefDao.getInstance().queryData(schemeid);
        if(dynamicObjects.isEmpty()){
            return;
        }
        this.getModel().deleteEntryData("orgmappingentity");
        this.getModel().batchCreateNewEntryRow("orgmappingentity", dynamicObjects.size());
        for(int i=0; i<dynamicObjects.size(); i++){
            DynamicObject dynamicObject = dynamicObjects.get(i);
            long member = dynamicObject.getLong("entity");
            long view = dynamicObject.getLong("view");
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            String reporttype = dynamicObject.getString("reporttype");
            long id = dynamicObject.getLong("id");

            this.getModel().setValue("orgmappingentityid", id, i);
            this.getModel().setValue("srcmembname", name,i);
            this.getModel().setValue("srcmembnumber",number,i);
            this.getModel().setValue("srcreporttype",reporttype,i);
            this.getModel().setValue("entitymember", member, i);
            this.getModel().setValue("view", view, i);
        }
    }

    /**
     * For a saved scheme, replaces the sheet entry with the stored sheet mappings. The stored
     * count is cached as sheetEntrySize, even when it is 0, for the row-count comparison in
     * getRptMappingDataChange.
     */
    private void loadReportMapping() {
        IDataModel model = this.getModel();
        Long schemeid = (Long) model.getValue("id");
        if(schemeid == null || schemeid == 0L){
            return;
        }
        // 报表sheet映射信息
        DynamicObject[] sheetMappings = RpaIntegrationSheetDao.getInstance().loadById(schemeid);
        this.getPageCache().put("sheetEntrySize", String.valueOf(sheetMappings.length));
        if(sheetMappings.length == 0){
            return;
        }

        model.deleteEntryData("sheetentry");

        // Float info for all referenced templates is fetched in one query before the rows are
        // filled.
        Map<Long, List<String>> floatMappingMap = getFloatMappingMap( Arrays.stream(sheetMappings)
                .map(dy -> dy.getLong("template.id")).collect(Collectors.toSet()));

        this.getModel().batchCreateNewEntryRow("sheetentry", sheetMappings.length);

        // Within each row, jqsheetname is written after sheetname, and mapping type, float info,
        // jqrange and jqdbffile after the template, because propertyChanged resets those fields
        // when the sheet name or template changes. A stored jqrange that is not null replaces the
        // one derived from the template.
        for(int i=0; i<sheetMappings.length; i++) {
            model.setValue("sheetmappingid", sheetMappings[i].getLong("id"), i);
            model.setValue("sheetname", sheetMappings[i].getString("number"), i);
            model.setValue("jqsheetname", sheetMappings[i].getString("name"), i);
            model.setValue("template", sheetMappings[i].getString("template.id"), i);
            model.setValue("sheetmappingtype", sheetMappings[i].getString("mappingtype"), i);
            setFloatRangeInList(floatMappingMap,sheetMappings[i].getLong("template.id"), model, i);
            if(sheetMappings[i].getString("jqrange") != null) {
                model.setValue("jqrange", sheetMappings[i].getString("jqrange"), i);
            }
            model.setValue("jqdbffile", sheetMappings[i].getString("jqdbffile"), i);
        }
    }

    /**
     * Fails without a tip when no model is set. An empty number passes; otherwise the number must
     * match the pattern below and checkNumberExisted, given the number, model id and current
     * scheme id, must report it as not taken.
     */
    private boolean checkNumber(){
        if(this.getModel().getValue("model") == null){
            return false;
        }
        String newNumber = (String) this.getModel().getValue("number");
        if(StringUtils.isEmpty(newNumber)){
            return true;
        };
        // \w matches ASCII letters, digits and underscore, so "RPT_01" passes and "RPT-01" fails.
        String regEx = "^\\w+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        if (!matcher.matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能由数字、字母和下划线组成。", "MainSubModelService_0", "epm-eb-formplugin"));
            return false;
        }
        Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        Long schemeid = (Long) this.getModel().getValue("id");
        if (EbRegRptIntegrationDao.getInstance().checkNumberExisted(newNumber, modelId, schemeid)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码重复，请修改。", "RpaFormulaMappingPlugin_2", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Saving requires at least one attachment, at most one file of each mapping type, and at least
     * one Excel file; the same tip covers no attachments and no Excel file.
     */
    private boolean checkAttach() {
        AttachmentPanel atmp = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = atmp.getAttachmentData();
        String msg = ResManager.loadKDString("未检测到映射文件，请先上传再保存。", "BGMD-E-476814", "epm-eb-formplugin");
        if (attachmentData.isEmpty()) {
            this.getView().showTipNotification(msg);
            return false;
        }
        List<String> fileNames = attachmentData.stream()
                .map(attach -> attach.get("name").toString())
                .collect(Collectors.toList());
        if (!checkAttach(fileNames)) {
            this.getView().showTipNotification(ResManager.loadKDString("附件存在多个相同类型的映射文件，请检查。", "BGMD-W-761142", "epm-eb-formplugin"));
            return false;
        }
        if (fileNames.stream().noneMatch(fileName -> fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx"))) {
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * Counts .xml names and .xls/.xlsx names, ignoring case, and fails as soon as either count
     * goes above one; other extensions are ignored. Example: ["a.XML", "b.xlsx", "c.xls"] fails at
     * the third name with two Excel files, while ["a.xml", "b.xlsx", "notes.txt"] passes.
     */
    private boolean checkAttach(List<String> fileNames) {
        int xmlAttachCount = 0;
        int excelAttachCount = 0;
        for (String fileName : fileNames) {
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                xmlAttachCount++;
            }
            if (xmlAttachCount > 1) {
                return false;
            }
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                excelAttachCount++;
            }
            if (excelAttachCount > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * An existing scheme with unsaved edits can be saved only while its stored status is draft. A
     * new scheme, an unchanged form or a missing stored row passes.
     */
    private boolean checkEnable(){
        boolean dataChanged = this.getModel().getDataChanged();
        Long schemeid = (Long) this.getModel().getValue("id");
        if(dataChanged && schemeid != null && schemeid != 0L){
            QFilter qFilter = new QFilter("id", QCP.equals, schemeid);
            DynamicObject dynamicObject = EbRegRptIntegrationDao.getInstance().queryOne("status", qFilter.toArray());
            if (dynamicObject != null && !StatusEnum.DRAFT.getValue().equals(dynamicObject.getString("status"))) {
                this.getView().showTipNotification(ResManager.loadKDString("方案已提交，不能修改。", "BGMD-W-836344", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the selected ini rule codes stored as JSON in cacheini. When that is blank, the
     * default pair of enterprise code and report type code is written back to the model and
     * returned.
     */
    private List<String> selectNameRuleList(){
        String cache = (String)this.getModel().getValue("cacheini");
        if (StringUtil.isNotBlank(cache)){
            return SerializationUtils.fromJsonStringToList(cache,String.class);
        } else {
            List<String> selectList = new ArrayList<>(2);
            selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
            selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
            this.getModel().setValue("cacheini", SerializationUtils.toJsonString(selectList));
            return selectList;
        }
    }

    /**
     * Labels the ini link with the rule names joined by "&"; an empty result keeps the label's
     * current text.
     */
    private void setIniLabel(){
        List<String> selectList = this.selectNameRuleList();
        String ruleNumbers = selectList.stream().map(RpaIniFileEnum::getNameByCode).collect(Collectors.joining("&"));
        if (!StringUtils.isEmpty(ruleNumbers)) {
            Label iniclickLabel = (Label) this.getView().getControl("iniclick");
            iniclickLabel.setText(ruleNumbers);
        }
    }

    /**
     * Opens the ini rule page modally with the current selection; closedCallBack handles its
     * result under "iniclick".
     */
    private void openIniRule(){
        List<String> selectList = this.selectNameRuleList();
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("eb_isinienamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "iniclick");
        fp.setCloseCallBack(closeCallBack);
        Map<String,Object> params = new HashMap<>(16);
        params.put("defaultruleselect", selectList);
        fp.setShowTitle(true);
        fp.setCustomParams(params);
        this.getView().showForm(fp);
    }

    /**
     * Returns 0 instead of null when no model is set, so the filters and F7 parameters built from
     * it always get a number.
     */
    @Override
    public Long getModelId(){
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        return model == null ? 0L : model.getLong("id");
    }

    /**
     * Reads the workbook at the relative URL through the attachment file service and maps each
     * sheet name to its header text: the non-blank cells of the sheet's first row joined with no
     * separator and stripped of non-breaking spaces. Example: first-row cells "Balance", "",
     * "Sheet" give "BalanceSheet", and a sheet with no rows gives "". The map is cached as JSON
     * under excelSheet in every case that doesn't throw, empty when the URL is null or the type is
     * neither xls nor xlsx.
     */
    private Map<String, String> analysisTemplate(Tuple<String, String> url){
        Map<String, String> sheet2name = new HashMap<>(8);
        if (url != null){
            FileService fs = FileServiceFactory.getAttachmentFileService();
            try (InputStream in = fs.getInputStream(url.item2)){
                ArrayList<String> names = new ArrayList<>(10);
                // The attachment type decides the reader: xls goes through the HSSF classes and
                // xlsx through XSSF.
                if (url.item1.toLowerCase(Locale.ENGLISH).equals("xls")){
                    HSSFWorkbook wb = new HSSFWorkbook(in);
                    for (int i = 0; i < wb.getNumberOfSheets(); i++){
                        names.add(wb.getSheetAt(i).getSheetName());
                        HSSFSheet sheet = wb.getSheetAt(i);
                        int firstRowNum = sheet.getFirstRowNum();
                        HSSFRow row = sheet.getRow(firstRowNum);
                        StringBuilder headName = new StringBuilder();
                        if (row != null) {
                            int firstCellNum = row.getFirstCellNum();
                            int lastCellNum = row.getLastCellNum();
                            // Cells are read from the first to the last cell index of the row;
                            // missing cells come back null, and cellText turns them into "".
                            for (int j = firstCellNum; j < lastCellNum; j++) {
                                String  cellValue = cellText(row.getCell(j));
                                // 判断当前单元格是否为空
                                if (!StringUtil.isBlank(cellValue)){
                                    headName.append(cellValue);
                                }
                            }
                        }
                        String nameStr = headName.toString().replace("\u00A0","");
                        String sheetName = sheet.getSheetName();
                        sheet2name.put(sheetName, nameStr);
                    }
                } else if (url.item1.toLowerCase(Locale.ENGLISH).equals("xlsx")) {
                    XSSFWorkbook wb = new XSSFWorkbook(in);
                    for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                        names.add(wb.getSheetAt(i).getSheetName());
                        XSSFSheet sheet = wb.getSheetAt(i);
                        int firstRowNum = sheet.getFirstRowNum();
                        XSSFRow row = sheet.getRow(firstRowNum);
                        StringBuilder headName = new StringBuilder();
                        if (row != null) {
                            int firstCellNum = row.getFirstCellNum();
                            int lastCellNum = row.getLastCellNum();
                            for (int j = firstCellNum; j < lastCellNum; j++) {
                                    String  cellValue = cellText(row.getCell(j));
                                    // 判断当前单元格是否为空
                                    if (!StringUtil.isBlank(cellValue)){
                                        headName.append(cellValue);
                                    }
                            }
                        }
                        String nameStr = headName.toString().replace("\u00A0","");
                        String sheetName = sheet.getSheetName();
                        sheet2name.put(sheetName, nameStr);
                    }
                }
            } catch (RecordFormatException e) {
                // POI's record size limit error gets its own message, and any other read failure
                // becomes a file format message; both reach the user as business exceptions.
                log.error(e);
                throw new KDBizException(String.format(ResManager.loadKDString("读取文件超过org.apache.poi的100,000,000个数组限制,请更换上传的文件后重试。","RegReportSchemePlugin_2", "epm-eb-formplugin")));
            }catch (Exception e){
                log.error(e);
                throw new KDBizException(String.format(ResManager.loadKDString("文件格式异常，请更换上传的文件后重试。","RegReportSchemePlugin_3", "epm-eb-formplugin")));
            }
        }
        this.getPageCache().put("excelSheet", SerializationUtils.toJsonString(sheet2name));
        return sheet2name;

    }

    /**
     * getStringCellValue throws IllegalStateException for numeric or boolean cells, so those fall
     * back to the text DataFormatter displays; for example, a numeric 12.5 reads as "12.5".
     */
    private static String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        try {
            return cell.getStringCellValue();
        } catch (IllegalStateException e) {
            return new DataFormatter().formatCellValue(cell);
        }
    }

    /**
     * Reads the stored attachments of this scheme id through AttachmentServiceHelper, whereas
     * getExcelMd5 reads the panel's data. Returns the type and relative URL of the first xls or
     * xlsx attachment, or shows the missing-file tip and returns null.
     */
    private Tuple<String, String> getExcelUrl(){
        Long planId = (Long) this.getModel().getValue("id");
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("eb_integration_regrpt", planId, "attachmentpanelap");
        Tuple<String,String> url = null;
        for (Map<String, Object> attachment : attachments) {
            String type = (String) attachment.get("type");
            if (type.equals("xlsx") || type.equals("xls")){
                url = Tuple.create(type, (String)attachment.get("relativeUrl"));
                break;
            }
        }
        if(url == null){
            String msg = ResManager.loadKDString("未检测到映射文件，请先上传再保存。", "BGMD-E-476814", "epm-eb-formplugin");
            this.getView().showTipNotification(msg);
        }
        return url;
    }

    /**
     * Default file name format: organization name alone, joiner index "2", no fixed value, source
     * filename. getNameFormat stores it Base64 serialized when the model has none.
     */
    private Map<String,Object> getDefaultRpaFile(){
        Map<String,Object> rpaFile = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> fileFiled = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember("entity.name", ResManager.loadKDString("组织名称", "BgmReportExportFileRulePlugin_04", "epm-eb-formplugin"), true));
        rpaFile.put("selectedFiled",fileFiled);
        rpaFile.put("joiner","2");
        rpaFile.put("fixvalue","");
        rpaFile.put("namesource","filename");
        return rpaFile;
    };

    /**
     * Default sheet name format, built the same way with the report name field and source
     * sheetname.
     */
    private Map<String,Object> getDefaultRpaSheet(){
        Map<String,Object> rpaSheet = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> sheetField = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember("report.name", ResManager.loadKDString("报表名称", "BgmReportExportFileRulePlugin_02", "epm-eb-formplugin"), true));
        rpaSheet.put("selectedFiled",sheetField);
        rpaSheet.put("joiner","2");
        rpaSheet.put("fixvalue","");
        rpaSheet.put("namesource","sheetname");
        return rpaSheet;
    };

    /**
     * Opens the name rule page modally for the file or sheet name. The key doubles as the close
     * callback id, so closedCallBack stores the result under the matching model field. The stored
     * or default format is passed as selected fields, joiner and fixed value; an empty format
     * falls back to the centre-line joiner.
     */
    private void openFileNameRulePage(String key){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_filesheetnamerule");
        if ("reportnameclick".equals(key)){
            formShowParameter.setCaption(ResManager.loadKDString("报表导出sheet页命名规则", "BgmReportExportDataPlugin_7", "epm-eb-formplugin"));
        }
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,key));
        String source = "filenameclick".equals(key)?"filename":"sheetname";
        String valueKey = "filenameclick".equals(key)?"cachefilename":"cachesheetname";
        formShowParameter.setCustomParam("source",source);
        Map<String, Object> nameFormat = this.getNameFormat(valueKey);
        if (MapUtils.isNotEmpty(nameFormat)){
            formShowParameter.setCustomParam("selectedFiledStr", SerializationUtils.serializeToBase64(nameFormat.get("selectedFiled")));
            formShowParameter.setCustomParam("joiner", nameFormat.get("joiner"));
            formShowParameter.setCustomParam("fixvalue", nameFormat.get("fixvalue"));
        } else {
            formShowParameter.setCustomParam("joiner", JoinerTypeEnum.CENTER_LINE.getIndex());
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reads the Base64 serialized name format from cachefilename or cachesheetname. When it is
     * empty, the matching default is serialized, written back to that field and returned.
     */
    private Map<String,Object> getNameFormat(String nameSource){
        String nameFormatInfo = (String)this.getModel().getValue(nameSource);
        if (StringUtils.isEmpty(nameFormatInfo)){
            Map<String, Object> map = "cachefilename".equals(nameSource) ? this.getDefaultRpaFile() : this.getDefaultRpaSheet();
            String s = SerializationUtils.serializeToBase64(map);
            this.getModel().setValue(nameSource, s);
            return map;
        }else {
            return (Map<String, Object>)SerializationUtils.deSerializeFromBase64(nameFormatInfo);
        }
    }

    /**
     * Shows the selected name parts joined by the sign of the joiner index. A "fixvalue" part
     * shows the fixed value. Other parts show their field name, and their field number has "org"
     * replaced by "entity" in place, so "org.name" becomes "entity.name". An empty part list
     * leaves the label unchanged.
     */
    private void setNameLabel(String label,Map<String,Object> nameFormatInfo){
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>)nameFormatInfo.get("selectedFiled");
        String joiner = (String)nameFormatInfo.get("joiner");
        String fixvalue = (String)nameFormatInfo.get("fixvalue");
        List<String> selectedFiledNames = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            if ("fixvalue".equals(filedMember.getFiledNumber())) {
                selectedFiledNames.add(fixvalue);
                continue;
            } else {
                if (filedMember.getFiledNumber() != null) {
                    String replace = filedMember.getFiledNumber().replace("org", "entity");
                    filedMember.setFiledNumber(replace);
                }
                selectedFiledNames.add(filedMember.getFiledName());
            }
        }
        Label nameLabel = (Label) this.getView().getControl(label);
        if (selectedFiledNames.isEmpty()) {
            return;
        }else{
            nameLabel.setText(org.apache.commons.lang3.StringUtils.join(selectedFiledNames, JoinerTypeEnum.getSignByIndex(joiner)));
        }
    }

    /**
     * Returns 0 when no business model is set, otherwise that business model's id.
     */
    public static Long getBizModelId(IDataModel dataModel) {
        Object bizmodel = dataModel.getValue("bizmodel");
        if (bizmodel == null) {
            return 0L;
        }
        return ((DynamicObject) bizmodel).getLong("id");
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The edit mutex is requested once data has loaded, keyed by the scheme id.
        super.afterLoadData(e);
        this.tryLock(this.getModel().getValue("id"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        // Returns NEED_REFRESHLIST to the parent ("true" after a successful save, submit or
        // unsubmit, null otherwise), then releases the edit mutex.
        super.beforeClosed(e);
        this.getView().returnDataToParent(this.getPageCache().get("NEED_REFRESHLIST"));
        this.releaseLock(this.getModel().getValue("id"));
    }


    /**
     * Requests a strict edit mutex on this scheme under the default network-control group. The
     * LOCKED flag is set before the request, so a page asks at most once, even after a failure,
     * and later calls return true. Granted keys are collected, and for each refused key the
     * holder's lock info is fetched. If any holder is found, the granted locks are released, a tip
     * says the form is already open, and false is returned. Any exception also releases and
     * returns false.
     */
    protected boolean tryLock(Object id) {
        List<Long> successLockKey = new ArrayList<>(8);
        String locked = this.getPageCache().get(LOCKED);
        if (locked == null) {
            this.getPageCache().put(LOCKED, "true");
            try (DataMutex dataMutex = DataMutex.create()) {
                String groupId = "default_netctrl";
                List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
                Map<String, Object> requireParam = new HashMap<>();
                requireParam.put("dataObjId", id.toString());
                requireParam.put("groupId", groupId);
                requireParam.put("entityKey", "eb_integration_regrpt");
                requireParam.put("operationKey", "edit");
                requireParam.put("isStrict", true);// 严格检测
                mutexRequireList.add(requireParam);
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                Set<Map.Entry<String, Boolean>> set = mutexResult.entrySet();
                Iterator<Map.Entry<String, Boolean>> it = set.iterator();
                List<Map<String, String>> list = new ArrayList<>();
                while (it.hasNext()) {
                    Map.Entry<String, Boolean> next = it.next();
                    String key = next.getKey();
                    Boolean value = next.getValue();
                    if (value) {
                        successLockKey.add(Long.valueOf(key));
                    } else {
                        Map<String, String> mutexInfo = dataMutex.getLockInfo(key, groupId, "eb_integration_regrpt");
                        if (mutexInfo != null) {
                            list.add(mutexInfo);
                        }
                    }
                }
                if (list.size() > 0) {
                    //释放已占用的表
                    releaseLock(successLockKey.toArray());
                    this.getView().showTipNotification(ResManager.loadKDString("所选表单已经被打开，请关闭后再试。","RegRptIntegrationListPlugin_9", "epm-eb-formplugin"));
                    return false;
                }
            } catch (Exception e) {
                releaseLock(successLockKey.toArray());
                log.error(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the edit mutex for the given id with the same group, entity and operation keys as
     * tryLock. Exceptions are ignored, and true is returned in every case.
     */
    protected boolean releaseLock(Object id) {
        try (DataMutex dataMutex = DataMutex.create()) {
            String groupId = "default_netctrl";
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId", id.toString());
            requireParam.put("groupId", groupId);
            requireParam.put("entityKey", "eb_integration_regrpt");
            requireParam.put("operationKey", "edit");
            mutexRequireList.add(requireParam);
            dataMutex.batchRelease(mutexRequireList);
        } catch (Exception e) {
        }
        return true;
    }
}
