package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTaskTest;

public class DataModelImportBillPluginTest {
    /** A model file as the export writes it: model M1 (7) with the dimensions Entity and Account. */
    private static final String FILE = "{'epm_model':{'t_eb_model':[{'fathertable':'t_eb_model','fatherrelationfield':'FID'},"
            + "{'FID':'7','FSHOWNUMBER':'M1','FREPORTTYPE':'2'}],"
            + "'t_eb_model_l':[{'fathertable':'t_eb_model','fatherrelationfield':'FID'},{'FPKID':'71','FID':'7','FLOCALEID':'zh_CN','FNAME':'模型一'}]},"
            + "'epm_dimension':{'t_eb_dimension':[{'fathertable':'t_eb_dimension','fatherrelationfield':'FMODELID'},"
            + "{'FID':'21','FNUMBER':'Entity','FSHORTNUMBER':'E','FMODELID':'7'},{'FID':'22','FNUMBER':'Account','FSHORTNUMBER':'A','FMODELID':'7'}]}}";

    private static String run(String targetShortNumber) throws Exception {
        String file = JSON.toJSONString(FILE.replace('\'', '"')).replace('"', '\'');
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataModelTrans.DataModelImportBillPlugin','formId':'eb_datamodelimport','appId':'bgmd',"
                + "'controls':{'attachment':'kd.bos.form.control.AttachmentPanel','model':'kd.bos.form.field.BasedataEdit'},"
                + "'fields':{'eb_datamodelimport':{'model':'ref:epm_model','isbreakimport':'bool','isskiperrdata':'bool','usesync':'bool','importvariableset':'bool','test':'bool'}},"
                + "'defaults':{'eb_datamodelimport':{'import':'10','isbreakimport':false,'isskiperrdata':false,'usesync':false,'importvariableset':false,'test':false}},"
                + "'data':{'eb_global_param':[{'id':1,'dmimportpreversion':true}],'epm_model':[{'id':7,'number':'M1','shownumber':'M1','name':'模型一','reporttype':'2'}],"
                + "'epm_dimension':[{'id':21,'number':'Entity','shortnumber':'" + targetShortNumber + "','model':7}]},"
                + DataModelExportTaskTest.tablesAndSql("drop table t_eb_model", "drop table t_eb_dimension",
                        "create table t_eb_model (fid bigint, fshownumber varchar(50), freporttype varchar(5))",
                        "insert into t_eb_model values (7, $$M1$$, $$2$$)",
                        "create table t_eb_model_l (fpkid bigint, fid bigint, flocaleid varchar(10), fname varchar(50))",
                        "create table t_eb_dimension (fid bigint, fnumber varchar(50), fshortnumber varchar(10), fmodelid bigint)",
                        "insert into t_eb_dimension values (21, $$Entity$$, $$E$$, 7)") + ","
                + "'actions':[{'set':['import','20']},{'set':['model',7]},{'set':['importtype','2']},"
                + "{'upload':['attachment',[{'name':'M1.json','text':" + file + "}]]},{'click':'btnsure'},"
                + "{'confirm':{'callBackId':'covermodel','result':'Yes'}}]}");
    }

    @Test
    public void importsAModelFileBackIntoItsModel() throws Exception {
        String out = run("E");
        Matcher detail = Pattern.compile("opened: eb_importdetail .*\\{detail=(\\S+)}").matcher(out);
        assertTrue(out, out.contains("confirm [covermodel]: 是否增量导入到目标体系?") && detail.find());
        // the dimension the model lacked is added, the one it has is kept
        assertEquals("{add={t_eb_dimension=1}, update={}}", String.valueOf((Object) SerializationUtils.deSerializeFromBase64(detail.group(1))));
        List<String> dimensions = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("epm"), "select fnumber from t_eb_dimension where fmodelid = 7 order by fnumber")) {
            rows.forEach(row -> dimensions.add(row.getString("fnumber")));
        }
        assertEquals("[Account, Entity]", dimensions.toString());
        // a dimension of the same number but another short number in the model: not imported
        out = run("X");
        assertTrue(out, out.contains("导入体系和目标体系都存在编码Entity的维度，但简码不同;不允许导入。") && !out.contains("confirm"));
    }
}
