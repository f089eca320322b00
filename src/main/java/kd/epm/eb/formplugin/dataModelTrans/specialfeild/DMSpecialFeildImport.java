package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelImportUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * The import's rules for special tables and fields: which lines, tables and fields are imported,
 * and the special handlers (specialfeild/*) that run before and after a table is saved.
 */
public class DMSpecialFeildImport {
    private static final DMSpecialFeildImport INSTANCE = new DMSpecialFeildImport();

    /** Keys of the head row of a table's rows in the file, not columns of the table. */
    private static final List<String> HEAD_KEYS = List.of("FATHERTABLE", "FATHERRELATIONFIELD");
    /** Creation times, kept as they are when a record is updated (as its creator is). */
    private static final List<String> CREATE_TIME_FIELDS = List.of("FCREATETIME", "FCREATEDATE");

    public static DMSpecialFeildImport getInstance() {
        return INSTANCE;
    }

    /** A line is skipped when its id was put aside as rubbish (a second line with the same unique key). */
    public boolean isSkipLine(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String table = currentLine.getTableName();
        if (!DataModelUtil.isMainTable(table)) {
            return false;
        }
        Long id = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(currentLine.getLineJsonObj(),
                DataModelTransEnum.getFIDName(table), currentLine.getTableEntity().getColumns()));
        return DataModelImportUtil.isRubishData(table, id, globlaParams);
    }

    /** An update keeps a record's creator and creation time. */
    public boolean isUpdateField(DataModelInnerParam innerParam, String table, String fieldName) {
        String field = fieldName.toUpperCase(Locale.ROOT);
        return !HEAD_KEYS.contains(field) && !DataModelConfig.noUpdateUserFields.contains(field)
                && !CREATE_TIME_FIELDS.contains(field);
    }

    public boolean isInsertField(DataModelImportParam importParam, String table, String fieldName) {
        return fieldName != null && !HEAD_KEYS.contains(fieldName.toUpperCase(Locale.ROOT));
    }

    /**
     * Into an existing model every table is imported but the model's own record (it stays as it
     * is) and the sync log of main-sub models (it belongs to the models' own syncs).
     */
    public boolean isUpdateTable(String table) {
        return !DataModelTransEnum.model.getTableName().equalsIgnoreCase(table)
                && !DataModelTransEnum.mainsubmodelsynclog.getTableName().equalsIgnoreCase(table);
    }

    /**
     * Before the rows of a dataset's or business model's dimension entry are replaced, only the
     * dimensions that the file drops are deleted.
     */
    public void beforeSave(String table, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        if (sqlStrs.get("delete") == null || sqlValues.get("delete") == null || sqlValues.get("insert") == null) {
            return;
        }
        if (table.equalsIgnoreCase(entryTable(DataModelTransEnum.dataset.getFormID(), "entryentity"))) {
            DMSpecialFieldDatasetDimSave.getInstance().datasetDimDelete(sqlStrs, sqlValues);
        } else if (table.equalsIgnoreCase(entryTable(DataModelTransEnum.bizmodel.getFormID(), "viewentry"))) {
            DMSpecialFieldViewentrySave.getInstance().bizmodelDimDelete(sqlStrs, sqlValues);
        }
    }

    public void afterSave(String table, JSONArray jsonTableAllData, DataModelInnerParam innerParam,
            DataModelGlobalParam globlaParams) {
        DMSpecialFeildImportAfterSave.getInstance().afterSave(table, jsonTableAllData, innerParam, globlaParams);
    }

    public void afterSaveV2(String table, DataModelImportParam importParam, DataModelInnerParam innerParam,
            DataModelGlobalParam globlaParams) {
        DMSpecialFeildImportAfterSave.getInstance().afterSaveV2(table, importParam, innerParam, globlaParams);
    }

    /** The maps of the file that the current table's special fields are translated by. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        switch (specialTable(innerParam.getCurrentLine())) {
            case "t_eb_bizruleformulaacc":
                return DMSpecialFeildBizruleSet.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            case "t_eb_accountmetric":
                return DMSpecialFieldAccountMetric.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            case "t_eb_diffanalyzescheme":
                return DMSpecialFeildAnalyse.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            case "t_eb_currencyconvertschem":
                return DMSpecialFeildCurrency.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            case "t_eb_customproperty":
                return DMSpecialFeildCustomProperty.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            case "t_eb_dimensionrelation":
                return DMSpecialFeildDimensionRelation.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            case "t_eb_examine":
                return DMSpecialFeildExamine.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            case "t_eb_template":
                return DMSpecialFeildTemplate.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            case "t_eb_offsetrule":
                return DMSpecialFieldOffSetRule.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            default:
                return emptyMaps();
        }
    }

    public List<Map<String, Object>> prepareSpecialMapFromJsonV2(DataModelInnerParam innerParam, DataModelImportParam importParam) {
        switch (specialTable(innerParam.getCurrentLine())) {
            case "t_eb_bizruleformulaacc":
                return DMSpecialFeildBizruleSet.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            case "t_eb_accountmetric":
                return DMSpecialFieldAccountMetric.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            case "t_eb_diffanalyzescheme":
                return DMSpecialFeildAnalyse.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            case "t_eb_currencyconvertschem":
                return DMSpecialFeildCurrency.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            case "t_eb_customproperty":
                return DMSpecialFeildCustomProperty.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            case "t_eb_dimensionrelation":
                return DMSpecialFeildDimensionRelation.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            case "t_eb_examine":
                return DMSpecialFeildExamine.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            case "t_eb_template":
                return DMSpecialFeildTemplate.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            case "t_eb_offsetrule":
                return DMSpecialFieldOffSetRule.getInstance().prepareSpecialMapFromJsonV2(innerParam, importParam);
            default:
                return emptyMaps();
        }
    }

    /** The table whose handler prepares the line's maps: a few by the table itself, else by its main table. */
    private String specialTable(DataModelCurrentLine currentLine) {
        String table = currentLine.getTableName().toLowerCase(Locale.ROOT);
        if ("t_eb_bizruleformulaacc".equals(table) || "t_eb_accountmetric".equals(table)) {
            return table;
        }
        return currentLine.getMainTableName().toLowerCase(Locale.ROOT);
    }

    private static List<Map<String, Object>> emptyMaps() {
        List<Map<String, Object>> returns = new ArrayList<>(1);
        returns.add(new HashMap<>(16));
        return returns;
    }

    /** The table of an entry of a form, by its metadata. */
    private static String entryTable(String formId, String entryKey) {
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(formId).getProperties().get(entryKey);
        return entry instanceof EntryProp ? ((EntryProp) entry).getItemType().getAlias() : null;
    }
}
