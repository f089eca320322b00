package kd.epm.eb.formplugin.reportscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportPreparationListPluginTest {
    /** The list page's layout: its tabs, trees, searches, labels and filter, and its model field. */
    public static final String PAGE = "'controls':{'filtercontainerap':'kd.bos.filter.FilterContainer','lefttab':'kd.bos.form.container.Tab','reporttab':'kd.bos.form.container.Tab',"
            + "'orgcommit':'kd.bos.form.control.Label','orgbatchcommit':'kd.bos.form.control.Label','templatetree':'kd.bos.form.control.TreeView',"
            + "'orgtree':'kd.bos.form.control.TreeView','templatecatalogtree':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search',"
            + "'tsearchap':'kd.bos.form.control.Search','searchap1':'kd.bos.form.control.Search',"
            + "'modellabel':'kd.bos.form.control.Label','modellabelrpt':'kd.bos.form.control.Label',"
            + "'billlist_entity':'kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl',"
            + "'splitcontainerap1':'kd.bos.form.control.SplitContainer'},'pages':{'lefttab':['orgtab','templatetab']},"
            + "'entries':{'billlist_entity':['process']},'fields':{'bgm_rptpreparation':{'process':'ref:eb_reportprocess','model':'ref:epm_model','year':'ref:epm_bperiodmembertree','version':'ref:epm_versionmembertree',"
            + "'datatype':'ref:epm_datatypemembertree','schemecondition':'ref:eb_rptscheme','schemeassign':'ref:eb_schemeassign'}},'layout':{'bgm_rptpreparation':['filtercontainerap','lefttab','reporttab','orgcommit','orgbatchcommit','templatetree','orgtree',"
            + "'templatecatalogtree','searchap','tsearchap','searchap1','toolbarap','billlistap','modellabel','modellabelrpt','splitcontainerap1']},";

    private static String report(int id, int entity, String name, int template, String templateName, String status) {
        return "{'id':" + id + ",'model':97332,'entity':{'id':" + entity + ",'name':'" + name + "'},'template':{'id':" + template + ",'number':'T" + template
                + "','name':'" + templateName + "'},'period':9951,'version':9961,'datatype':9971,'status':'" + status + "'}";
    }

    private static String member(int dimension, int id, String number, String name, String more) {
        return "{'id':" + id + ",'model':97332,'dimension':" + dimension + ",'number':'" + number
                + "','name':'" + name + "','isleaf':true" + more + "}";
    }

    /**
     * The model 97332 with its default scheme assignment (scheme 201 over the organisations below 集团 E0, templates 701 and 702) and the
     * reports of 华东 E1 (利润表) and 华西 E2 (利润表, 费用表), the templates in the root catalogue.
     */
    public static final String DATA = "'sql':['create table if not exists t_eb_templateorg (ftemplateid bigint, fschemeid bigint, forgid bigint, forgrange varchar(4), ftemplatetype varchar(1))',"
            + "'delete from t_eb_templateorg','insert into t_eb_templateorg values (701, 201, 9940, \\u002750\\u0027, \\u00270\\u0027), (702, 201, 9940, \\u002750\\u0027, \\u00270\\u0027)'],"
            + "'data':{'epm_model':[{'id':97332,'number':'M1','name':'模型1','reporttype':'3'}],'epm_dimension':[{'id':99001,'model':97332,'number':'Entity','name':'组织','issysdimension':true},"
            + "{'id':99002,'model':97332,'number':'BudgetPeriod','issysdimension':true},{'id':99003,'model':97332,'number':'Version','issysdimension':true},"
            + "{'id':99004,'model':97332,'number':'DataType','issysdimension':true},{'id':99005,'model':97332,'number':'Account','name':'科目','issysdimension':true}],'epm_accountmembertree':["
            + member(99005, 9981, "A1", "收入", "") + "," + member(99005, 9982, "A2", "成本", "") + "],'epm_entitymembertree':[{'id':9940,'model':97332,'dimension':99001,'number':'E0','name':'集团','longnumber':'E0','level':1},"
            + member(99001, 9941, "E1", "华东", ",'parent':9940,'longnumber':'E0!E1','level':2") + "," + member(99001, 9942, "E2", "华西", ",'parent':9940,'longnumber':'E0!E2','level':2") + "],"
            + "'epm_bperiodmembertree':[" + member(99002, 9951, "FY2026", "2026年", "") + "],'epm_versionmembertree':[" + member(99003, 9961, "V1", "预算版", "") + "],"
            + "'epm_datatypemembertree':[" + member(99004, 9971, "Budget", "预算数", "") + "],'eb_rptscheme':[{'id':201,'model':97332,'number':'S1','name':'年度方案','status':'1'}],"
            + "'eb_schemeassign':[{'id':301,'model':97332,'scheme':{'id':201,'status':'1'},'year':9951,'version':9961,'datatype':9971,'defaultassign':'1','applyscope':'1'}],"
            + "'eb_templatecatalog':[{'id':801,'number':'root','name':'全部模板','parent':0,'model':97332,'level':1,'sequence':1,'longnumber':'root'}],"
            + "'eb_templateentity':[{'id':701,'number':'T701','name':'利润表','model':97332,'templatetype':'1','templatecatalog':801},"
            + "{'id':702,'number':'T702','name':'费用表','model':97332,'templatetype':'1','templatecatalog':801}],"
            + "'eb_templateorg':[{'id':121,'scheme':201,'template':{'id':701},'org':{'id':9940},'orgrange':'50'},{'id':122,'scheme':201,'template':{'id':702},'org':{'id':9940},'orgrange':'50'}],"
            + "'eb_reportprocess':[" + report(30111, 9941, "华东", 701, "利润表", "1") + "," + report(30112, 9942, "华西", 701, "利润表", "2") + ","
            + report(30113, 9942, "华西", 702, "费用表", "2") + "]},";

    /** Behind the licence gate: the default scheme assignment's organisations and templates; a commit with no report chosen is refused; 华西's reports listed. */
    @Test
    public void theChosenOrganisationsReportsAreListed() throws Exception {
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation','appId':'bgm',"
                + PAGE + DATA + "'actions':[{'itemClick':['toolbarap','btn_batchcommit']},{'treeNodeClick':['orgtree','E2']}]}", "bgm_rptpreparation");
        assertTrue(out, out.contains("schemecondition={number=S1, name=年度方案, model=97332, id=201, status=1}, schemeassign={"));
        assertTrue(out, out.contains("state: orgtree.nodes = [集团(9940)[集团(E0)[华西(E2), 华东(E1)]]]") && out.contains("state: templatecatalogtree.nodes = [全部模板(801)]"));
        assertTrue(out, out.contains("tip: 请选择要提交的报表。\n"));
        assertTrue(out, out.contains("billlist_entity=[{scheme={number=S1, name=年度方案, model=97332, id=201, status=1}, process={template={id=701, number=T701, name=利润表}, period=9951,")
                && out.contains("id=30113, version=9961, entity={id=9942, name=华西}, status=2}, reportnumber=T702, reportname=费用表,") && !out.contains("id=30111"));
        assertTrue(out, out.contains("saved: epm_userselect {") && out.contains("wholeselect={\"year\":9951,\"version\":9961,\"datatype\":9971,\"schemeassign\":301,\"schemecondition\":201}"));
    }

    /** Behind the licence gate: 费用表 given to the user for 华东 only is not listed for 华西; 利润表, given to no one, is. */
    @Test
    public void aTemplateGivenForAnotherOrganisationIsNotListed() throws Exception {
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation','appId':'bgm',"
                + PAGE + DATA.replace("'eb_reportprocess':[", "'eb_templateuser_entity':[{'id':1,'modelid':97332,'templatetype':'budget','templateid':702,'usertype':'user',"
                + "'userid':1,'entityid':9941,'entitytype':'1'}],'eb_reportprocess':[") + "'actions':[{'treeNodeClick':['orgtree','E2']}]}", "bgm_rptpreparation");
        assertTrue(out, out.contains("id=30112, version=9961, entity={id=9942, name=华西}") && !out.contains("id=30113"));
    }

    /**
     * Behind the licence gate: with no report chosen nothing opens; 华西's 费用表, its name clicked, opens in a tab of its own, drawn from
     * its template; the two reports chosen are committed for approval together (the bill's range page gets both).
     */
    @Test
    public void aChosenReportOpensAndTwoChosenAreCommitted() throws Exception {
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation','appId':'bgm',"
                + PAGE + DATA.replace("'templatecatalog':801}", "'templatecatalog':801,'data':" + JSON.toJSONString(TaskPage.template(97332L)) + "}")
                + "'actions':[{'treeNodeClick':['orgtree','E2']},{'itemClick':['toolbarap','btn_batchopen']},{'hyperLinkClick':['billlist_entity','reportname',1]},"
                + "{'selectRows':['billlist_entity',[0,1]]},{'itemClick':['toolbarap','btn_batchcommit']}]}", "bgm_rptpreparation");
        assertTrue(out, out.contains("tip: 请选择报表\n"));
        assertTrue(out, out.contains("items=[{id=30113, type=tabpage, name=华西 费用表, items=[]}]") && out.contains("client action: report.updateCellValue[[{r=0, c=1, v=V1}, {r=1, c=0, v=A1}, {r=2, c=0, v=A2}]]"));
        Matcher rptinfo = Pattern.compile("opened: bgm_dimrangeselect \\[Modal, callback bgm_dimrangeselect to kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin\\] \\{rptinfo=([^,}]+)").matcher(out);
        assertTrue(out, rptinfo.find());
        List<ApproveBillSubMitInfo> submits = ObjectSerialUtil.deSerializedBytes(rptinfo.group(1));
        assertEquals(1, submits.size());
        assertEquals(Long.valueOf(9942L), submits.get(0).getSubmitDims().getOrgId());
        assertEquals("[30112, 30113]", submits.get(0).getRptTemps().stream().map(ApproveBillRptTemp::getRptId).sorted().collect(Collectors.toList()).toString());
        // a user who may read 华西 only (organisations under permission control) opens its report too
        out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation','appId':'bgm','user':2,"
                + PAGE.replace("'fields':{", "'fields':{'eb_permcontroldim':{'dimension':'ref:epm_dimension'},")
                + DATA.replace("'templatecatalog':801}", "'templatecatalog':801,'data':" + JSON.toJSONString(TaskPage.template(97332L)) + "}")
                .replace("'eb_reportprocess':[", "'eb_permcontroldim':[{'id':1,'model':97332,'dimension':99001}],'eb_dimmembperm':[{'id':1,'model':97332,'bizmodel':0,'user':2,"
                + "'rowkey':1,'dimension':'Entity','member':9942,'ismember':true,'view':0,'permval':1}],'eb_reportprocess':[")
                + "'actions':[{'treeNodeClick':['orgtree','E2']},{'hyperLinkClick':['billlist_entity','reportname',1]}]}", "bgm_rptpreparation");
        assertTrue(out, out.contains("items=[{id=30113, type=tabpage, name=华西 费用表, items=[]}]") && !out.contains("部分报表无组织权限"));
    }

    /** Behind the licence gate: two reports of 华西 chosen, none opened, are committed with their organisation. */
    @Test
    public void twoChosenReportsAreCommittedWithTheirOrganisation() throws Exception {
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation','appId':'bgm',"
                + PAGE + DATA + "'actions':[{'treeNodeClick':['orgtree','E2']},{'selectRows':['billlist_entity',[0,1]]},{'itemClick':['toolbarap','btn_batchcommit']}]}",
                "bgm_rptpreparation");
        Matcher rptinfo = Pattern.compile("opened: bgm_dimrangeselect \\[Modal, callback bgm_dimrangeselect to kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin\\] \\{rptinfo=([^,}]+)").matcher(out);
        assertTrue(out, rptinfo.find());
        assertEquals(Long.valueOf(9942L), ((List<ApproveBillSubMitInfo>) ObjectSerialUtil.deSerializedBytes(rptinfo.group(1))).get(0).getSubmitDims().getOrgId());
    }

    /** Behind the licence gate: 华西 chosen in the organisation tree, its commit asks first, then commits its two unsubmitted reports. */
    @Test
    public void theChosenOrganisationIsCommittedAfterItsConfirm() throws Exception {
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation','appId':'bgm',"
                + PAGE + DATA + "'actions':[{'treeNodeClick':['orgtree','E2']},{'click':'orgcommit'},{'confirm':{'callBackId':'orgcommit','result':'Yes'}}]}", "bgm_rptpreparation");
        assertTrue(out, out.contains("confirm [orgcommit]: 确定批量提交组织“华西”及下级组织所有未提交的预算表？"));
        Matcher rptinfo = Pattern.compile("opened: bgm_dimrangeselect \\[Modal, callback bgm_dimrangeselect to kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin\\] \\{rptinfo=([^,}]+)").matcher(out);
        assertTrue(out, rptinfo.find());
        ApproveBillSubMitInfo submit = ((List<ApproveBillSubMitInfo>) ObjectSerialUtil.deSerializedBytes(rptinfo.group(1))).get(0);
        assertEquals(Long.valueOf(9942L), submit.getSubmitDims().getOrgId());
        assertEquals("[30112, 30113]", submit.getRptTemps().stream().map(ApproveBillRptTemp::getRptId).sorted().collect(Collectors.toList()).toString());
    }
}
