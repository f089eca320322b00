package kd.epm.eb.formplugin.dimension;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimensionManagerListTest {
    static final String CONTROLS = "'controls':{'dimtree':'kd.bos.form.control.TreeView','treeentryentity':'kd.bos.form.control.TreeEntryGrid',"
            + "'billlistap':'kd.bos.list.BillList','searchdim':'kd.bos.form.control.Search','searchview':'kd.bos.form.control.Search',"
            + "'searchmember':'kd.bos.form.control.Search','viewtree':'kd.bos.form.control.TreeView','model':'kd.bos.form.field.BasedataEdit'},";

    /** The dimension manager of the budget model application (bgmd) is behind the licence gate. */
    @Test
    public void theDimensionManagerIsRefusedWithoutALicence() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.DimensionManagerList',"
                + "'formId':'epm_dimensionmanager','appId':'bgmd','params':{'model':97061}," + CONTROLS
                + "'data':{'epm_model':[{'id':97061,'number':'M7','name':'体系7','reporttype':'2'}],"
                + "'epm_dimension':[{'id':9,'number':'Version','name':'版本','shortnumber':'V','model':97061,'membermodel':'epm_versionmembertree','dseq':1}]},"
                + "'actions':[{'itemClick':['toolbarap','btn_upmove']}]}");
        assertTrue(out, out.contains("open cancelled: epm_dimensionmanager"));
        assertFalse(out, out.contains("saved:"));
    }
}
