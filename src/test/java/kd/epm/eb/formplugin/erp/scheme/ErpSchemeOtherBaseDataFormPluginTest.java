/*
 * Checks that the other-base-data page loads each tab's page into basedataflex only once, passing
 * schemeId and schemeContext through. The schemeContext value ctx is an opaque string that is
 * passed on unchanged.
 */
package kd.epm.eb.formplugin.erp.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** A page of the distribution scheme (the jobs list's kind "task" does not fit: it is a form plug-in). */
public class ErpSchemeOtherBaseDataFormPluginTest {
    @Test
    public void opensTheExaminesFirstThenEachOtherTabOnce() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.ErpSchemeOtherBaseDataFormPlugin',"
                + "'formId':'eb_disscheme_other','params':{'schemeId':9020000010201,'schemeContext':'ctx'},'controls':{'tabap':'kd.bos.form.container.Tab'},"
                + "'actions':[{'tabSelect':['tabap','examine']},{'tabSelect':['tabap','relation']},{'tabSelect':['tabap','relation']}]}");
        // Splitting on the opened marker yields the text before the first open plus one piece per
        // open. A length of 3 therefore means exactly two pages opened for three tab selections,
        // as relation is selected twice.
        String[] opened = out.split("\nopened: ");
        assertEquals(out, 3, opened.length);
        assertTrue(out, opened[1].startsWith("eb_disscheme_examine [InContainer in basedataflex] {schemeId=9020000010201, schemeContext=ctx}"));
        assertTrue(out, opened[2].startsWith("eb_disscheme_relation [InContainer in basedataflex] {schemeId=9020000010201, schemeContext=ctx}"));
    }
}
