package kd.epm.eb.formplugin.memberedit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MetricMemberEditTest {
    /** Model 7716's metric dimension: the root and Money, the data set 61 holding a cell of Money. */
    private static String run(String open, String actions) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.memberedit.MetricMemberEdit','formId':'epm_metricmembertree','appId':'bgmd',"
                + open + "'data':{'epm_model':[{'id':7716,'number':'M7','shownumber':'M7','reporttype':'2'}],"
                + "'epm_dimension':[{'id':8,'number':'Metric','name':'度量','model':7716,'membermodel':'epm_metricmembertree','dseq':1}],"
                + "'eb_dataset':[{'id':61,'number':'DS1','name':'DS1','model':7716,'entryentity':[{'datasetdim':{'id':8}}]}],"
                + "'epm_metricmembertree':[{'id':80,'number':'Metric','name':'度量','model':7716,'dimension':8,'isleaf':false,'level':1,'dseq':1},"
                + "{'id':81,'number':'Money','name':'金额','model':7716,'dimension':8,'parent':80,'isleaf':true,'level':2,'dseq':1,'datatype':'1'}],"
                + "'eb_enumvalue':[{'id':81,'model':7716,'entryentity':[{'enumnumber':'R','enumname':'红'},{'enumnumber':'G','enumname':'绿'}]}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null,"
                + " fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))',"
                + "'delete from t_eb_olapfact where fmodelid = 7716',"
                + "'insert into t_eb_olapfact values (7716, 61, \\u0027Entity=E1|Metric=Money\\u0027, 100, null)'],"
                + "'fields':{'epm_metricmembertree':{'model':'ref:epm_model','dimension':'ref:epm_dimension','parent':'ref:epm_metricmembertree',"
                + "'name':'lang','disable':'bool','isagg':'bool','showbyf7':'bool','storagenodetail':'bool'}},"
                + "'operations':{'btnsave':'save'},'actions':[" + actions + "]}");
    }

    @Test
    public void aNewMetricIsSavedUnderAnUnusedNumber() throws Exception {
        String out = run("'params':{'model':7716,'parentId':80},",
                "{'set':['number','money']},{'set':['name','数量']},{'operate':'btnsave'},{'set':['number','Qty']},{'operate':'btnsave'}");
        assertTrue(out, out.contains("error: 内码“money”已存在于该体系中。"));
        assertTrue(out, out.contains("success: 保存成功") && out.contains("saved: epm_metricmembertree {") && out.contains("number=Qty, shownumber=money, longnumber=Metric!Qty,"));
    }

    @Test
    public void aMetricTurnedToAnEnumShowsEachOfItsStoredEnumValues() throws Exception {
        String out = run("'pkId':81,'params':{'model':7716},'entries':{'enumentryentity':['enumnumber','enumname']},", "{'set':['datatype','4']}");
        // a row for each of the enum values that the member's record keeps in its entry
        assertTrue(out, out.contains("enumentryentity=[{enumnumber=R, enumname=红}, {enumnumber=G, enumname=绿}]"));
    }

    @Test
    public void theDataTypeOfAMetricWithCubeDataCannotChange() throws Exception {
        String out = run("'pkId':81,'params':{'model':7716},", "");
        assertTrue(out, out.contains("state: number.enable = false") && out.contains("state: datatype.enable = false"));
    }
}
