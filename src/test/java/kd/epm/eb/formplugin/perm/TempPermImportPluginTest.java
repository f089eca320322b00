package kd.epm.eb.formplugin.perm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TempPermImportPluginTest {
    private static final String JOB = "{'kind':'import','plugin':'kd.epm.eb.formplugin.perm.TempPermImportPlugin','formId':'eb_temppermimport',"
            + "'parentFormId':'eb_templateuserperm','params':{'model':'7','handlerClass':'kd.epm.eb.business.memberperm.handler.TempPermImportHandler'},"
            + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','btnok':'kd.bos.form.control.Button','btndwntemp':'kd.bos.form.control.Button'},"
            + "'data':{'eb_templateentity':[{'id':701,'model':7,'number':'T1'},{'id':702,'model':7,'number':'T2'}],"
            + "'bos_user':[{'id':11,'number':'u1'}],'bos_usergroup':[{'id':21,'number':'g1'}],"
            + "'epm_entitymembertree':[{'id':31,'model':7,'number':'E1'},{'id':32,'model':7,'number':'E2'}]},'actions':[";

    @Test
    public void rowsOfTheUploadedFileBecomeTemplatePermissionsOfTheModel() throws Exception {
        String out = Jobs.run(JOB + "{'click':'btndwntemp'},{'upload':['attachmentpanelap',[{'name':'perm.xlsx','rows':[['模板','用户类型','用户或用户组','组织','范围','移除'],"
                + "['T1','user','u1','E1','10','0'],['T2','usergroup','g1','E2','90','1']]}]]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("download"));
        assertTrue(out, out.contains("templateid=701, usertype=user, userid=11, entityid=31, entitytype=1, entity_range=10, entity_exclude=false"));
        assertTrue(out, out.contains("templateid=702, usertype=usergroup, userid=21, entityid=32, entitytype=1, entity_range=90, entity_exclude=true"));
        assertTrue(out, out.contains("returned: 2"));
    }

    @Test
    public void okWithoutFileOrWithAnUnknownNumberIsRefused() throws Exception {
        String out = Jobs.run(JOB + "{'click':'btnok'},{'upload':['attachmentpanelap',[{'name':'perm.xlsx','rows':[['模板'],['T9','user','u1','E1','10','0']]}]]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("error: 请导入数据。"));
        assertTrue(out, out.contains("error: 文件perm.xlsx第2行：编码“T9”不存在。"));
        assertTrue(out, !out.contains("saved:"));
    }
}
