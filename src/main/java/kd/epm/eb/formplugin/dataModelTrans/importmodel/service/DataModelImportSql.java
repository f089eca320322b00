/*
 * Builds parameterized insert, delete and update SQL text for one table of an imported data model.
 * iniSqlStrs and iniSqlStrsV2 call getInsertSql, a delete builder and an update builder, and keep
 * only the non-blank results under the keys "insert", "delete" and "update". iniSqlValues creates
 * empty parameter-row lists under the same three keys, for the caller to fill. Which columns enter
 * insert and update statements is decided by DMSpecialFeildImport, reached through
 * getFeildImportInstance. The V1 methods take the delete relation field from JSON rows already in
 * memory, while the V2 methods read it from the first data file in the temp directory.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.FieldInfo;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class DataModelImportSql {
    /**
     * The relation field comes from imported data and is joined straight into the SQL text, so it
     * must be a letter or underscore followed by letters, digits or underscores: "fparentid"
     * matches, "fid; x" does not.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * The holder's static field is initialized when getInstance first touches the class, and the
     * JVM runs that initialization once.
     */
    private static class InnerClass {
        private static DataModelImportSql instance = new DataModelImportSql();
    }

    public static DataModelImportSql getInstance() {
        return DataModelImportSql.InnerClass.instance;
    }

    /**
     * Being protected rather than private lets a subclass be created and override
     * getFeildImportInstance.
     */
    protected DataModelImportSql() {

    }

    /**
     * Callers must check whether each key is present, because blank statements are left out; for
     * example, a table that is not a main table never gets an "update" entry. jsonCurTableAllDatas
     * must hold at least one row when the current main table is a key of languageChildTableMap,
     * because the delete builder reads element 0.
     */
    public Map<String, String> iniSqlStrs(JSONArray jsonCurTableAllDatas,
                                          Map<String, String> languageChildTableMap
                                            ,final DataModelInnerParam innerParam
                                            ) {

        Map<String, String> returns = new HashMap<>(16);

        TableEntity tableEntity=innerParam.getCurrentLine().getTableEntity();
        String sqlInsert = getInsertSql(tableEntity.getFields(),
                tableEntity.getTableName(), innerParam.getImportParam());

        String sqlDelete = getDeleteSql(languageChildTableMap,
                tableEntity.getTableName(),
                jsonCurTableAllDatas, innerParam.getCurrentLine().getMainTableName());

        String sqlUpdate = getUpdateSql(jsonCurTableAllDatas,
                tableEntity.getFields(),
                tableEntity.getTableName(),
                tableEntity.getPkids(),
                innerParam);

        if (StringUtils.isNotBlank(sqlInsert)) {
            returns.put("insert", sqlInsert);
        }

        if (StringUtils.isNotBlank(sqlDelete)) {
            returns.put("delete", sqlDelete);
        }

        if (StringUtils.isNotBlank(sqlUpdate)) {
            returns.put("update", sqlUpdate);
        }


        return returns;
    }

    /**
     * The delete file lookup uses the importParam argument, but the insert builder uses
     * innerParam.getImportParam(). "delete" is absent from the result when getDeleteSqlV2 finds no
     * data file and returns null.
     */
    public Map<String,String> iniSqlStrsV2(final  DataModelImportParam importParam,
                                           final Map<String, String> languageChildTableMap
                                           ,final DataModelInnerParam innerParam
    ) {

        Map<String, String> returns = new HashMap<>(16);

        TableEntity tableEntity=innerParam.getCurrentLine().getTableEntity();
        String sqlInsert = getInsertSql(tableEntity.getFields(),
                tableEntity.getTableName(), innerParam.getImportParam());

        String sqlDelete = getDeleteSqlV2(languageChildTableMap,
                tableEntity.getTableName(),
                importParam,
                innerParam);

        String sqlUpdate = getUpdateSqlV2(
                tableEntity.getFields(),
                tableEntity.getTableName(),
                tableEntity.getPkids(),
                innerParam);

        if (StringUtils.isNotBlank(sqlInsert)) {
            returns.put("insert", sqlInsert);
        }

        if (StringUtils.isNotBlank(sqlDelete)) {
            returns.put("delete", sqlDelete);
        }

        if (StringUtils.isNotBlank(sqlUpdate)) {
            returns.put("update", sqlUpdate);
        }


        return returns;
    }

    /**
     * Each list starts empty; a caller adds one Object[] per row, with its values in the order of
     * the matching statement's placeholders.
     */
    public Map<String,List<Object[]>>  iniSqlValues(){
        Map<String,List<Object[]>> sqlValues=new HashMap<>(16);
        List<Object[]> insertSqlList=new ArrayList<>(16)  ;
        List<Object[]> deleteSqlList=new ArrayList<>(16)  ;
        List<Object[]> updateSqlList=new ArrayList<>(16)  ;
        sqlValues.put("insert",insertSqlList);
        sqlValues.put("delete",deleteSqlList);
        sqlValues.put("update",updateSqlList);
        return  sqlValues;
    }

    /**
     * When the current main table is a key of languageChildTableMap, rows are deleted by the
     * "fatherrelationfield" value of the first JSON row. Otherwise the private builder falls back
     * to the table's FID name.
     */
    public String getDeleteSql(Map<String, String> languageChildTableMap, String table
                             ,JSONArray  jsonCurTableAllDatas
                             ,String mainTableThisTime) {
        if (languageChildTableMap.containsKey(mainTableThisTime)) {
            JSONObject jsonobj=(JSONObject) jsonCurTableAllDatas.get(0);
            String relationfield=jsonobj.getString("fatherrelationfield");
            return getDeleteSql(table,relationfield);

        }
        return getDeleteSql(table,null);
    }


    /**
     * The file is read as UTF-8, decoded through getEncryptJson and parsed as a JSON array, and
     * only its first row is used. When no data file is listed, the method returns null and no
     * delete statement is built. An IOException is rethrown as an unchecked RuntimeException.
     */
    public String getDeleteSqlV2(Map<String, String> languageChildTableMap, String table
            ,final DataModelImportParam importParam
            ,final DataModelInnerParam innerParam) {
        String mainTableThisTime=innerParam.getCurrentLine().getMainTableName();
        if (languageChildTableMap.containsKey(mainTableThisTime)) {
            List<String> fileNames= DataModelReadJsonFile.getInstance()
                    .getTableDataFiles(importParam.getIndexObject()
                            ,innerParam.getCurrentLine().getFormID()
                            ,table);
            if(CollectionUtils.isNotEmpty(fileNames)) {
                File datFile=new File(importParam.getTmpDir(), fileNames.get(0));
                try {
                    String encodeStr= FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                    Object dataJsonStr= DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                    JSONArray datas = JSONObject.parseArray((String)dataJsonStr);
                    JSONObject jsonobj=(JSONObject) datas.get(0);
                    String relationfield=jsonobj.getString("fatherrelationfield");
                    return getDeleteSql(table,relationfield);
                } catch (IOException e) {
                    throw  new RuntimeException(e);
                }
            }
            return null;
        }
        return getDeleteSql(table,null);
    }


    /**
     * An empty or null relation field falls back to DataModelTransEnum.getFIDName(table); any
     * other value must match COLUMN_NAME or an IllegalArgumentException is thrown. Example: table
     * t_x with "fentryid" gives "delete from t_x where fentryid = ? ".
     */
    private String getDeleteSql(String table,String relationfield){
        String fid = relationfield;
        if(StringUtils.isEmpty(fid)) {
            fid= DataModelTransEnum.getFIDName(table);
        } else if (!COLUMN_NAME.matcher(fid).matches()) {
            throw new IllegalArgumentException("Invalid relation field for table " + table);
        }

        String sql = "delete from " + table + " where "
                + fid + " = ? ";
        return sql;
    }

    /**
     * Returns null for any table DataModelUtil.isMainTable rejects. Otherwise it sets every column
     * that DMSpecialFeildImport accepts for update, except primary key columns, and matches the
     * row by FID. Example: columns fid, fnumber, fname with pkid [fid] give "update t set fnumber
     * = ?,fname = ? where fid = ? ", so the parameters are the set values in column order followed
     * by the FID.
     */
    public String getUpdateSql(JSONArray jsonCurTableAllDatas
                             ,List<FieldInfo> columnNames
                             ,String table
                             ,List<String> pkid
                             ,final DataModelInnerParam innerParam
                              ) {
        // 区分主从表
        Boolean isMainTable = DataModelUtil.isMainTable(table);
        if (!isMainTable) {
            return null;
        }

        StringBuilder strflag = new StringBuilder();
        if (CollectionUtils.isEmpty(columnNames)) {
            return "";
        }

        for (FieldInfo col : columnNames) {
            if (!getFeildImportInstance().isUpdateField(innerParam,table, col.getFieldName())) {
                continue;
            }
            // Primary key columns are not listed in the set clause.
            if (isMainTable && pkid.contains(col.getFieldName())) {
                continue;
            }
            strflag.append(StringUtils.join(new String[] {
                    col.getFieldName(), " = ?,"}));
        }
        // Strips the trailing comma, so "a = ?,b = ?," becomes "a = ?,b = ?". If every column was
        // filtered out, there is nothing to set and "" is returned, which iniSqlStrs drops.
        if (strflag.length() == 0) {
            return "";
        }
        String values = strflag.substring(0, strflag.length() - 1);

        String FID =DataModelTransEnum.getFIDName(table);
        String where = " where " + FID+ " = ? ";
        String sql = "update " + table + " set " + values + where;
        return sql;
    }

    /**
     * Builds the same statement as getUpdateSql and follows the same rules, but takes no JSON
     * rows.
     */
    public String getUpdateSqlV2(
            List<FieldInfo> columnNames
            ,String table
            ,List<String> pkid
            ,final DataModelInnerParam innerParam
    ) {
        // 区分主从表
        Boolean isMainTable = DataModelUtil.isMainTable(table);
        if (!isMainTable) {
            return null;
        }

        StringBuilder strflag = new StringBuilder();
        if (CollectionUtils.isEmpty(columnNames)) {
            return "";
        }

        for (FieldInfo col : columnNames) {
            if (!getFeildImportInstance().isUpdateField(innerParam,table, col.getFieldName())) {
                continue;
            }
            if (isMainTable && pkid.contains(col.getFieldName())) {
                continue;
            }
            strflag.append(StringUtils.join(new String[] {
                    col.getFieldName(), " = ?,"}));
        }
        if (strflag.length() == 0) {
            return "";
        }
        String values = strflag.substring(0, strflag.length() - 1);

        String FID =DataModelTransEnum.getFIDName(table);
        String where = " where " + FID+ " = ? ";
        String sql = "update " + table + " set " + values + where;
        return sql;
    }

    /**
     * Each accepted field adds its name to the column list and one "?" to the values list, so both
     * keep the same order. Example: accepted fid and fnumber give "insert into t (fid,fnumber)
     * values (?,?)". An empty or null field list returns "".
     */
    public  String getInsertSql(List<FieldInfo> fieldInfos, String table,final DataModelImportParam importParam) {
        StringJoiner joiner = new StringJoiner(",");
        StringBuilder strflag = new StringBuilder();
        if (CollectionUtils.isEmpty(fieldInfos)) {
            return "";
        }
        for (FieldInfo fieldInfo : fieldInfos) {
            if (!getFeildImportInstance().isInsertField(importParam,table, fieldInfo.getFieldName())) {
                continue;
            }
            strflag.append("?,");
            joiner.add(fieldInfo.getFieldName());
        }
        String values = strflag.substring(0, strflag.length() - 1);

        String sql = "insert into " + table + " (" + joiner.toString() + ")  values (" + values + ")";

        return sql;
    }

    /**
     * Returns the DMSpecialFeildImport singleton, whose isInsertField and isUpdateField filter the
     * columns; a subclass can return another instance.
     */
    protected DMSpecialFeildImport getFeildImportInstance(){
        return DMSpecialFeildImport.getInstance();
    }
}
