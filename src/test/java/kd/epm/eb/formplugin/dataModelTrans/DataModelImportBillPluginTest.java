package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTaskTest;

public class DataModelImportBillPluginTest {
    /** Imports the uploaded file into model M1 (7) that holds the dimension Entity with the short number given. */
    private static String run(String upload, String targetShortNumber) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataModelTrans.DataModelImportBillPlugin','formId':'eb_datamodelimport','appId':'bgmd',"
                + "'controls':{'attachment':'kd.bos.form.control.AttachmentPanel','model':'kd.bos.form.field.BasedataEdit'},"
                + "'fields':{'eb_datamodelimport':{'model':'ref:epm_model','isbreakimport':'bool','isskiperrdata':'bool','usesync':'bool','importvariableset':'bool','test':'bool'}},"
                + "'defaults':{'eb_datamodelimport':{'import':'10','isbreakimport':false,'isskiperrdata':false,'usesync':false,'importvariableset':false,'test':false}},"
                + "'data':{'epm_model':[{'id':7,'number':'M1','shownumber':'M1','name':'模型一','reporttype':'2'}],"
                + "'epm_dimension':[{'id':21,'number':'Entity','shortnumber':'" + targetShortNumber + "','model':7}]},"
                + DataModelExportTaskTest.tablesAndSql("drop table t_eb_model", "drop table t_eb_dimension",
                        "create table t_eb_model (fid bigint, fshownumber varchar(50), fname varchar(50), freporttype varchar(5))",
                        "insert into t_eb_model values (7, $$M1$$, $$模型一$$, $$2$$)",
                        "create table t_eb_dimension (fid bigint, fnumber varchar(50), fname varchar(50), fshortnumber varchar(10), fmodelid bigint)",
                        "insert into t_eb_dimension values (21, $$Entity$$, $$组织$$, $$" + targetShortNumber + "$$, 7)") + ","
                + "'actions':[{'set':['import','20']},{'set':['model',7]},{'set':['importtype','2']},"
                + "{'upload':['attachment',[" + upload + "]]},{'click':'btnsure'},"
                + "{'confirm':{'callBackId':'covermodel','result':'Yes'}}]}");
    }

    @Test
    public void importsTheExportedZipIntoAModel() throws Exception {
        // the zip that the export writes (index.dat and the tables' data files), as the user downloads and uploads it
        String upload = "{'name':'M1.zip','file':'" + Jobs.file(DataModelExportTaskTest.export()).toString().replace('\\', '/') + "'}";
        String out = run(upload, "E");
        Matcher detail = Pattern.compile("opened: eb_importdetail .*\\{detail=(\\S+)}").matcher(out);
        assertTrue(out, out.contains("confirm [covermodel]: 是否增量导入到目标体系?") && detail.find());
        // the dimension the model lacked is added, the one it has is kept
        assertEquals("{add={t_eb_dimension=1}, update={}}", String.valueOf((Object) SerializationUtils.deSerializeFromBase64(detail.group(1))));
        List<String> dimensions = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("epm"), "select fnumber, fshortnumber from t_eb_dimension where fmodelid = 7 order by fnumber")) {
            rows.forEach(row -> dimensions.add(row.getString("fnumber") + "/" + row.getString("fshortnumber")));
        }
        assertEquals("[Account/A, Entity/E]", dimensions.toString());
        // a dimension of the same number but another short number in the model: not imported
        out = run(upload, "X");
        assertTrue(out, out.contains("导入体系和目标体系都存在编码Entity的维度，但简码不同;不允许导入。") && !out.contains("confirm ["));
        // a file of the older format (plain JSON): refused unless the global parameter allows it
        out = run("{'name':'M1.json','text':'{}'}", "E");
        assertTrue(out, out.contains("tip: 不支持旧版本的模型文件导入，请重新导出最新版本的模型文件。") && !out.contains("confirm ["));
    }
}
