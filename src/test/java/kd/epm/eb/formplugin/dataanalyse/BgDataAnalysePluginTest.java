package kd.epm.eb.formplugin.dataanalyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.formplugin.Jobs;

public class BgDataAnalysePluginTest {
    private static final long MODEL = 93900000001L;

    private static String run(String perm, String actions) throws Exception {
        String m = String.valueOf(MODEL);
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataanalyse.BgDataAnalysePlugin','formId':'eb_dataanalyse',"
                + "'params':{'MODELID':" + m + "},'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'fields':{'eb_dataanalyse':{'model':'ref:epm_model','busmodel':'ref:eb_businessmodel','dataset':'ref:eb_dataset'}},"
                + "'entries':{'dimensions':['dimnumber','dimname','membernums'],'entryentity':['orgunit','account','metric','value','table']},"
                + "'data':{'epm_model':[{'id':" + m + ",'number':'M1'}]," + perm
                + "'eb_businessmodel':[{'id':51,'number':'B1','model':" + m + "}],'eb_dataset':[{'id':61,'number':'DS1','model':" + m + ",'businessmodel':51,"
                + "'entryentity':[{'datasetdim':1},{'datasetdim':2},{'datasetdim':3}]}],"
                + "'epm_dimension':[{'id':1,'model':" + m + ",'number':'Entity','name':'组织','dseq':1},"
                + "{'id':2,'model':" + m + ",'number':'Account','name':'科目','dseq':2,'membermodel':'epm_accountmembertree'},"
                + "{'id':3,'model':" + m + ",'number':'Metric','name':'度量','dseq':3,'membermodel':'epm_metricmembertree'}],"
                + "'epm_entitymembertree':[{'id':11,'model':" + m + ",'dimension':1,'number':'E1','name':'华东','isleaf':true,'dseq':1},"
                + "{'id':12,'model':" + m + ",'dimension':1,'number':'E2','name':'华南','isleaf':true,'dseq':2}],"
                + "'epm_accountmembertree':[{'id':21,'model':" + m + ",'dimension':2,'number':'A1','name':'收入','isleaf':true,'dseq':1}],"
                + "'epm_metricmembertree':[{'id':31,'model':" + m + ",'dimension':3,'number':'Money','name':'金额','isleaf':true,'dseq':1}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null,"
                + " fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))',"
                + "'delete from t_eb_olapfact where fmodelid = " + m + "',"
                + "'insert into t_eb_olapfact values (" + m + ", 61, \\u0027Account=A1|Entity=E1|Metric=Money\\u0027, 100, null)',"
                + "'insert into t_eb_olapfact values (" + m + ", 61, \\u0027Account=A1|Entity=E2|Metric=Money\\u0027, 250, null)'],"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void theQueryListsTheStoredCellsOfTheChosenMembers() throws Exception {
        String perm = "'epm_modelperm':[{'id':1,'model':" + MODEL + ",'modelpermentry':[{'etype':'bos_user','eusers':1}]}],";
        String out = run(perm, "{'itemClick':['toolbarap','btnquerydata']},{'itemClick':['toolbarap','btnexportfile']},{'set':['membernums','E2',0]},"
                + "{'itemClick':['toolbarap','btnquerydata']}");
        assertTrue(out, Jobs.shown(out).contains("entryentity=[{table=shrek, value=2.5E+2, orgunit=华南\r\nE2,"
                + " account=收入\r\nA1, metric=金额\r\nMoney}]"));
        assertTrue(out, out.contains("state: btncleardata.enable = true"));
        // the export of both cells: a column (two for a dimension: number and name) for each column of the grid
        String url = out.substring(out.indexOf("client action: download ") + 24).split("\\s")[0];
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            StringBuilder cells = new StringBuilder();
            book.getSheetAt(0).forEach(row -> row.forEach(cell -> cells.append(cell.getColumnIndex() == 0 ? "\n" : "|").append(cell)));
            assertEquals("\n组织编码|组织名称|科目编码|科目名称|度量编码|度量名称|数值|数据表|主键\nE1|华东|A1|收入|Money|金额|100|shrek|\n"
                    + "E2|华南|A1|收入|Money|金额|250|shrek|", cells.toString());
        }
    }

    @Test
    public void onlyTheModelsManagerMayQuery() throws Exception {
        String out = run("", "{'itemClick':['toolbarap','btnquerydata']}");
        assertTrue(out, out.contains("tip: 非体系管理员，无权限操作。"));
        assertFalse(out, out.contains("table=shrek"));
    }
}
