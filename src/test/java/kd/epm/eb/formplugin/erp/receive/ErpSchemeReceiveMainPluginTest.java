/*
 * Opens the receiving wizard on scheme notices 91 and 92 through run(). Notice 91 holds a
 * confirmed batch and 92 a waiting one. The 'forms' entry gives the wizard's step pages their own
 * plugins, so their output appears in the log prefixed by the page's form id. The tests check the
 * header fields, the first step page opened in flexmain, which buttons show, and that parsing and
 * saving run as modal real-time jobs.
 */
package kd.epm.eb.formplugin.erp.receive;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The receiving wizard opened on a notice: a confirmed batch opens on its first page read only; a waiting one is parsed first. */
public class ErpSchemeReceiveMainPluginTest {
    static String run(String plugin, long noticeId, String actions) throws Exception {
        // The plugin is named relative to the erp.receive package, and noticeId selects which
        // notice record the form reads.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.receive." + plugin + "','formId':'eb_erpscheme_receive','appId':'eb',"
                + "'params':{'noticeId':" + noticeId + "},'controls':{'wizardap':'kd.bos.form.container.Wizard','entryentity':'kd.bos.form.control.EntryGrid',"
                + "'dimtree':'kd.bos.form.control.TreeView','viewtree':'kd.bos.form.control.TreeView','treeentryentity':'kd.bos.form.control.TreeEntryGrid',"
                + "'searchdim':'kd.bos.form.control.Search','searchview':'kd.bos.form.control.Search'},"
                + "'forms':{'eb_receive_dimension':['kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveDimensionPlugin'],"
                + "'eb_receive_member':['kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveMemberPlugin']},"
                + "'data':{'epm_model':[{'id':94700000007,'number':'M7','name':'体系7'}],'eb_businessmodel':[{'id':8,'number':'B8','name':'业务模型8','model':94700000007}],"
                + "'epbs_mc_scheme_notice':[{'id':91,'scheme':7001,'batchid':501,'srcmodel':6,'tarmodel':94700000007,'tarbizmodel':8,'tenantinfo':'t1','status':'3'},"
                + "{'id':92,'scheme':7001,'batchid':502,'srcmodel':6,'tarmodel':94700000007,'tarbizmodel':8,'tenantinfo':'t1','status':'1'}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void opensAConfirmedBatchReadOnly() throws Exception {
        // Clicks next and then exit, to reach the step pages and to close.
        String out = run("ErpSchemeReceiveMainPlugin", 91, "{'click':'barnext'},{'click':'barexit'}");
        // The header takes the names of the notice's target model and target business model.
        assertTrue(out, out.contains("fields: {target_model=体系7, target_bizmodel=业务模型8}"));
        assertTrue(out, out.contains("opened: eb_receive_dimension [InContainer in flexmain] {schemeId=7001, schemeContext="));
        // A confirmed batch hides both save and receive.
        assertTrue(out, out.contains("state: barsave.visible = false\nstate: barreceive.visible = false"));
        // the steps' pages, shown in the wizard's container, show their rows read only
        assertTrue(out, out.contains("eb_receive_dimension: state: entryentity.enable = false") && out.contains("eb_receive_member: state: treeentryentity.enable = false"));
        // The exit button must close the wizard as its last step.
        assertTrue(out, out.trim().endsWith("closed"));
    }

    @Test
    public void parsesAWaitingBatchFirst() throws Exception {
        // No actions: just opening a waiting notice starts the parse job.
        String out = run("ErpSchemeReceiveMainPlugin", 92, "");
        assertTrue(out, out.contains("opened: epbs_realtimejob [Modal, caption 解析数据中，请勿关闭页面。"));
        assertTrue(out, out.contains("opened: eb_receive_dimension [InContainer in flexmain] {schemeId=7001, schemeContext="));
        // A waiting batch keeps save visible.
        assertTrue(out, out.contains("state: barsave.visible = true"));
    }

    @Test
    public void savesInTheBackgroundJobAsReceivingDoes() throws Exception {
        // Saving is checked only through the job caption and the success message.
        String out = run("ErpSchemeReceiveMainPlugin", 92, "{'click':'barsave'}");
        assertTrue(out, out.contains("opened: epbs_realtimejob [Modal, caption 保存中，请勿关闭页面。"));
        assertTrue(out, out.contains("success: 保存成功。"));
    }
}
