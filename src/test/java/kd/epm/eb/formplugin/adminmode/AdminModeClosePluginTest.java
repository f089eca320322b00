/*
 * Runs one closing page twice. With an empty title it only shows a tip. With a title it fills the
 * default closing scheme's placeholders with the model's number and name, saves the announcement
 * and its notice, and sends the message to the users.
 */
package kd.epm.eb.formplugin.adminmode;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** Closing the admin mode: the default closing notice of the model is saved and sent to the users; an empty title is refused. */
public class AdminModeClosePluginTest {
    @Test
    public void savesAndSendsTheClosingNotice() throws Exception {
        // OK is clicked first with an empty title and then with one, so a single run covers both
        // the refusal and the save.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.adminmode.AdminModeClosePlugin','formId':'eb_adminmode_close','appId':'eb',"
                + "'parentFormId':'eb_adminmode','params':{'modelid':94700000047},"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},'fields':{'eb_adminmode_close':{'title':'lang','content':'lang'}},"
                + "'data':{'epm_model':[{'id':94700000047,'number':'M47','shownumber':'M47','name':'预算体系'}],"
                + "'eb_mntscheme':[{'id':1,'number':'defaultclose','purpose':'1','schemetype':'1','title':'','content':'体系@model_number@（@model_name@）运维已结束。'}],"
                + "'bos_user':[{'id':11,'name':'张三'},{'id':12,'name':'李四'}]},"
                + "'actions':[{'set':['title','']},{'click':'btnok'},{'set':['title','体系运维结束']},{'click':'btnok'}]}");
        assertTrue(out, out.contains("tip: 请填写标题和内容。"));
        assertTrue(out, out.contains("parent eb_adminmode: success: 关闭管理员模式成功。"));
        assertTrue(out, out.contains("saved: eb_announcement_content {mntscheme=1, model=94700000047, title=体系运维结束, content=体系M47（预算体系）运维已结束。"));
        // The announcement id is generated, so it is read from the saved record after
        // pushmessagecenter=true and then expected in the notice.
        String announcement = out.split("pushmessagecenter=true, id=")[1].split("}")[0];
        assertTrue(out, out.contains("saved: eb_announcement_notice {announcement=" + announcement + ", appid=eb, purpose=1,"));
        // The sender is user 1 and the recipients are the two bos_user rows, 11 and 12.
        assertTrue(out, out.contains("sent: message 体系运维结束: 体系M47（预算体系）运维已结束。 from 1 to [11, 12] (eb_announcement_content)"));
    }
}
