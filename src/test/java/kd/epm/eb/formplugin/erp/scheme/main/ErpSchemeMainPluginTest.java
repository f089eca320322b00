/*
 * Drives the scheme wizard plugin through Jobs.run and checks the forms it opens and the state it
 * shows. The first test loads scheme 7001 with two template details, then clicks check report,
 * save and exit in that order. The second clicks Next on scheme 7002, which has no details, with
 * the real template step plugin bound to the step form.
 */
package kd.epm.eb.formplugin.erp.scheme.main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The scheme's wizard: its first step (templates) opened on the stored scheme, the check report, the save job, the exit. */
public class ErpSchemeMainPluginTest {
    @Test
    public void opensTheFirstStepOnTheStoredScheme() throws Exception {
        // Actions run in order, so the check report opens before the save job and exit comes last.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin','formId':'eb_erpscheme','appId':'eb',"
                + "'params':{'schemeId':7001},'controls':{'wizardap':'kd.bos.form.container.Wizard'},"
                + "'data':{'epbs_mc_disscheme':[{'id':7001,'number':'S1','model':94700000007,'bizmodel':0}],"
                + "'epbs_mc_disschemedetail':[{'id':1,'scheme':7001,'strategy':'eb_template','bizid':31,'entitynumber':'eb_templateentity'},"
                + "{'id':2,'scheme':7001,'strategy':'eb_template','bizid':32,'entitynumber':'eb_templateentity'}],"
                + "'eb_templateentity':[{'id':31,'number':'T1','name':'预算表1','model':94700000007}]},"
                + "'actions':[{'click':'barcheckreport'},{'click':'barsave'},{'click':'barexit'}]}");
        // On load the template step page opens inside flexmain, carrying the scheme id and an
        // encoded scheme context.
        assertTrue(out, out.contains("opened: eb_disscheme_template [InContainer in flexmain] {schemeId=7001, schemeContext="));
        // The wizard starts at step 0, with Next visible and assign hidden.
        assertTrue(out, out.contains("state: wizardap.currentStep = {currentStep=0}\nstate: barnext.visible = true\nstate: barassign.visible = false"));
        assertTrue(out, out.contains("opened: eb_erp_discheckform [Modal] {modelId=94700000007, schemeId=7001}"));
        // Save runs as a modal real-time job whose closing is handled by
        // DEFAULT_ASYNC_CLOSE_CALLBACK.
        assertTrue(out, out.contains("opened: epbs_realtimejob [Modal, caption 分发方案保存, callback DEFAULT_ASYNC_CLOSE_CALLBACK"));
        assertTrue(out, out.trim().endsWith("closed"));
    }

    /** Next on a scheme without templates: the step page (shown in the wizard's container) asks for one, and the step stays. */
    @Test
    public void nextWithoutATemplateShowsTheStepsTip() throws Exception {
        // The forms entry binds ErpSchemeTemplateFormPlugin to eb_disscheme_template, so its own
        // check runs on Next and its tip is printed under that form id.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin','formId':'eb_erpscheme','appId':'eb',"
                + "'params':{'schemeId':7002},'controls':{'wizardap':'kd.bos.form.container.Wizard'},"
                + "'forms':{'eb_disscheme_template':['kd.epm.eb.formplugin.erp.scheme.template.ErpSchemeTemplateFormPlugin']},"
                + "'data':{'epbs_mc_disscheme':[{'id':7002,'number':'S2','model':94700000007,'bizmodel':0}],"
                + "'eb_templateentity':[{'id':31,'number':'T1','name':'预算表1','model':94700000007},{'id':32,'number':'T2','name':'预算表2','model':94700000007}]},"
                + "'actions':[{'click':'barnext'}]}");
        // The step page asks for a template, and the wizard never reaches step 1.
        assertTrue(out, out.contains("eb_disscheme_template: tip: 请选择模板。") && !out.contains("currentStep=1"));
    }
}
