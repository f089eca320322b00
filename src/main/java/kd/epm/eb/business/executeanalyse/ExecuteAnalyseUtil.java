package kd.epm.eb.business.executeanalyse;

import kd.bos.form.ShowType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.CloseCallBack;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;

/**
 * Helpers of the budget execution analysis pages and their export.
 */
public class ExecuteAnalyseUtil {
    private static final ExecuteAnalyseUtil INSTANCE = new ExecuteAnalyseUtil();
    /** The columns of the execution analysis schemes. */
    private static final String COL_ENTITY = "eb_execcolentity";
    private static final String COL_FIELDS = "id,number,name,description,isshow,analyseinfo,seq,formula,coltype,jsondata";

    public static ExecuteAnalyseUtil getInstance() {
        return INSTANCE;
    }

    private static Long idParam(IFormView view, String key) {
        Object value = view.getFormShowParameter().getCustomParam(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /** Whether an execution analysis scheme of the model (eb_execschemeentity) uses the data set. */
    public boolean checkQuoteByExec(Long modelId, Long datasetId) {
        return QueryServiceHelper.exists("eb_execschemeentity",
                new QFilter[]{new QFilter("model", "=", modelId).and("dataset", "=", datasetId)});
    }

    /** Orders the columns of a scheme by their order number. */
    public void sortByOrder(List<SchemeColSetting> settings) {
        settings.sort(Comparator.comparingInt(SchemeColSetting::getOrder));
    }

    /**
     * The columns of the scheme (eb_execcolentity), by order. The member data of a member column
     * is kept as JSON (jsondata).
     */
    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId) {
        List<SchemeColSetting> settings = new ArrayList<>(16);
        if (schemeId == null || schemeId == 0L) {
            return settings;
        }
        for (DynamicObject row : QueryServiceHelper.query(COL_ENTITY, COL_FIELDS,
                new QFilter("scheme", "=", schemeId).toArray(), "seq")) {
            SchemeColSetting setting = new SchemeColSetting();
            setting.setId(row.getLong("id"));
            setting.setNumber(row.getString("number"));
            setting.setShowName(row.getString("name"));
            setting.setDesc(row.getString("description"));
            setting.setShow(row.getBoolean("isshow"));
            setting.setAnalyseInfo(row.getString("analyseinfo"));
            setting.setOrder(row.getInt("seq"));
            setting.setSchemeId(schemeId);
            setting.setFormula(row.getString("formula"));
            String colType = row.getString("coltype");
            setting.setColType(colType == null || colType.isEmpty() ? null : SchemeColType.valueOf(colType));
            String json = row.getString("jsondata");
            setting.setDataMap(json == null || json.isEmpty() ? null : JSON.parseObject(json, Map.class));
            setting.setNew(false);
            settings.add(setting);
        }
        return settings;
    }

    /** The records (eb_execcolentity) of the columns, under their ids, to be saved. */
    public List<DynamicObject> convertSchemeSettingToDyn(List<SchemeColSetting> settings) {
        List<DynamicObject> rows = new ArrayList<>(settings.size());
        for (SchemeColSetting setting : settings) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(COL_ENTITY);
            if (setting.getId() != null && setting.getId() != 0L) {
                row.set("id", setting.getId());
            }
            row.set("number", setting.getNumber());
            row.set("name", setting.getShowName());
            row.set("description", setting.getDesc());
            row.set("isshow", Boolean.TRUE.equals(setting.getShow()));
            row.set("analyseinfo", setting.getAnalyseInfo());
            row.set("seq", setting.getOrder());
            row.set("scheme", setting.getSchemeId());
            row.set("formula", setting.getFormula());
            row.set("coltype", setting.getColType() == null ? null : setting.getColType().name());
            row.set("jsondata", setting.getDataMap() == null ? null : JSON.toJSONString(setting.getDataMap()));
            rows.add(row);
        }
        return rows;
    }

    /** The model the page was opened for (custom parameter modelId); 0 when none. */
    public Long getModelId(IFormView view) {
        return idParam(view, "modelId");
    }

    /** The business model the page was opened for (custom parameter bizModelId); 0 when none. */
    public Long getBizModelId(IFormView view) {
        return idParam(view, "bizModelId");
    }

    /** The data set the page was opened for (custom parameter datasetId); 0 when none. */
    public Long getDatasetId(IFormView view) {
        return idParam(view, "datasetId");
    }

    /**
     * The ids of the dimensions that control the budget of the page's data set: those of
     * eb_bgmcontroldimension for the model and the data set's business model.
     */
    public List<Long> getControlDimsByDataset(Long modelId, IFormView view) {
        List<Long> dimIds = new ArrayList<>(8);
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "businessmodel",
                new QFilter("id", "=", getDatasetId(view)).toArray());
        if (dataset == null) {
            return dimIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                new QFilter("model", "=", modelId).and("businessmodel", "=", dataset.getLong("businessmodel")).toArray())) {
            long dimId = row.getLong("entryentity.dimensionid");
            if (dimId != 0L && !dimIds.contains(dimId)) {
                dimIds.add(dimId);
            }
        }
        return dimIds;
    }

    /** Removes the temporary files a streamed workbook wrote. */
    public void deleteSXSSFTempFiles(SXSSFWorkbook workbook) {
        if (workbook != null) {
            workbook.dispose();
        }
    }

    /** The dimension with the id among the dimensions; null when none. */
    public Dimension getDimension(List<Dimension> dimensions, Long id) {
        for (Dimension dimension : dimensions) {
            if (Objects.equals(dimension.getId(), id)) {
                return dimension;
            }
        }
        return null;
    }

    /** The dimension with the number among the dimensions; null when none. */
    public Dimension getDimension(List<Dimension> dimensions, String number) {
        for (Dimension dimension : dimensions) {
            if (Objects.equals(dimension.getNumber(), number)) {
                return dimension;
            }
        }
        return null;
    }

    /** The dimensions with the number among the dimensions. */
    public List<Dimension> getDimensions(List<Dimension> dimensions, String number) {
        List<Dimension> result = new ArrayList<>(1);
        if (dimensions != null) {
            for (Dimension dimension : dimensions) {
                if (Objects.equals(dimension.getNumber(), number)) {
                    result.add(dimension);
                }
            }
        }
        return result;
    }

    /**
     * The type of a dimension shown beside it in a column's rows: a preset dimension is of its own
     * type (its number, e.g. Entity); any other is a user-defined dimension, of the type that
     * holds them (Project, the user-defined member tree).
     */
    public String getDimTypeId(String dimNumber) {
        SysDimensionEnum preset = SysDimensionEnum.getEnumByNumber(dimNumber);
        return preset == null ? SysDimensionEnum.Project.getNumber() : preset.getNumber();
    }

    /** Whether the column is the preset total of the amount range. */
    public boolean isAmountTotalColType(SchemeColSetting setting) {
        return SchemeColType.PRESET == setting.getColType() && AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(setting.getNumber());
    }

    /**
     * The default order of the row columns of a scheme: each row dimension, followed by the
     * properties of it that the scheme shows (rowdimprop_ and the property's id).
     */
    public List<String> getSchemeDefaultDimColOrder(SchemeDimension schemeDimension) {
        List<String> order = new ArrayList<>(16);
        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();
        for (Dimension dimension : schemeDimension.getRowDimensions()) {
            order.add(dimension.getNumber());
            List<PropertyObj> properties = dimProperties == null ? null : dimProperties.get(dimension.getNumber());
            if (properties != null) {
                for (PropertyObj property : properties) {
                    order.add("rowdimprop_" + property.getId());
                }
            }
        }
        return order;
    }

    /**
     * The group title over the row columns: a row dimension shown with properties of it groups its
     * member column and their columns under its name. By key of the column order (a dimension's
     * number, rowdimprop_ and a property's id); a column of no group is not in it.
     */
    public Map<String, String> getRowDimOrPropGroupTitle(List<Dimension> rowDimensions, List<String> dimColOrder,
                                                        MemberPropCache memberPropCache, IModelCacheHelper modelCacheHelper) {
        Map<String, String> titles = new LinkedHashMap<>(16);
        for (String key : dimColOrder) {
            if (!key.startsWith("rowdimprop_")) {
                continue;
            }
            CustomProperty property = memberPropCache.getProperty(Long.valueOf(key.substring("rowdimprop_".length())));
            Dimension dimension = property == null ? null : getDimension(rowDimensions, property.getDimId());
            if (dimension == null) {
                continue;
            }
            String title = modelCacheHelper.getDimension(dimension.getNumber()) == null ? dimension.getName()
                    : modelCacheHelper.getDimension(dimension.getNumber()).getName();
            titles.put(key, title);
            if (dimColOrder.contains(dimension.getNumber())) {
                titles.put(dimension.getNumber(), title);
            }
        }
        return titles;
    }

    /**
     * The sub items of the report's context menu item "relQueryExecuteRecord": the execution
     * records of the cell selected, or of every cell of the selected area.
     */
    public static List<Map<String, String>> getSubMenus() {
        List<Map<String, String>> menus = new ArrayList<>(2);
        menus.add(subMenu("relQueryExecuteRecord_cell", ResManager.loadKDString("当前单元格", "ExecuteAnalyseUtil_0", "epm-eb-business")));
        menus.add(subMenu("relQueryExecuteRecord_area", ResManager.loadKDString("选中区域", "ExecuteAnalyseUtil_1", "epm-eb-business")));
        return menus;
    }

    private static Map<String, String> subMenu(String key, String text) {
        Map<String, String> menu = new LinkedHashMap<>(2);
        menu.put("key", key);
        menu.put("text", text);
        return menu;
    }

    /** Opens the tip page (eb_tippage) showing the text; its closing comes back through the close call-back. */
    public void openTipPage(String tip, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_tippage");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("tip", tip);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** The grid of the view shows the columns of the layout (its fields, in order), in place of those it had. */
    public void updateGridColumns(EntryAp entryAp, IFormView view, String entryKey) {
        entryAp.setKey(entryKey);
        view.updateControlMetadata(entryKey, entryAp.createControl());
    }
}
