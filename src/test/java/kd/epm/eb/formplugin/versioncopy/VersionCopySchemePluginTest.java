/*
 * Tests the version-copy scheme form plugin by handing Jobs.run a single-quoted spec of the page
 * and asserting on substrings of the text it returns. controls() gives every test the same map of
 * control types, and scheme(tarVersion) builds the full spec of a saved scheme whose actions
 * rename it, set its target version and click save. Each test derives its case from these helpers:
 * a second run with the source version as target, a new scheme made by stripping the record key
 * and adding field actions, and a bare model-less run.
 */
package kd.epm.eb.formplugin.versioncopy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class VersionCopySchemePluginTest {
    /**
     * Builds the control-type map: six fixed entries, then a src_ and tar_ pair for each of the 15
     * dimension keys, 36 in all; the closing brace is appended only after the loop.
     */
    private static String controls() {
        StringBuilder s = new StringBuilder("{'businessmodel':'kd.bos.form.field.BasedataEdit','srcversion':'kd.bos.form.field.BasedataEdit',"
                + "'tarversion':'kd.bos.form.field.BasedataEdit','orgview':'kd.bos.form.field.BasedataEdit','dim':'kd.bos.form.field.BasedataEdit','entryentity':'kd.bos.form.control.EntryGrid'");
        for (String k : new String[] {"entity", "account", "budgetperiod", "datatype", "changetype", "audittrail", "currency", "metric",
                "internalcompany", "customize1", "customize2", "customize3", "customize4", "customize5", "customize6"}) {
            // The leading comma relies on the opening literal already ending with an entry;
            // "datatype", for example, yields 'src_datatype' and 'tar_datatype', which the second
            // test checks for visibility.
            s.append(",'src_").append(k).append("':'kd.bos.form.field.BasedataEdit','tar_").append(k).append("':'kd.bos.form.field.BasedataEdit'");
        }
        return s.append('}').toString();
    }

    /** An existing scheme of business model 96100000002 (its data set: Version, DataType, BudgetPeriod). */
    private static String scheme(String tarVersion) {
        // The condition JSON is embedded in a single-quoted value, so its quotes are written as
        // \\' in Java; it holds two dimensions, each with one member at range '10'.
        String cond = "[{\\'dimNumber\\':\\'DataType\\',\\'type\\':\\'0\\',\\'conditions\\':[{\\'id\\':\\'96100000031\\',\\'number\\':\\'Budget\\',\\'range\\':\\'10\\'}]},"
                + "{\\'dimNumber\\':\\'BudgetPeriod\\',\\'type\\':\\'0\\',\\'conditions\\':[{\\'id\\':\\'96100000041\\',\\'number\\':\\'FY2026\\',\\'range\\':\\'10\\'}]}]";
        // tarVersion is spliced in unquoted, so callers pass a bare id; the data set lists only
        // Version, DataType and BudgetPeriod, not AuditTrail, and the actions run in order:
        // rename, retarget, save.
        return "{'kind':'form','plugin':'kd.epm.eb.formplugin.versioncopy.VersionCopySchemePlugin','formId':'eb_versioncopyscheme',"
                + "'parentFormId':'eb_versioncopylist','params':{'model':'96100000000','pkid':96100000090},'controls':" + controls() + ","
                + "'fields':{'eb_versioncopyscheme':{'model':'ref:epm_model','businessmodel':'ref:eb_businessmodel','srcversion':'ref:epm_versionmembertree',"
                + "'tarversion':'ref:epm_versionmembertree','schemename':'lang','schemetype':'combo:0=复制方案,1=数据生效','dim':'ref:epm_dimension',"
                + "'srctrial':'ref:epm_audittrialmembertree','tartrial':'ref:epm_audittrialmembertree'}},"
                + "'entries':{'entryentity':['dim','member','dimview','variation'],'ent_srctrial':['srctrial'],'ent_tartrial':['tartrial']},"
                + "'data':{'epm_model':[{'id':96100000000,'number':'VCS','name':'VCS','reporttype':'7'}],"
                + "'eb_businessmodel':[{'id':96100000002,'number':'BM','name':'BM','model':96100000000}],"
                + "'epm_dimension':[{'id':96100000011,'model':96100000000,'number':'Version','dseq':1,'membermodel':'epm_versionmembertree'},"
                + "{'id':96100000012,'model':96100000000,'number':'DataType','dseq':2,'membermodel':'epm_datatypemembertree'},"
                + "{'id':96100000013,'model':96100000000,'number':'BudgetPeriod','dseq':3,'membermodel':'epm_periodmembertree'},"
                + "{'id':96100000014,'model':96100000000,'number':'AuditTrail','dseq':4,'membermodel':'epm_audittrialmembertree'}],"
                + "'eb_dataset':[{'id':96100000003,'model':96100000000,'businessmodel':96100000002,"
                + "'entryentity':[{'datasetdim':96100000011},{'datasetdim':96100000012},{'datasetdim':96100000013}]}],"
                + "'epm_versionmembertree':[{'id':96100000021,'model':96100000000,'number':'V1','name':'V1'},{'id':96100000022,'model':96100000000,'number':'V2','name':'V2'}],"
                + "'epm_datatypemembertree':[{'id':96100000031,'model':96100000000,'dimension':96100000012,'number':'Budget','name':'预算'}],"
                + "'epm_periodmembertree':[{'id':96100000041,'model':96100000000,'dimension':96100000013,'number':'FY2026','name':'2026'}],"
                + "'epm_audittrialmembertree':[{'id':96100000051,'model':96100000000,'number':'AT1','name':'线索1'},{'id':96100000052,'model':96100000000,'number':'AT2','name':'线索2'}],"
                + "'eb_versioncopyscheme':[{'id':96100000090,'model':{'id':96100000000},'businessmodel':{'id':96100000002},'schemename':'Copy V1',"
                + "'schemenum':'V1-copy-V2-001','schemetype':'0','srcversion':{'id':96100000021},'tarversion':{'id':96100000022},'billstatus':0,"
                + "'dimmemberjson':'" + cond + "','ent_srctrial':[{'srctrial':{'id':96100000051,'name':'线索1'}}],'ent_tartrial':[{'tartrial':{'id':96100000052,'name':'线索2'}}]}]},"
                + "'actions':[{'set':['schemename','Copy V1 to V2']},{'set':['tarversion'," + tarVersion + "]},{'click':'savebtn'}]}";
    }

    @Test
    public void savesTheEditedSchemeButNotOntoItsOwnVersion() throws Exception {
        // Target V2 differs from the source V1, so this run is expected to save.
        String out = Jobs.run(scheme("96100000022"));
        // The entry grid is filled from dimmemberjson: each row shows the member's name followed
        // by the label for range 10.
        assertTrue(out, out.contains("entryentity=[{dim={number=DataType") && out.contains("member=预算仅自身}") && out.contains("member=2026仅自身}"));
        assertTrue(out, out.contains("parent eb_versioncopylist: success: 保存成功。"));
        // The scheme number is kept from the record while tarversion takes the newly set value.
        assertTrue(out, out.contains("saved: eb_versioncopyscheme {schemenum=V1-copy-V2-001, tarversion=96100000022,"));
        assertTrue(out, out.contains("schemename=Copy V1 to V2,") && out.contains("ent_srctrial=[{srctrial=96100000051"));
        assertTrue(out, out.contains("memberid=96100000021, membernumber=V1") && out.contains("memberid=96100000022, membernumber=V2"));
        // Target V1 equals the source version, so the save must stop at a tip.
        out = Jobs.run(scheme("96100000021"));
        assertTrue(out, out.contains("tip: 目标版本和源版本不允许相同。"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void savesANewSchemeWithoutAuditTrails() throws Exception {
        // Dropping pkid opens a new page; the added actions are inserted before the existing ones,
        // so business model, type, source and the variation flag of rows 0 and 1 are set before
        // the rename, retarget and save.
        String out = Jobs.run(scheme("96100000022").replace(",'pkid':96100000090", "").replace("'actions':[", "'actions':[{'set':['businessmodel',96100000002]},"
                + "{'set':['schemetype','0']},{'set':['srcversion',96100000021]},{'set':['variation',true,0]},{'set':['variation',true,1]},"));
        assertTrue(out, out.contains("parent eb_versioncopylist: success: 保存成功。"));
        assertTrue(out, out.contains("saved: eb_versioncopyscheme {businessmodel=96100000002,") && out.contains("srcversion=96100000021,"));
        // each row typed into is the current one: a variation dimension's row gets its source and target fields, its member locked
        assertTrue(out, out.contains("src_datatype.visible = true") && out.contains("src_budgetperiod.visible = true") && out.contains("member[1].enable = false"));
    }

    @Test
    public void withoutModelItSaysTheModelIsMissing() throws Exception {
        // Model '0' with no data and no actions: opening the page alone must report the missing
        // model.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.versioncopy.VersionCopySchemePlugin','formId':'eb_versioncopyscheme',"
                + "'params':{'model':'0'},'controls':" + controls() + "}");
        assertTrue(out, out.contains("体系不存在。"));
    }
}
