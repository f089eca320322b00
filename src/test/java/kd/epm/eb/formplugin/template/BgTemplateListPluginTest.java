package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTemplateListPluginTest {
    @Test
    public void copiesTheSelectedTemplatesUnderFreeNumbersWithTheirMemberQuotes() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.template.BgTemplateListPlugin','formId':'eb_templatelist','billF"
                + "ormId':'eb_templateentity','params':{'KEY_MODEL_ID':9801},'data':{'epm_model':[{'id':9801,'number':'M98','name"
                + "':'M98'}],'eb_templatecatalog':[{'id':9811,'number':'root','name':'全部','model':{'id':9801},'parent':0},{'id':9"
                + "812,'number':'C1','name':'收入','model':{'id':9801},'parent':{'id':9811}}],'eb_templateentity':[{'id':9821,'numb"
                + "er':'T1','name':'利润表','model':{'id':9801},'templatecatalog':{'id':9812},'templatetype':'1'},{'id':9822,'number"
                + "':'T2','name':'资产表','model':{'id':9801},'templatecatalog':{'id':9812},'templatetype':'4','templatestatus':'A'}"
                + ",{'id':9823,'number':'T1copy','name':'X','model':{'id':9801},'templatecatalog':{'id':9812},'templatetype':'1'}"
                + "]},'actions':[{'treeNodeClick':['templatecatalogtree','9812']},{'itemClick':['toolbarap','btn_copytemplate']},"
                + "{'select':[9821,9822]},{'itemClick':['toolbarap','btn_copytemplate']}],'fields':{'eb_templatelist':{'modelbd':"
                + "'ref:epm_model','treecheckbox':'bool'}},'controls':{'templatecatalogtree':'kd.bos.form.control.TreeView','sear"
                + "chap':'kd.bos.form.control.Search'},'sql':['create table t_eb_memberquote (fid bigint, fmodelid bigint, fdatas"
                + "etid bigint, fdimensionid bigint, fmemberid bigint)','create table t_eb_memberquoteentry (fquoteid bigint, fso"
                + "urcetype int, fsourceid bigint)','insert into t_eb_memberquote values (1, 9801, 5, 6, 7)','insert into t_eb_me"
                + "mberquoteentry values (1, 2, 9821)']}");
        assertTrue(out, out.contains("tip: 请选择模板。\nsuccess: 复制成功。"));
        assertTrue(out, out.contains("saved: eb_templateentity {number=T1copy1, templatetype=1, name=利润表copy, templatecatalog=9812"));
        String fixed = out.substring(out.indexOf("saved: eb_templateentity {number=T2copy, templatetype=4, name=资产表copy"));
        assertTrue(out, fixed.substring(0, fixed.indexOf('\n')).contains("templatestatus=2"));
        assertTrue(out, out.contains("saved: eb_member_quote {model=9801, dimension=6, dataset=5, resource=2, resourceid="));
    }
}
