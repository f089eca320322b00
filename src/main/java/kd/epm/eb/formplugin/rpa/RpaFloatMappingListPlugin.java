/*
 * Builds an editable grid that maps each float area of the budget templates linked to one RPA
 * integration onto sheet-side values, and saves those rows. The entry is rebuilt from scratch each
 * time: every float area of every mapped template becomes a row, and previously saved records are
 * merged in by template number and range. While the user edits, propertyChanged fills the derived
 * DBF name and file fields. On save, each row becomes an insert or an update, and the grid is
 * reloaded. The model id is kept in the page cache by afterCreateNewData, which must run before
 * anything reads getModelId; the integration id is read from the show parameters on every call.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.dao.RpaFloatDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaFloat;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.cache.TemplateCache;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the float-mapping list; all state lives in the form model, the page cache and
 * the show parameters.
 */
public class RpaFloatMappingListPlugin extends AbstractFormPlugin {

    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String TOOLBARID = "toolbarap";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String TEMPLATE_ID = "templateid";
    private static final String REPORT_NUMBER = "reportnumber";
    private static final String REPORT_NAME = "reportname";
    private static final String FLOAT_RANGE = "floatrange";

    /**
     * The jq fields are the sheet-side half of each row; they are stored with the row and filled
     * from saved records on reload.
     */
    private static final String JQ_REPORT_NUMBER = "jqreportnumber";
    private static final String JQ_FLOAT_RANGE = "jqfloatrange";
    private static final String JQ_DBF_NAME = "jqdbfname";
    private static final String JQ_DBF_FILE = "jqdbffile";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Kept as a string in the page cache so later requests on this page can read it back
        // through getModelId, which refreshBillList below already needs.
        Long modelId = (Long) formShowParameter.getCustomParam("KEY_MODEL_ID");
        getPageCache().put("model", String.valueOf(modelId));
        refreshBillList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on the toolbar's items to itemClick.
        this.addItemClickListeners(TOOLBARID);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                saveData();
                break;
            case BTN_REFRESH:
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Fills jqdbfname only when it is empty, so a name the user typed is never overwritten;
        // with sheet number A01 and range 3 the name becomes QYA01_3.
        if (key.equals(JQ_FLOAT_RANGE)) {
            Object jqFloatRange = e.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(jqFloatRange) && StringUtils.isNotBlank(jqFloatRange.toString())) {
                // The row is taken from the entry's current row index, not from the change set.
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                Object dbfName = this.getModel().getValue(JQ_DBF_NAME, rowIndex);
                if (Objects.isNull(dbfName) || StringUtils.isBlank(dbfName.toString())) {
                    dbfName = "QY" + this.getModel().getValue(JQ_REPORT_NUMBER, rowIndex) + "_" + jqFloatRange;
                    this.getModel().setValue(JQ_DBF_NAME, dbfName, rowIndex);
                }
            }
        } else if (key.equals(JQ_DBF_NAME)) {
            // Same rule one step on: an empty jqdbffile gets the name plus ".DBF", for example
            // QYA01_3 becomes QYA01_3.DBF.
            Object dbfName = e.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(dbfName) && StringUtils.isNotBlank(dbfName.toString())) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                Object dbfFile = this.getModel().getValue(JQ_DBF_FILE, rowIndex);
                if (Objects.isNull(dbfFile) || StringUtils.isBlank(dbfFile.toString())) {
                    this.getModel().setValue(JQ_DBF_FILE, dbfName + ".DBF", rowIndex);
                }
            }
        }
    }

    /**
     * Turns every entry row into an RpaFloat, then saves inserts and updates in one DAO call.
     */
    private void saveData() {
        DynamicObjectCollection dataList = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(dataList)) {
            long modelId = this.getModelId();
            long rpaInteId = getRpaIntegrationId();
            List<RpaFloat> insertList = new ArrayList<>(dataList.size());
            List<RpaFloat> updateList = new ArrayList<>(dataList.size());
            dataList.forEach(dataObj -> {
                Long id = dataObj.getLong("id");
                RpaFloat rpaFloat = new RpaFloat();

                rpaFloat.setModel(modelId);
                rpaFloat.setRpaInteId(rpaInteId);
                rpaFloat.setTemplate(dataObj.getLong(TEMPLATE_ID));
                rpaFloat.setRange(dataObj.getString(FLOAT_RANGE));

                rpaFloat.setJqNumber(dataObj.getString(JQ_REPORT_NUMBER));
                rpaFloat.setJqRange(dataObj.getString(JQ_FLOAT_RANGE));
                rpaFloat.setJqDbfName(dataObj.getString(JQ_DBF_NAME));
                rpaFloat.setJqDbfFile(dataObj.getString(JQ_DBF_FILE));
                // A non-empty id means refreshBillList matched this row to a saved record, so it
                // is updated; rows without one are inserted.
                if (IDUtils.isNotEmptyLong(id)) {
                    rpaFloat.setId(id);
                    updateList.add(rpaFloat);
                } else {
                    insertList.add(rpaFloat);
                }
            });
            RpaFloatDao.getInstance().save(insertList, updateList);
            // Reloading rebuilds the rows from storage, so inserted rows come back with the ids
            // the DAO stored.
            refreshBillList();
        }

        // Reached even when the entry is empty, so the success notice and log entry appear without
        // anything being saved.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","RpaFormulaMappingPlugin_7", "epm-eb-formplugin", new Object[]{}));

        // 日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存浮动映射","RpaFormulaMappingPlugin_10", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功。","RpaFormulaMappingPlugin_7", "epm-eb-formplugin");
        this.writeLog("save", opName, opDesc);
    }

    private void refreshBillList() {
        // Clears all rows first; if the integration has no sheets, the grid is left empty.
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        long modelId = this.getModelId();
        long rpaInteId = getRpaIntegrationId();

        List<RpaIntegrationSheet> mappingSheetList = RpaIntegrationSheetDao.getInstance().load(rpaInteId);
        if (CollectionUtils.isEmpty(mappingSheetList)) {
            return;
        }

        DynamicObject[] dataList = RpaFloatDao.getInstance().load(modelId, rpaInteId, false);
        // Saved records are keyed as number@range, for example T001@B3:D5; if two records share a
        // key, the later one wins.
        Map<String, DynamicObject> dataMap = new HashMap<>(dataList.length);
        if (ArrayUtils.isNotEmpty(dataList)) {
            Arrays.stream(dataList).forEach(d -> {
                String dataTemplateNumber = d.getString("template.number");
                String range = d.getString("range");
                String key = dataTemplateNumber + '@' + range;
                dataMap.put(key, d);
            });
        }

        // Templates come back keyed by id; sheets whose template is not in this model get no entry
        // here.
        Map<Long, DynamicObject> mappingTemplate = getMappingTemplate(mappingSheetList);

        // Rows are written while the model is in init mode; endInit and updateView then refresh
        // the grid once.
        this.getModel().beginInit();
        // Counts the rows created across all sheets and areas; because the entry was cleared, it
        // always equals the index of the row just created.
        int rowIndex = 0;
        for (RpaIntegrationSheet sheet : mappingSheetList) {
            Long templateId = sheet.getTemplateId();
            DynamicObject templateObj = mappingTemplate.get(templateId);
            if (templateObj == null) {
                continue;
            }
            String templateNumber = templateObj.getString("number");
            String templateName = templateObj.getString("name");
            String templateData = templateObj.getString("data");
            String jQSheetNumber = sheet.getNumber();
            // The template layout is parsed from its stored data through the cache, and its type
            // is attached before the float check runs.
            ITemplateModel templateModel = TemplateCache.getTemplate(modelId, templateData);
            BgTemplate templateBaseInfo = new BgTemplate();
            templateBaseInfo.setTemplatetype(templateObj.getInt("templatetype"));
            templateModel.setTemplateBaseInfo(templateBaseInfo);

            // Templates without any float area add no rows.
            if (!TemplateModelHelper.hasFloat(templateModel)) {
                continue;
            }

            for (IMultiAreaSetting areaSetting : templateModel.getAreaRanges()) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaSetting.getFloatInfos()) {
                    // One row per float info in each area, in the template's area order.
                    this.getModel().createNewEntryRow(ENTRY_ENTITY);
                    String floatRange = FixTemplateProcessHelper.getFloatRange(areaSetting, floatInfo);
                    Long id = null;
                    String jqFloatRange = null;
                    String jqDbfName = null;
                    String jqDbfFile = null;

                    // A row with no saved match keeps a null id and empty jq fields, so the next
                    // save inserts it.
                    DynamicObject dataObj = dataMap.get(templateNumber + '@' + floatRange);
                    if (dataObj != null) {
                        id = dataObj.getLong("id");
                        jqFloatRange = dataObj.getString("jqrange");
                        jqDbfName = dataObj.getString("jqdbfname");
                        jqDbfFile = dataObj.getString("jqdbffile");
                    }

                    this.getModel().setValue("id", id, rowIndex);

                    this.getModel().setValue(TEMPLATE_ID, templateId, rowIndex);
                    this.getModel().setValue(REPORT_NUMBER, templateNumber, rowIndex);
                    this.getModel().setValue(REPORT_NAME, templateName, rowIndex);
                    this.getModel().setValue(FLOAT_RANGE, floatRange, rowIndex);

                    // The sheet number always comes from the current sheet, never from the saved
                    // record.
                    this.getModel().setValue(JQ_REPORT_NUMBER, jQSheetNumber, rowIndex);
                    this.getModel().setValue(JQ_FLOAT_RANGE, jqFloatRange, rowIndex);
                    this.getModel().setValue(JQ_DBF_NAME, jqDbfName, rowIndex);
                    this.getModel().setValue(JQ_DBF_FILE, jqDbfFile, rowIndex);
                    rowIndex++;
                }
            }
        }

        this.getModel().endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Loads the distinct templates referenced by the sheets, limited to the current model.
     */
    private Map<Long, DynamicObject> getMappingTemplate(List<RpaIntegrationSheet> mappingSheetList) {
        Map<Long, DynamicObject> templateMap = Collections.emptyMap();
        Set<Long> templateIdSet = new HashSet<>(mappingSheetList.size());
        for (RpaIntegrationSheet sheet : mappingSheetList) {
            templateIdSet.add(sheet.getTemplateId());
        }
        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("id", "in", templateIdSet);
        // Ordered by number and collected into a LinkedHashMap, so that order is kept; a duplicate
        // id keeps the later row. An empty result returns the immutable empty map, which callers
        // only read with get.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity",
                "id, number, name, data, templatetype",
                new QFilter[]{qFilter}, "number");
        if (CollectionUtils.isNotEmpty(query)) {
            templateMap = query.stream().collect(Collectors.toMap(
                    k -> k.getLong("id"),
                    v -> v,
                    (o1, o2) -> o2,
                    LinkedHashMap::new));
        }
        return templateMap;
    }

    /**
     * 获取RpaIntegrationId
     */
    private Long getRpaIntegrationId() {
        // Read from the show parameters on every call rather than cached.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("integrationId"));
    }

    /**
     * 获取体系id
     */
    @Override
    public Long getModelId() {
        // Reads back the value afterCreateNewData stored, so this returns nothing useful before
        // that event has run.
        return IDUtils.toLong(getPageCache().get("model"));
    }
}
