/*
 * Runs the organisation import dialog for the Entity dimension of model 7718 with view 45, over an
 * administrative organisation tree where group G (org 81) holds G01 (82) and G02 (83). The actions
 * set the effective date and the tree type, check companies on the left tree, click btngo and then
 * click baritemconfirm. The successful path expects both companies saved as members under root 30,
 * plus an eb_bailorg_entity record. Without a date, confirm is refused with an error and no entity
 * member is saved.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EntitySysImportTest {
    /** Entity dimension of model 7718 (view 45): the group G with G01 and G02 in the administrative organisation tree. */
    private static String run(String actions) throws Exception {
        // The literals are split mid-word, so 771 and 8 form 7718. InternalCompany and Currency
        // are seeded beside Entity with one member each, and defaultcurrency refers to the
        // currency tree. Row 450 of eb_viewmember places root 30 in view 45. The structure rows
        // name parents by org id, so G01 and G02 both point to 81.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.importplugin.EntitySysImport','formId':'eb_entitysysimport','appId':'eb','params':{'model':771"
                + "8,'dimensionId':3,'dimensionNumber':'Entity','dimensionName':'组织','memberKey':'epm_entitymembertree','viewId':45},'data':{'epm_model':[{'id'"
                + ":7718,'number':'M8','shownumber':'M8','reporttype':'1'}],'epm_dimension':[{'id':3,'number':'Entity','name':'组织','model':7718,'membermodel':'"
                + "epm_entitymembertree','dseq':1},{'id':5,'number':'InternalCompany','name':'往来组织','model':7718,'membermodel':'epm_icmembertree','dseq':2},{'i"
                + "d':6,'number':'Currency','name':'币种','model':7718,'membermodel':'epm_currencymembertree','dseq':3}],'epm_icmembertree':[{'id':50,'number':'I"
                + "CEntity','name':'往来组织','model':7718,'dimension':5,'isleaf':true,'level':1,'dseq':1}],'epm_currencymembertree':[{'id':60,'number':'CNY','name"
                + "':'人民币','model':7718,'dimension':6,'isleaf':true,'level':2,'dseq':1}],'epm_entitymembertree':[{'id':30,'number':'Entity','name':'组织','model'"
                + ":7718,'dimension':3,'parent':0,'isleaf':true,'level':1,'longnumber':'Entity','dseq':1,'enable':'1'}],'bos_adminorg_structure':[{'id':801,'or"
                + "g':{'id':81,'number':'G','name':'集团','enable':'1'},'view':{'id':1,'treetype':'01'},'parent':0,'isleaf':false,'longnumber':'G','level':1,'isf"
                + "reeze':'0'},{'id':802,'org':{'id':82,'number':'G01','name':'华东公司','enable':'1'},'view':{'id':1,'treetype':'01'},'parent':81,'isleaf':true,'l"
                + "ongnumber':'G!G01','level':2,'isfreeze':'0'},{'id':803,'org':{'id':83,'number':'G02','name':'华南公司','enable':'1'},'view':{'id':1,'treetype':'"
                + "01'},'parent':81,'isleaf':true,'longnumber':'G!G02','level':2,'isfreeze':'0'}],'eb_dimensionview':[{'id':45,'number':'V1','name':'主视图','mode"
                + "l':7718,'dimension':3}],'eb_viewmember':[{'id':450,'memberid':30,'number':'Entity','name':'组织','model':7718,'dimension':3,'view':45,'parent'"
                + ":0,'showself':true,'isleaf':true,'level':1,'longnumber':'Entity','dseq':1}]},'fields':{'eb_entitysysimport':{'allchildren':'bool','combofiel"
                + "d':'combo:01=行政组织,15=业务单元,02=成本中心','defaultcurrency':'ref:epm_currencymembertree','datefield':'date'}},'controls':{'treeleft':'kd.bos.form.c"
                + "ontrol.TreeView','treeright':'kd.bos.form.control.TreeView','searchapleft':'kd.bos.form.control.Search','searchapright':'kd.bos.form.control"
                + ".Search'},'actions':" + "[" + actions + "]"
                + "}");
    }

    @Test
    public void companiesOfTheOrganisationTreeAreSavedAsEntityMembers() throws Exception {
        // The date and combofield 01 are set before any node is checked, and 01 equals the
        // treetype of every structure row. The checked keys are the org ids 82 and 83, not the
        // structure ids 802 and 803.
        String out = run("{'set':['datefield','2026-01-01']},{'set':['combofield','01']},{'treeNodeCheck':['treeleft','82',true]},"
                + "{'treeNodeCheck':['treeleft','83',true]},{'click':'btngo'},{'click':'baritemconfirm'}");
        // After btngo, the right tree is expected to show both companies under root 30, keyed by
        // their org ids.
        assertTrue(out, out.contains("state: treeright.nodes = [Entity 组织(30)[G01 华东公司(82), G02 华南公司(83)]]"));
        // Parent 30, at level 1, gives these members level 2 and the longnumber Entity!G01, the
        // same pattern as Entity!G02 below.
        assertTrue(out, out.contains("number=G01, shownumber=G01, name=华东公司, membersource=4, longnumber=Entity!G01, level=2, parent=30, model=7718,"));
        assertTrue(out, out.contains("number=G02, shownumber=G02, name=华南公司, membersource=4, longnumber=Entity!G02, level=2, parent=30, model=7718,"));
        // Besides the members, an eb_bailorg_entity record for model 7718 is expected, and
        // entitynumber=G02 must appear somewhere in the transcript.
        assertTrue(out, out.contains("saved: eb_bailorg_entity {model=7718,") && out.contains("entitynumber=G02,"));
    }

    @Test
    public void withoutTheEffectiveDateNothingIsSaved() throws Exception {
        // These are the same steps without datefield, so confirm reports the missing effective
        // date as an error and no epm_entitymembertree record is saved.
        String out = run("{'set':['combofield','01']},{'treeNodeCheck':['treeleft','82',true]},{'click':'btngo'},{'click':'baritemconfirm'}");
        assertTrue(out, out.contains("error: 请填写生效日期。"));
        assertFalse(out, out.contains("saved: epm_entitymembertree"));
    }
}
