/*
 * Checks the exclusive-dimension picker. It must list the passed dimensions and, on OK, return the
 * preselected one. With nothing preselected it returns nothing, and it closes in both cases.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class SetExclusiveDimPluginTest {
    /**
     * filterDims is spliced into the params object, so it must be empty or start with a comma.
     * Carriage returns are removed so that the endsWith checks on newline-separated lines hold.
     */
    private static String ok(String filterDims) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.SetExclusiveDimPlugin','formId':'eb_setexclusivedim',"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'params':{'dimMaps':'[{\\'number\\':\\'Entity\\',\\'name\\':\\'E\\'},{\\'number\\':\\'Product\\',\\'name\\':\\'P\\'}]'"
                + filterDims + "},'actions':[{'click':'btnok'}]}").replace("\r", "");
    }

    @Test
    public void listsTheDimensionsAndReturnsThePreselectedOneOnOk() throws Exception {
        String out = ok(",'filterDims':'[\\'Product\\']'");
        assertTrue(out, out.contains("entryentity=[{number=Entity, name=E}, {number=Product, name=P}]"));
        assertTrue(out, out.endsWith("returned: Product\nclosed\n"));
    }

    @Test
    public void okWithoutSelectionClosesReturningNothing() throws Exception {
        String out = ok("");
        assertTrue(out, out.endsWith("closed\n"));
        assertFalse(out, out.contains("returned:"));
    }
}
