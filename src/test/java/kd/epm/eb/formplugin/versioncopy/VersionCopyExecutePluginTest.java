package kd.epm.eb.formplugin.versioncopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.olap.impl.store.OlapFactTable;

public class VersionCopyExecutePluginTest {
    private static final String M = "96300000000";

    private static String job(String tarVersion) {
        String cond = "[{\\'dimNumber\\':\\'DataType\\',\\'type\\':\\'0\\',\\'conditions\\':[{\\'id\\':\\'96300000031\\',\\'number\\':\\'Budget\\',\\'range\\':\\'10\\'}]},"
                + "{\\'dimNumber\\':\\'BudgetPeriod\\',\\'type\\':\\'0\\',\\'conditions\\':[{\\'id\\':\\'96300000041\\',\\'number\\':\\'FY2026\\',\\'range\\':\\'10\\'}]}]";
        String cell = "insert into t_eb_olapfact values (" + M + ", 96300000003, \\u0027Account=%s|BudgetPeriod=FY2026|DataType=Budget|Version=%s\\u0027, %s, null)";
        return "{'kind':'form','plugin':'kd.epm.eb.formplugin.versioncopy.VersionCopyExecutePlugin','formId':'eb_executeversioncopy',"
                + "'parentFormId':'eb_versioncopylist','params':{'pkid':96300000090},"
                + "'controls':{'execute':'kd.bos.form.control.Button','progressbarap':'kd.bos.form.control.ProgressBar','percent':'kd.bos.form.control.Label'},"
                + "'fields':{'eb_executeversioncopy':{'srcversionid':'ref:epm_versionmembertree','tarversionid':'ref:epm_versionmembertree',"
                + "'bizmodel':'ref:eb_businessmodel','dim':'ref:epm_dimension','dim_trial_src':'ref:epm_audittrialmembertree','dim_trial_tar':'ref:epm_audittrialmembertree'},'epm_versionmembertree':{'name':'lang'}},"
                + "'entries':{'entryentity':['dim','member','dimview','variation'],'src_trial_ent':['dim_trial_src'],'tar_trial_ent':['dim_trial_tar']},"
                + "'data':{'epm_model':[{'id':" + M + ",'number':'VCE','name':'VCE','reporttype':'7'}],"
                + "'eb_businessmodel':[{'id':96300000002,'number':'BM','name':'BM','model':" + M + "}],"
                + "'epm_dimension':[{'id':96300000011,'model':" + M + ",'number':'Version','dseq':1,'membermodel':'epm_versionmembertree'},"
                + "{'id':96300000012,'model':" + M + ",'number':'DataType','dseq':2,'membermodel':'epm_datatypemembertree'},"
                + "{'id':96300000013,'model':" + M + ",'number':'BudgetPeriod','dseq':3,'membermodel':'epm_periodmembertree'},"
                + "{'id':96300000015,'model':" + M + ",'number':'Account','dseq':4,'membermodel':'epm_accountmembertree'}],"
                + "'eb_dataset':[{'id':96300000003,'number':'DS','name':'数据集','model':" + M + ",'businessmodel':96300000002,"
                + "'entryentity':[{'datasetdim':96300000011},{'datasetdim':96300000012},{'datasetdim':96300000013},{'datasetdim':96300000015}]}],"
                + "'epm_versionmembertree':[{'id':96300000021,'model':" + M + ",'number':'V1','name':'V1'},{'id':96300000022,'model':" + M + ",'number':'V2','name':'V2'}],"
                + "'epm_datatypemembertree':[{'id':96300000031,'model':" + M + ",'dimension':96300000012,'number':'Budget','name':'预算'}],"
                + "'epm_periodmembertree':[{'id':96300000041,'model':" + M + ",'dimension':96300000013,'number':'FY2026','name':'2026'}],"
                + "'epm_accountmembertree':[{'id':96300000061,'model':" + M + ",'dimension':96300000015,'number':'A1','name':'收入','isleaf':true},"
                + "{'id':96300000062,'model':" + M + ",'dimension':96300000015,'number':'A2','name':'成本','isleaf':true}],"
                + "'eb_versioncopyscheme':[{'id':96300000090,'model':{'id':" + M + "},'businessmodel':{'id':96300000002},'schemename':'V1到V2',"
                + "'schemenum':'VC-001','schemetype':'0','srcversion':{'id':96300000021},'tarversion':{'id':" + tarVersion + "},'billstatus':0,"
                + "'dimmemberjson':'" + cond + "'}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null,"
                + " fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))',"
                + "'delete from t_eb_olapfact where fmodelid = " + M + "','" + String.format(cell, "A1", "V1", "100") + "','"
                + String.format(cell, "A2", "V1", "250") + "','" + String.format(cell, "A1", "V2", "7") + "'],"
                + "'actions':[{'click':'execute'},{'confirm':{'callBackId':'copy_comfirm','result':'Yes'}}]}";
    }

    @Test
    public void copiesTheSourceVersionsValuesOverTheTargetsAfterConfirming() throws Exception {
        String out = Jobs.run(job("96300000022"));
        assertTrue(out, out.contains("confirm [copy_comfirm]: 目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。"));
        assertTrue(out, out.contains("msg=版本复制成功。"));
        assertTrue(out, out.contains("account={\"datasetName\":\"数据集\",\"exeDim\":\"Account\",\"memberList\":[\"A1\",\"A2\"]}"));
        assertTrue(out, out.contains("saved: eb_versioncopyscheme {id=96300000090, billstatus=1"));
        Map<String, String> target = new TreeMap<>();
        OlapFactTable.query(Long.valueOf(M), 96300000003L, Map.of("Version", Set.of("V2")))
                .forEach((cell, value) -> target.put(cell, ((BigDecimal) value).toPlainString()));
        assertEquals("{Account=A1|BudgetPeriod=FY2026|DataType=Budget|Version=V2=100, Account=A2|BudgetPeriod=FY2026|DataType=Budget|Version=V2=250}",
                target.toString());
    }

    @Test
    public void aSchemeOntoItsOwnVersionIsRefused() throws Exception {
        String out = Jobs.run(job("96300000021"));
        assertTrue(out, out.contains("tip: 源版本和目标版本不允许相同。"));
        assertTrue(out, !out.contains("saved: eb_versioncopyrecord"));
    }
}
