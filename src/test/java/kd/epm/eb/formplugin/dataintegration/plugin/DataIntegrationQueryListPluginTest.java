/*
 * Runs the list plugin over two saved conditions. Q1 covers schemes 51 and 52 with an Entity and
 * E1 range; Q2 covers scheme 52 with an empty range. A t_eb_integration_query table holds their
 * schedule and default flags. The actions press default with nothing selected, make Q1 the
 * default, then select both and turn the schedule off. The result is checked in the list output
 * and in the table. MODEL and QUERY are shared with the filter-edit test.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.formplugin.Jobs;

/**
 * The saved conditions of data integration: each listed with its schemes and its range; one made the
 * default of its schemes, the schedule of two turned off (a row must be chosen).
 */
public class DataIntegrationQueryListPluginTest {
    /**
     * Model 94700000017 with one Entity dimension, a data set using it, and a tree with root
     * Entity (101) and leaves E1 (102) and E2 (103). It has no enclosing braces, so callers splice
     * it into their data object.
     */
    static final String MODEL = "'epm_model':[{'id':94700000017,'number':'M7','name':'体系7'}],"
            + "'epm_dimension':[{'id':61,'number':'Entity','name':'组织','model':94700000017,'dseq':1}],"
            + "'eb_dataset':[{'id':5,'number':'DS','name':'数据集','model':94700000017,'businessmodel':0,'entryentity':[{'datasetdim':{'id':61}}]}],"
            + "'epm_entitymembertree':[{'id':101,'model':94700000017,'dimension':61,'number':'Entity','name':'组织','isleaf':false,'dseq':1},"
            + "{'id':102,'model':94700000017,'dimension':61,'number':'E1','name':'华东','parent':101,'isleaf':true,'dseq':2},"
            + "{'id':103,'model':94700000017,'dimension':61,'number':'E2','name':'华南','parent':101,'isleaf':true,'dseq':3}]";
    /**
     * Escaped three times, so it survives the Java literal, the single-quoted outer JSON and its
     * use as a string value. The condition gives Entity scope 50 and E1 scope 10.
     */
    static final String QUERY = "[{\\\"dimNumber\\\":\\\"Entity\\\",\\\"viewId\\\":0,\\\"dataIntegrationMemberPojoList\\\":"
            + "[{\\\"memberNumberString\\\":\\\"Entity\\\",\\\"scopeString\\\":\\\"50\\\"},{\\\"memberNumberString\\\":\\\"E1\\\",\\\"scopeString\\\":\\\"10\\\"}]}]";

    @Test
    public void showsTheRangesAndSetsTheDefaultAndTheSchedule() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationQueryListPlugin','formId':'eb_integration_query_list',"
                + "'billFormId':'eb_integration_query','appId':'eb','params':{'modelId':94700000017,'integrationType':'1'},"
                + "'data':{" + MODEL + ",'eb_integration_scheme':[{'id':51,'number':'IS1','name':'方案1'},{'id':52,'number':'IS2','name':'方案2'}],"
                + "'eb_integration_query':[{'id':94700000001,'number':'Q1','name':'条件1','queryjson':'" + QUERY + "','integrationids':[{'fbasedataid':{'id':51,'name':'方案1'}},{'fbasedataid':{'id':52,'name':'方案2'}}]},"
                + "{'id':94700000002,'number':'Q2','name':'条件2','queryjson':'[]','integrationids':[{'fbasedataid':{'id':52,'name':'方案2'}}]}]},"
                + "'sql':['create table if not exists t_eb_integration_query (fid bigint, fschedulestatus varchar(1), fdefaultshowstatus boolean, fmodifydatefield timestamp)',"
                + "'delete from t_eb_integration_query where fid in (94700000001, 94700000002)','insert into t_eb_integration_query (fid, fschedulestatus, fdefaultshowstatus) values (94700000001, 1, false), (94700000002, 1, true)'],"
                + "'actions':[{'itemClick':['toolbarap','bar_defaultshow']},{'select':[94700000001]},{'itemClick':['toolbarap','bar_defaultshow']},{'select':[94700000001,94700000002]},{'itemClick':['toolbarap','bar_scheduleunable']}]}");
        // The root with scope 50 shows as 自身及所有下级, E1 with scope 10 by name only, and both
        // schemes' names are joined.
        assertTrue(out, out.contains("execjsonshow=组织：组织自身及所有下级,华东, insshowstr=方案1,方案2}"));
        // Q2's empty condition shows an empty range.
        assertTrue(out, out.contains("execjsonshow=, insshowstr=方案2}"));
        // The first default click has no row selected.
        assertTrue(out, out.contains("error: 请选择一条数据。"));
        // the list's refresh shows the schedule status and the default that the SQL set
        assertTrue(out, Jobs.record(out, "rows: ", "id=94700000001,").contains("schedulestatus=0, defaultshowstatus=true"));
        assertTrue(out, Jobs.record(out, "rows: ", "id=94700000002,").contains("schedulestatus=0, defaultshowstatus=false"));
        List<String> rows = new ArrayList<>();
        // The same state is read back from the table.
        try (DataSet data = DB.queryDataSet("test", DBRoute.of("epm"), "select fid, fschedulestatus, fdefaultshowstatus from t_eb_integration_query where fid in (94700000001, 94700000002) order by fid")) {
            data.forEach(row -> rows.add(row.getString("fid") + " " + row.getString("fschedulestatus") + " " + row.getBoolean("fdefaultshowstatus")));
        }
        assertEquals("[94700000001 0 true, 94700000002 0 false]", rows.toString());
    }
}
