/*
 * Builds the scripts that run the data-model export task for model M1 with dimensions Entity and
 * Account, then checks the result. The serialized import result counts rows added per table. The
 * zip holds only .dat entries, each Base64-serialized text, and index.dat names feature version v2
 * and points to each table's data files. tablesAndSql and export are public, so another test can
 * reuse the same tables and the same exported zip.
 */
package kd.epm.eb.formplugin.dataModelTrans.async.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

public class DataModelExportTaskTest {
    /** The tables of the transfer's forms (and of their multi-language texts), as the host's metadata names them, each created empty unless given. */
    public static String tablesAndSql(String... sql) {
        // Two parts are built side by side: tables maps each DataModelTransEnum form id to its
        // lower-cased table name, and sql lists the statements to run.
        StringBuilder tables = new StringBuilder("'tables':{");
        StringBuilder create = new StringBuilder("'sql':[");
        for (DataModelTransEnum form : DataModelTransEnum.values()) {
            tables.append('\'').append(form.getFormID()).append("':'").append(form.getTableName().toLowerCase()).append("',");
            // A model filter column is added only when the enum names one other than fid, since
            // fid is already the first column.
            String model = form.getFilterModelField().isEmpty() || "fid".equalsIgnoreCase(form.getFilterModelField()) ? "" : ", " + form.getFilterModelField() + " bigint";
            // Only the first space-separated word of the filter condition is used as a column
            // name, and it comes with fparentid and fisleaf columns.
            String condition = form.getFilterCondition().isEmpty() ? "" : ", " + form.getFilterCondition().split(" ")[0]
                    + " varchar(10), fparentid bigint, fisleaf varchar(1)";
            String relation = form.getRelationField().isEmpty() || "fid".equalsIgnoreCase(form.getRelationField()) ? "" : ", " + form.getRelationField() + " bigint";
            create.append("'create table if not exists ").append(form.getTableName()).append(" (fid bigint, fnumber varchar(50)")
                    .append(model).append(condition).append(relation).append(")',");
            // Each table also gets an _l table for multi-language names, keyed by fpkid and fid.
            create.append("'create table if not exists ").append(form.getTableName()).append("_l (fpkid bigint, fid bigint, flocaleid varchar(10), fname varchar(50))',");
        }
        // Caller statements follow all create statements, so they can drop and rebuild any table
        // made above, as export does for t_eb_model and t_eb_dimension.
        for (String statement : sql) {
            create.append('\'').append(statement).append("',");
        }
        // Every item was appended with a trailing comma; the two replaces drop the last one before
        // each closing brace or bracket, so even an empty list comes out as {} or [].
        return tables.append("},").append(create).append(']').toString().replace(",}", "}").replace(",]", "]");
    }

    /** Exports model M1 (7) with its dimensions Entity (E) and Account (A), as the default (v2) export does; what it printed. */
    public static String export(String... sql) throws Exception {
        // The whole model is exported (OutputTypeEnum.ALL) on a single thread, and the request
        // wraps this one param under the number M1.
        DataModelExportParam param = new DataModelExportParam();
        param.setModelid(7L);
        param.setModelNumber("M1");
        param.setExportType(OutputTypeEnum.ALL);
        param.setUseMultiThread(false);
        String request = SerializationUtils.serializeToBase64(new DataModelExportRequest(Collections.singletonList(param), "M1", 0L));
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTask',"
                + "'params':{'dataModelExportRequest':'" + request + "'},"
                + "'data':{'epm_model':[{'id':7,'number':'M1','shownumber':'M1','name':'模型一'}],"
                + "'epm_dimension':[{'id':21,'number':'Entity','name':'组织','model':7,'membermodel':'epm_entitymembertree'},"
                + "{'id':22,'number':'Account','name':'科目','model':7,'membermodel':'epm_accountmembertree'}]},"
                + tablesAndSql(Stream.concat(Stream.of("drop table t_eb_model", "drop table t_eb_dimension",
                        "create table t_eb_model (fid bigint, fshownumber varchar(50), fname varchar(50), freporttype varchar(5))",
                        "insert into t_eb_model values (7, $$M1$$, $$模型一$$, $$2$$)",
                        "insert into t_eb_model_l values (71, 7, $$zh_CN$$, $$模型一$$)",
                        "create table t_eb_dimension (fid bigint, fnumber varchar(50), fname varchar(50), fshortnumber varchar(10), fmodelid bigint)",
                        "insert into t_eb_dimension values (21, $$Entity$$, $$组织$$, $$E$$, 7), (22, $$Account$$, $$科目$$, $$A$$, 7)"),
                        Stream.of(sql)).toArray(String[]::new)) + "}");
        // Every caller fails here unless the task reported success, so the output it returns
        // always names a finished export.
        assertTrue(out, out.contains(", status=success"));
        return out;
    }

    @Test
    public void exportsAModelOfTwoDimensions() throws Exception {
        String out = export();
        // The Base64 text between exportResult= and ', status=success' is deserialized into the
        // import result.
        Matcher exported = Pattern.compile("exportResult=(\\S+), status=success").matcher(out);
        assertTrue(out, exported.find());
        DataModelImportResult result = (DataModelImportResult) SerializationUtils.deSerializeFromBase64(exported.group(1));
        // the file holds the model and its two dimensions, as the check of its import counts them
        assertEquals("{t_eb_model=1, t_eb_dimension=2}", result.getAddMap().toString());
        // the zip holds the index (v2) and the tables' data files, nothing else: the dimensions' file has both dimensions
        Map<String, String> files = new HashMap<>();
        // Each entry's bytes are read as UTF-8 text and deserialized from Base64, so every entry
        // must hold such text.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Jobs.file(out)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                assertTrue(entry.getName(), entry.getName().endsWith(".dat"));
                files.put(entry.getName(), SerializationUtils.deSerializeFromBase64(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        JSONObject index = JSON.parseObject(files.get("index.dat"));
        assertEquals("v2", index.getString("featureVersion"));
        // index.dat maps a form id to a table name to a list of file names; the first file listed
        // for t_eb_dimension holds the dimension rows, with upper-case column keys.
        String dimensions = files.get(index.getJSONObject("epm_dimension").getJSONArray("t_eb_dimension").getString(0));
        assertTrue(dimensions, dimensions.contains("\"FNUMBER\":\"Entity\"") && dimensions.contains("\"FNUMBER\":\"Account\""));
        // without a request there is nothing to export
        out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTask','params':{}}");
        // With empty params the task only reports progress 100 and emits no data line.
        assertTrue(out, out.contains("progress: 100") && !out.contains("data:"));
    }

    @Test
    public void exportsATableThatHoldsItsIdAlone() throws Exception {
        // a main table with no column but its id has nothing to update: its row is still exported and checked
        String out = export("drop table t_eb_analysiscanvas", "create table t_eb_analysiscanvas (fid bigint)", "insert into t_eb_analysiscanvas values (5)");
        Matcher exported = Pattern.compile("exportResult=(\\S+), status=success").matcher(out);
        assertTrue(out, exported.find());
        DataModelImportResult result = (DataModelImportResult) SerializationUtils.deSerializeFromBase64(exported.group(1));
        // The single row of the id-only table is counted as 1, beside the model's 1 and the
        // dimensions' 2.
        assertEquals("{t_eb_model=1, t_eb_dimension=2, t_eb_analysiscanvas=1}", result.getAddMap().toString());
    }
}
