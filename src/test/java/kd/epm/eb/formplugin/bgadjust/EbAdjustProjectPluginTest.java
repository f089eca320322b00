/*
 * Runs the adjustment scheme form of model 16001 on stored scheme rows and checks both grids after
 * each run. The upper grid lists each scheme once. Clicking one loads that scheme's rows into the
 * lower grid, where a selected row can be deleted. A run with the stored rows renamed away shows
 * the empty-state tip.
 */
package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.formplugin.Jobs;

public class EbAdjustProjectPluginTest {
    /**
     * row builds one stored scheme row: its id, its scheme name, and its organisation and account
     * references as id/number pairs.
     */
    private static String row(int id, String scheme, int entity, String entityNumber, int account, String accountNumber) {
        return "{'id':" + id + ",'model':16001,'adjust':'" + scheme + "','adjentity':{'id':" + entity + ",'number':'" + entityNumber + "'},"
                + "'adjaccount':{'id':" + account + ",'number':'" + accountNumber + "'}}";
    }

    @Test
    public void showsTheSavedSchemesAndTheRowsOfTheOneClicked() throws Exception {
        // The custom dimension parameter is an empty DynamicInfoCollection with five named
        // columns, passed as Base64.
        String custom = SerializationUtils.serializeToBase64(new DynamicInfoCollection("custom", new String[]{"id", "number", "name", "controlkey", "defMemberId"}));
        StringBuilder controls = new StringBuilder("'entity':'kd.bos.form.control.EntryGrid','entryentity':'kd.bos.form.control.EntryGrid',"
                + "'bnt_searchap':'kd.bos.form.control.Search'");
        for (String key : new String[]{"adjaccount", "adjentity", "adjmetric", "adjinternalcompany"}) {
            controls.append(",'").append(key).append("':'kd.bos.form.field.BasedataEdit'");
        }
        // This registers an editor for each of the 50 custom dimension fields, adjcustomdim1 to
        // adjcustomdim50.
        for (int i = 1; i <= 50; i++) {
            controls.append(",'adjcustomdim").append(i).append("':'kd.bos.form.field.BasedataEdit'");
        }
        // Scheme S1 has two rows (E1/A1 and E2/A2) and S2 has one row (E1/A2).
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.bgadjust.EbAdjustProjectPlugin','formId':'eb_adjustproject',"
                + "'params':{'model':16001,'custom':'" + custom + "'},'controls':{" + controls + "},"
                + "'entries':{'entity':['textfield'],'entryentity':['adjentity','adjaccount']},"
                + "'data':{'epm_model':[{'id':16001,'number':'M16'}],'epm_icmembertree':[{'id':16002,'model':16001,'number':'ICNone'}],"
                + "'eb_adjustproject_coll':[" + row(16011, "S1", 16021, "E1", 16031, "A1") + "," + row(16012, "S1", 16022, "E2", 16032, "A2") + ","
                + row(16013, "S2", 16021, "E1", 16032, "A2") + "]}}";
        // String.replace changes every match, and "]}}" occurs only where the data and the run
        // close. Base64 and the rows never produce it, so the actions go in at the end.
        String out = Jobs.run(run.replace("]}}", "]},'actions':[{'rowClick':['entity',0]}]}"));
        // S1 appears once even though it has two rows, and the schemes keep their order.
        assertTrue(out, out.contains("entity=[{textfield=S1}, {textfield=S2}]"));
        // Clicking row 0 (S1) loads S1's two rows and none of S2's.
        assertTrue(out, out.contains("entryentity=[{adjentity={id=16021, number=E1}, adjaccount={id=16031, number=A1}}, "
                + "{adjentity={id=16022, number=E2}, adjaccount={id=16032, number=A2}}]"));
        // The first of the scheme's two rows removed, the other stays.
        out = Jobs.run(run.replace("]}}", "]},'actions':[{'rowClick':['entity',0]},{'selectRows':['entryentity',[0]]},{'click':'bnt_delrow'}]}"));
        // Only the second row of S1 remains after the delete.
        assertTrue(out, out.contains("entryentity=[{adjentity={id=16022, number=E2}, adjaccount={id=16032, number=A2}}]"));
        // Renaming the data key leaves no stored schemes, so the tip shows and no fields are set.
        out = Jobs.run(run.replace("'eb_adjustproject_coll'", "'eb_none'"));
        assertTrue(out, out.contains("tip: 当前体系暂无已收藏的方案。") && out.contains("fields: {}"));
    }
}
