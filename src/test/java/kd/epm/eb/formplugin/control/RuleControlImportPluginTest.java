/*
 * Drives the rule import form end to end. DATA sets up a model with accounts, organisations and a
 * user-defined dimension. run uploads HEAD plus the given rows as a single xlsx attachment and
 * clicks OK. The test checks that each valid row saves a rule, and that a row with an unknown
 * account is left out while the valid rows still save. The export and import task tests reuse DATA
 * and HEAD.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleControlImportPluginTest {
    /** An EB model with the accounts A1, A2, the organisations E1, E2 and the user-defined dimension PJ (P1, P2). */
    public static final String DATA = "'data':{'epm_model':[{'id':19101,'number':'M1','shownumber':'M1','reporttype':'1','isdetailtomonth':true}],"
            + "'epm_dimension':[{'id':19111,'model':19101,'number':'Account','name':'科目','issysdimension':true,'membermodel':'epm_accountmembertree','dseq':1},"
            + "{'id':19112,'model':19101,'number':'Entity','name':'组织','issysdimension':true,'membermodel':'epm_entitymembertree','dseq':2},"
            + "{'id':19113,'model':19101,'number':'PJ','name':'项目','issysdimension':false,'enable':'1','membermodel':'epm_userdefinedmembertree','dseq':5}],"
            + "'epm_accountmembertree':[{'id':19121,'model':19101,'dimension':19111,'number':'A1','name':'差旅费','isleaf':true},"
            + "{'id':19122,'model':19101,'dimension':19111,'number':'A2','name':'办公费','isleaf':true}],"
            + "'epm_entitymembertree':[{'id':19131,'model':19101,'dimension':19112,'number':'E1','name':'Org 1','isleaf':true},"
            + "{'id':19132,'model':19101,'dimension':19112,'number':'E2','name':'Org 2','isleaf':true}],"
            + "'epm_userdefinedmembertree':[{'id':19141,'model':19101,'dimension':19113,'number':'P1','name':'Project 1','isleaf':true},"
            + "{'id':19142,'model':19101,'dimension':19113,'number':'P2','name':'Project 2','isleaf':true}]}";
    /** The template's first four rows for this model. */
    public static final String HEAD = "['控制方式'],['体系编码','M1'],['业务模型编码',''],['编码','分组名称','分组维度','逐一分组维度','预算科目名称','预算科目编码',"
            + "'项目#PJ.name','项目#PJ.number','明细期间分类','控制方式','柔性系数','是否允许超预算','适用范围编码','适用范围名称','属性值编码','属性值名称',"
            + "'分组维度组合名称','分组维度组合编码','说明','生效日期','失效日期']";

    /** The import form with the rows uploaded, then its OK button (the import runs as its background job). */
    public static String run(String rows) throws Exception {
        // radiogroupfield is set to 3 before the upload, and the uploaded rows become one sheet
        // named rules.xlsx.
        return Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.control.RuleControlImportPlugin','formId':'eb_rulecontrolimport','appId':'bgc',"
                + "'params':{'model':19101},'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','btnok':'kd.bos.form.control.Button'}," + DATA + ","
                + "'actions':[{'set':['radiogroupfield','3']},{'upload':['attachmentpanelap',[{'name':'rules.xlsx','rows':[" + HEAD + "," + rows + "]}]]},{'click':'btnok'}]}");
    }

    @Test
    public void savesARuleForEachRowAndOffersTheRowsInError() throws Exception {
        // Cells follow HEAD's fourth row in this order: number, four group columns, account names,
        // account codes, project name, project code, period class, control mode, coefficient,
        // over-budget flag and scope codes. After these come the remaining columns through note
        // and the two dates. R2's row stops after the scope codes.
        String out = run("['R1','','','','','A1','','P1','is detail to month','月度控制','1','是','E1','','','','','','note','2026/01/01','2026/12/31'],"
                + "['R2','','','','','A1,A2','','P2','is detail to month','年度控制','0.5','否','E2']");
        assertTrue(out, out.contains("returned: success"));
        // In the saved R1, 月度控制 gives controltype 1, 是 gives isbeyond 1, and the period class text
        // gives periodclassify 1.
        assertTrue(out, out.contains("number=R1, periodclassify=1, controltype=1, coefficient=1, isbeyond=1, illustrate=note"));
        // In R2, 年度控制 gives controltype 3, 否 gives isbeyond 0, and coefficient 0.5 is kept as
        // written.
        assertTrue(out, out.contains("number=R2, periodclassify=1, controltype=3, coefficient=0.5, isbeyond=0"));
        // The account codes A1,A2 come back as their joined names. Project P2 is stored as id
        // 19142, with the PJ dimension id 19113 in the first user-defined slot.
        assertTrue(out, out.contains("showaccount=差旅费,办公费") && out.contains("userdefined1=19142, userdefineddimid1=19113"));
        // The scope codes are resolved to organisation rows carrying member id, number and name.
        assertTrue(out, out.contains("memberid=19131, number=E1, name=Org 1") && out.contains("memberid=19132, number=E2, name=Org 2"));
        // A9 is not an account of the model, so row R3 cannot import.
        out = run("['R1','','','','','A1','','P1','is detail to month','月度控制','1','是','E1'],['R3','','','','','A9','','P1','is detail to month','月度控制','1','是','E1']");
        // The partial-error message is shown, and R1 is still saved while R3 is not.
        assertTrue(out, out.contains("部分导入出错，详细信息请查看文件。") && out.contains("number=R1") && !out.contains("number=R3"));
    }
}
