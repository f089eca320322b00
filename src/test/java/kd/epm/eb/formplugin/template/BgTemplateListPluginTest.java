/*
 * Runs the template list plugin of app bgmd behind the licence gate, with model 9801, catalog T1
 * and three stored templates, one already numbered TP1copy. The first copy click is made with
 * nothing selected; the second copies templates 9821 and 9822.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTemplateListPluginTest {
    /** Behind the licence gate: copying without a template chosen is refused; two templates copied get free "copy" names and numbers. */
    @Test
    public void copiedTemplatesGetFreeCopyNumbers() throws Exception {
        String out = Jobs.behindGate("{'kind':'list','plugin':'kd.epm.eb.formplugin.template.BgTemplateListPlugin','formId':'eb_templatelist','appId':'bgmd',"
                + "'controls':{'templatecatalogtree':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search'},'fields':{'eb_templatelist':{'modelbd':'ref:epm_model','treecheckbox':'bool'}},"
                + "'billFormId':'eb_templateentity','params':{'KEY_MODEL_ID':9801},'sql':['create table t_eb_memberquote (fid bigint, fmodelid bigint, fdatasetid bigint, fdimensionid bigint, fmemberid bigint)',"
                + "'create table t_eb_memberquoteentry (fid bigint, fquoteid bigint, fsourcetype int, fsourceid bigint)'],"
                + "'data':{'epm_model':[{'id':9801,'number':'M1','name':'体系一','reporttype':'2'}],'eb_templatetype':[{'id':9811,'number':'T1','name':'收入类','model':9801,'parent':0,'longnumber':'T1'}],"
                + "'eb_templateentity':[{'id':9821,'number':'TP1','name':'收入表','model':9801,'templatetype':'1','templatecatalog':9811},{'id':9822,'number':'TP2','name':'费用表','model':9801,'templatetype':'1','templatecatalog':9811},"
                + "{'id':9823,'number':'TP1copy','name':'收入表copy','model':9801,'templatetype':'1','templatecatalog':9811}]},"
                + "'actions':[{'itemClick':['toolbarap','btn_copytemplate']},{'select':[9821,9822]},{'itemClick':['toolbarap','btn_copytemplate']}]}", "eb_templatelist");
        // The refusal tip and the success message must appear next to each other and in this
        // order, one for each click.
        assertTrue(out, out.contains("tip: 请选择模板。\nsuccess: 复制成功。\n"));
        // Template 9823 already holds TP1copy, so the copy of TP1 takes the next suffix, TP1copy1,
        // with name 收入表copy1; TP2copy is free. Type, catalog and model carry over unchanged.
        assertTrue(out, out.contains("saved: eb_templateentity {number=TP1copy1, templatetype=1, name=收入表copy1, templatecatalog=9811, model=9801, id="));
        assertTrue(out, out.contains("saved: eb_templateentity {number=TP2copy, templatetype=1, name=费用表copy, templatecatalog=9811, model=9801, id="));
    }
}
