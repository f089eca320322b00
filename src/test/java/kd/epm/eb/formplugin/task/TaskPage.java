/*
 * Supplies the shared input for tests of jobs run on the task execution page. PAGE holds the
 * page's controls, fields and records, plus the SQL tables its own queries read; process and
 * report build the task and report process records inside it. template builds the dynamic template
 * stored on each template record, page gives the job fragment that opens the page, and with merges
 * PAGE into a job's own input so that a test writes only what it adds. EXAMINES is a separate
 * fragment for tests that need examine rules and cube figures: with 收入 100 and 成本 80, EX1 holds
 * (100 > 80) and EX2 fails (100 - 80 = 20, below 50).
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;

import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * The task execution page (eb_executetask, BgTaskExecutePlugin) as the tests of the jobs on it open it: its layout,
 * a model with two organisations (华东 9941, 华西 9942), a task pack with one task of three reports (华东-利润表 9961
 * not prepared, 华西-利润表 9962 and 华西-费用表 9963 saved), its entity's tables for the page's own SQL.
 */
public final class TaskPage {
    /**
     * Also passed into the ViewPluginTaskParam built by page, so the job names the same plug-in
     * the page opens with.
     */
    public static final String PLUGIN = "kd.epm.eb.formplugin.task.BgTaskExecutePlugin";
    private static final String C = "kd.bos.form.control.";
    /**
     * The records the page's own SQL reads are repeated as rows of the 'sql' tables: task list
     * 9911, task 9921, task processes 9931 to 9933 with their executors, organisations 9941 and
     * 9942, and report processes 9961 to 9963. Text literals in that SQL are written as $$...$$
     * because a single quote would end the surrounding string. The quote records tie each report
     * process to task list 9911 and to its task process (9961 to 9931, 9962 to 9932, 9963 to
     * 9933).
     */
    private static final String PAGE = "{'controls':{'tasktree':'" + C + "TreeView','filtercontainerap':'kd.bos.filter.FilterContainer',"
            + "'entryentity':'" + C + "EntryGrid','searchap':'" + C + "Search','reporttab':'kd.bos.form.container.Tab','modellabel':'" + C
            + "Label','modellabelrpt':'" + C + "Label','splitcontainerap':'" + C + "SplitContainer','split_rpt_rule':'" + C + "SplitContainer','report':'kd.bos.form.spread.Spread'},"
            + "'layout':{'eb_executetask':['tasktree','filtercontainerap','entryentity','searchap','reporttab','modellabel','modellabelrpt',"
            + "'splitcontainerap','split_rpt_rule','report']},'entries':{'entryentity':['reportprocess']},"
            + "'fields':{'eb_executetask':{'model':'ref:epm_model','year':'ref:epm_bperiodmembertree','version':'refs:epm_versionmembertree',"
            + "'isOpenStatusTab':'bool','reportprocess':'ref:eb_reportprocess'},"
            + "'eb_taskprocess':{'org':'ref:epm_entitymembertree','executors':'refs:bos_user','task':'ref:eb_task','modifydate':'date'}},"
            + "'tables':{'epm_entitymembertree':'t_eb_structofent','eb_taskprocess.executors':'t_eb_taskproces_executors'},"
            + "'data':{'epm_model':[{'id':9901,'number':'M1','name':'模型1'}],"
            + "'epm_dimension':[{'id':99001,'model':9901,'number':'Entity','name':'组织'},{'id':99002,'model':9901,'number':'BudgetPeriod'},"
            + "{'id':99003,'model':9901,'number':'Version'},{'id':99004,'model':9901,'number':'DataType'},{'id':99005,'model':9901,'number':'Account'}],"
            + "'epm_accountmembertree':[{'id':9981,'model':9901,'dimension':99005,'number':'A1','name':'收入','isleaf':true},"
            + "{'id':9982,'model':9901,'dimension':99005,'number':'A2','name':'成本','isleaf':true}],"
            + "'epm_entitymembertree':[{'id':9940,'model':9901,'dimension':99001,'number':'E0','name':'集团','longnumber':'E0'},"
            + "{'id':9941,'model':9901,'dimension':99001,'number':'E1','name':'华东','parent':9940,'isleaf':true,'longnumber':'E0!E1'},"
            + "{'id':9942,'model':9901,'dimension':99001,'number':'E2','name':'华西','parent':9940,'isleaf':true,'longnumber':'E0!E2'}],"
            + "'epm_bperiodmembertree':[{'id':9951,'model':9901,'dimension':99002,'number':'FY2026','name':'2026年','isleaf':true}],"
            + "'epm_versionmembertree':[{'id':9961,'model':9901,'dimension':99003,'number':'V1','name':'预算版','isleaf':true}],"
            + "'epm_datatypemembertree':[{'id':9971,'model':9901,'dimension':99004,'number':'Budget','name':'预算数','isleaf':true}],"
            + "'eb_tasklist':[{'id':9911,'number':'L1','name':'任务包1','model':9901,'year':9951,'datatype':9971,'version':9961}],"
            + "'eb_task':[{'id':9921,'number':'T1','name':'任务1','tasklist':9911,'model':9901}],"
            + "'eb_templateentity':[{'id':9991,'number':'TP1','name':'利润表','model':9901,'templatetype':'1'},"
            + "{'id':9992,'number':'TP2','name':'费用表','model':9901,'templatetype':'1'}],"
            + "'eb_taskprocess':[" + process(9931, 9941, 9991) + "," + process(9932, 9942, 9991) + "," + process(9933, 9942, 9992) + "],"
            + "'eb_reportprocess':[" + report(9961, 9941, "华东", 9991, "利润表", 1) + "," + report(9962, 9942, "华西", 9991, "利润表", 2) + ","
            + report(9963, 9942, "华西", 9992, "费用表", 2) + "],'eb_reportprocessquote':[{'id':99611,'reportprocess':9961,'processtype':'task','model':9901,'sourceid':9911,'sourceid2':9931},"
            + "{'id':99621,'reportprocess':9962,'processtype':'task','model':9901,'sourceid':9911,'sourceid2':9932},{'id':99631,'reportprocess':9963,'processtype':'task','model':9901,'sourceid':9911,'sourceid2':9933}]},"
            + "'sql':['create table t_eb_tasklist (fid bigint, fmodelid bigint, fyearid bigint, fversionid bigint, fdatetypeid bigint)',"
            + "'insert into t_eb_tasklist values (9911,9901,9951,9961,9971)',"
            + "'create table t_eb_task (fid bigint, fmodelid bigint, ftasklistid bigint, fisclosed varchar(9), fdeadline timestamp)',"
            + "'insert into t_eb_task values (9921,9901,9911,3,null)',"
            + "'create table t_eb_taskprocess (fid bigint, ftaskid bigint, forgid bigint, forgviewid bigint, ftemplateid bigint,"
            + " ftemplatetype varchar(50), fstate varchar(9), ftempseq int, fmodifydate timestamp)',"
            + "'insert into t_eb_taskprocess values (9931,9921,9941,0,9991,$$eb_templateentity$$,1,1,now()),"
            + "(9932,9921,9942,0,9991,$$eb_templateentity$$,1,1,now()),(9933,9921,9942,0,9992,$$eb_templateentity$$,1,2,now())',"
            + "'create table t_eb_taskproces_executors (fid bigint, fbasedataid bigint)',"
            + "'insert into t_eb_taskproces_executors values (9931,1),(9932,1),(9933,1)',"
            + "'create table t_eb_structofent (fid bigint)','insert into t_eb_structofent values (9941),(9942)',"
            + "'create table t_eb_viewmember (fmemberid bigint, fviewid bigint, flongnumber varchar(99))',"
            + "'insert into t_eb_viewmember values (9941,0,$$E0!E1$$),(9942,0,$$E0!E2$$)',"
            + "'create table t_eb_reportprocess (fid bigint, fmodel bigint, fentity bigint, ftemplate bigint, fperiod bigint,"
            + " fversion bigint, fdatatype bigint, fstatus varchar(9))',"
            + "'insert into t_eb_reportprocess values (9961,9901,9941,9991,9951,9961,9971,1),(9962,9901,9942,9991,9951,9961,9971,2),"
            + "(9963,9901,9942,9992,9951,9961,9971,2)']}";

    /**
     * The examines of 利润表 (EX1: 收入 above 成本, EX2: 收入 at least 成本 + 50) and the cube's figures of 华西's 利润表
     * (收入 100, 成本 80): EX1 passes, EX2 fails. A job's "data" and "sql".
     */
    public static final String EXAMINES = "'data':{'eb_examine':[{'id':99501,'number':'EX1','name':'收入大于成本','model':9901,'template':9991,'formula':'[A1]>[A2]'},"
            + "{'id':99502,'number':'EX2','name':'毛利不少于50','model':9901,'template':9991,'formula':'[A1]-[A2]>=50'}]},"
            + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null,"
            + " fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))','delete from t_eb_olapfact where fmodelid = 9901',"
            + "'insert into t_eb_olapfact values (9901, 0, $$Account=A1|BudgetPeriod=FY2026|DataType=Budget|Entity=E2|Version=V1$$, 100, null),"
            + " (9901, 0, $$Account=A2|BudgetPeriod=FY2026|DataType=Budget|Entity=E2|Version=V1$$, 80, null)']";

    private TaskPage() {
    }

    /**
     * Only the process id, organisation and template vary. Every process belongs to task 9921 of
     * task list 9911, has executor user 1 and is in state '1'. tempseq is template - 9990, so 9991
     * gives 1 and 9992 gives 2, the same sequence the t_eb_taskprocess rows carry.
     */
    private static String process(long id, long org, long template) {
        return "{'id':" + id + ",'task':{'id':9921,'model':9901,'tasklist':{'id':9911,'model':9901,'year':9951,'version':9961,'datatype':9971}},'org':{'id':" + org + "}"
                + ",'orgview':{'id':0},'template':" + template + ",'tempseq':" + (template - 9990) + ",'state':'1','modifydate':'2026-01-05',"
                + "'templatetype':'eb_templateentity','executors':[{'fbasedataid':{'id':1},'fbasedataid_id':1}]}";
    }

    /**
     * The entity number is derived as "E" + (org - 9940): 9941 gives E1 and 9942 gives E2,
     * matching the organisation records. Period, version and data type are fixed to FY2026, V1 and
     * Budget.
     */
    private static String report(long id, long org, String orgName, long template, String templateName, int status) {
        return "{'id':" + id + ",'model':9901,'entity':{'id':" + org + ",'number':'E" + (org - 9940) + "','name':'" + orgName + "'},'template':{'id':" + template
                + ",'name':'" + templateName + "'},'period':{'id':9951,'number':'FY2026'},'version':{'id':9961,'number':'V1'},'datatype':{'id':9971,'number':'Budget'},"
                + "'status':'" + status + "'}";
    }

    /**
     * Builds one page-dimension entry with a single member; the given text is passed for both text
     * arguments of the dimension and of the member.
     */
    private static DefaultPageDimensionEntry page(long dimensionId, String dimension, long memberId, String member) {
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(dimensionId, dimension, dimension, 1));
        page.addOneMember(new DefaultDimMember(memberId, member, member, 10));
        return page;
    }

    /**
     * Unlike page, it gives the dimension and every member the id 1, so only their numbers tell
     * them apart.
     */
    private static RowColPartition partition(String dimension, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(1L, dimension, dimension, 1));
        for (String member : members) {
            entry.addOneMember(new DefaultDimMember(1L, member, member, 10));
        }
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    /** A dynamic template of the model: 华西, FY2026 and Budget on its page, the accounts A1 and A2 on its rows, the version V1 on its column. */
    public static String template(long modelId) {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(modelId);
        // The page members carry the ids of PAGE's records (9942 for E2, 9951 for FY2026, 9971 for
        // Budget) under the dimension ids 99001, 99002 and 99004.
        template.addPagemembentry(page(99001L, "Entity", 9942L, "E2"));
        template.addPagemembentry(page(99002L, "BudgetPeriod", 9951L, "FY2026"));
        template.addPagemembentry(page(99004L, "DataType", 9971L, "Budget"));
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        // With rows A1 and A2 and column V1 on the page of E2, FY2026 and Budget, the template's
        // two cells match the two fact keys that EXAMINES inserts (100 and 80).
        partitions.setRowPartition(Collections.singletonList(partition("Account", "A1", "A2")));
        partitions.setColPartition(Collections.singletonList(partition("Version", "V1")));
        template.setPartitionSetting(partitions);
        return TemplateModelJSONUtil.toJSONString(template);
    }

    /**
     * The page that a task job works on: the task page (page id "taskpage"), on which the user opened 华西's 利润表 (9962)
     * first when asked; and the job's parameter that names the page and its plug-in.
     */
    public static String page(boolean reportOpened) {
        // The result is a fragment of a job's JSON that ends inside the params object, after the
        // viewPluginTaskParam value, so the caller appends any further params and the closing
        // brace. The ViewPluginTaskParam names the same pageId "taskpage" as the page entry. When
        // reportOpened is true, the page first clicks the tree node keyed 9911_9942_2 and then the
        // report name link of entry row 0.
        return "'page':{'formId':'eb_executetask','plugin':'" + PLUGIN + "','pageId':'taskpage'" + (reportOpened
                ? ",'actions':[{'treeNodeClick':['tasktree','9911_9942_2']},{'hyperLinkClick':['entryentity','ls_reportname',0]}]" : "")
                + "},'params':{'viewPluginTaskParam':'" + SerializationUtils.serializeToBase64(new ViewPluginTaskParam("taskpage", PLUGIN, true)) + "'";
    }

    /** The job's input with the page's layout, types, records and tables (what the job gives itself comes first). */
    public static String with(String job) {
        JSONObject input = JSON.parseObject(job);
        JSONObject page = JSON.parseObject(PAGE);
        // PAGE is parsed anew on each call, so storing the template JSON in the 'data' of both
        // template records (9991 and 9992) changes only this copy.
        page.getJSONObject("data").getJSONArray("eb_templateentity").forEach(record -> ((JSONObject) record).put("data", template(9901L)));
        // For arrays such as 'sql', the page's elements are inserted ahead of the job's, so the
        // page's tables are created before the job's own statements run.
        page.forEach((key, value) -> {
            Object own = input.get(key);
            // For an object such as 'data' or 'fields', the page's keys are added only where the
            // job has none. A job's own list for an entity therefore replaces the page's whole
            // list rather than joining it.
            if (own instanceof JSONObject && value instanceof JSONObject) {
                ((JSONObject) value).forEach(((JSONObject) own)::putIfAbsent);
            } else if (own instanceof JSONArray && value instanceof JSONArray) {
                ((JSONArray) own).addAll(0, (JSONArray) value);
            } else if (own == null) {
                // A key the job lacks takes the page's value; where the job's value is of another
                // kind than the page's, the job's value is kept as it is.
                input.put(key, value);
            }
        });
        return input.toJSONString();
    }
}
