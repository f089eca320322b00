package kd.epm.eb.formplugin.dataModelTrans.util;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;

/**
 * Common work of the model transfer: the table layout read from an exported file, the values of
 * a file line, the records of a table in the target model, the models by number, and the file a
 * user downloads.
 *
 * An exported table is a JSON array: first a header {fathertable, fatherrelationfield}, then one
 * object per record, its columns upper-cased and its values as text.
 */
public final class DataModelCommon {

    private static final DataModelCommon INSTANCE = new DataModelCommon();
    private static final DBRoute ROUTE = DBRoute.of("epm");
    /** How long a downloadable export is kept, in seconds. */
    private static final int DOWNLOAD_TIMEOUT = 2 * 60 * 60;

    private DataModelCommon() {
    }

    public static DataModelCommon getInstance() {
        return INSTANCE;
    }

    /**
     * The layout of a table of the file: its columns (from its first record), its key columns and
     * the database columns the file has values for.
     */
    public TableEntity getTableEntity(String tableName, JSONArray tableDatas) {
        TableEntity tableEntity = new TableEntity();
        String table = tableName.toLowerCase(Locale.ROOT);
        tableEntity.setTableName(table);
        Set<String> columns = new LinkedHashSet<>(16);
        if (tableDatas != null && tableDatas.size() > 1) {
            Object first = tableDatas.get(1);
            if (first instanceof JSONObject) {
                columns.addAll(((JSONObject) first).keySet());
            }
        }
        tableEntity.setColumns(columns);
        tableEntity.setPkids(getPkids(table, columns));
        tableEntity.setFields(getFields(table, columns));
        return tableEntity;
    }

    private List<String> getPkids(String table, Set<String> columns) {
        List<String> pkids = new ArrayList<>(1);
        if (DataModelUtil.isMainTable(table)) {
            pkids.add(DataModelTransEnum.getFIDName(table));
            return pkids;
        }
        for (String key : new String[] {"FPKID", "FDETAILID", "FENTRYID"}) {
            if (columns.contains(key)) {
                pkids.add(key);
                return pkids;
            }
        }
        String fid = DataModelTransEnum.getFIDName(table);
        if (fid != null && columns.contains(fid)) {
            pkids.add(fid);
        }
        return pkids;
    }

    /** The database columns of the table that the file has, with their types. */
    private List<FieldInfo> getFields(String table, Set<String> columns) {
        List<FieldInfo> fields = new ArrayList<>(columns.size());
        String sql = "select column_name, data_type from information_schema.columns where lower(table_name) = ?";
        try (DataSet ds = DB.queryDataSet("DataModelCommon.getFields", ROUTE, sql, table)) {
            for (Row row : ds) {
                String column = row.getString(0).toUpperCase(Locale.ROOT);
                if (columns.isEmpty() || columns.contains(column)) {
                    fields.add(new FieldInfo(column, row.getString(1).toLowerCase(Locale.ROOT)));
                }
            }
        }
        return fields;
    }

    /** The value of this column in a file line, or null when the file has no such column. */
    public String getFieldValueFromJson(JSONObject line, String fieldName, Set<String> columns) {
        if (line == null || fieldName == null) {
            return null;
        }
        String key = fieldName.toUpperCase(Locale.ROOT);
        if (columns != null && !columns.isEmpty() && !columns.contains(key)) {
            return null;
        }
        return line.getString(key);
    }

    /** The records of the table that belong to the model (and meet the table's transfer condition). */
    public DataSet queryRecordByTableName(Long modelId, String tableName) {
        String modelField = DataModelTransEnum.getModelFilterNameByTableName(tableName);
        String condition = DataModelTransEnum.getFilterConditionByTableName(tableName);
        StringBuilder sql = new StringBuilder("select * from ").append(tableName);
        List<Object> params = new ArrayList<>(1);
        String and = " where ";
        if (modelField != null && !modelField.isEmpty() && !"FID".equalsIgnoreCase(modelField)) {
            sql.append(and).append(modelField).append(" = ?");
            params.add(modelId);
            and = " and ";
        }
        if (condition != null && !condition.trim().isEmpty()) {
            sql.append(and).append(condition);
        }
        return DB.queryDataSet("DataModelCommon.queryRecordByTableName", ROUTE, sql.toString(), params.toArray());
    }

    /** The id of the model with this number (and name and type when given); 0 when there is none. */
    public Long isExistAndModelID(String number, String name, String modelType) {
        if (number == null) {
            return 0L;
        }
        QFilter filter = new QFilter("shownumber", "=", number);
        if (name != null && !name.isEmpty()) {
            filter.and(new QFilter("name", "=", name));
        }
        if (modelType != null && !modelType.isEmpty()) {
            filter.and(new QFilter("reporttype", "=", modelType));
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", filter.toArray());
        return model == null ? 0L : model.getLong("id");
    }

    public boolean isModelExist(Long modelId) {
        return modelId != null && QueryServiceHelper.exists("epm_model", new QFilter("id", "=", modelId).toArray());
    }

    /** Whether the import stops here: it is set to stop on errors and found some. */
    public boolean isBreakImport(DataModelImportResult result, DataModelImportParam importParam) {
        if (result == null || importParam == null || !importParam.isBreakImport()) {
            return false;
        }
        return result.isHasErrorData() || (result.getTipInfosMust() != null && !result.getTipInfosMust().isEmpty());
    }

    public String getStackTraceStr(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * Keeps the export (text, bytes or a JSON object) as a downloadable file named after the
     * model; returns its url.
     */
    public String downloadJsonFile(Object content, String modelNumber) {
        byte[] bytes;
        if (content instanceof byte[]) {
            bytes = (byte[]) content;
        } else if (content instanceof String) {
            bytes = ((String) content).getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = JSON.toJSONString(content).getBytes(StandardCharsets.UTF_8);
        }
        String name = (modelNumber == null ? "model" : modelNumber) + ".json";
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(bytes), DOWNLOAD_TIMEOUT);
    }
}
