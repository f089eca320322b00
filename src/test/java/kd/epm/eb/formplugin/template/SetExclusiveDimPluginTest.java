package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class SetExclusiveDimPluginTest {
    @Test
    public void listsTheDimensionsAndReturnsThePreselectedOneOnOk() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.SetExclusiveDimPlugin','formId':'eb_setexclusivedim',"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'params':{'dimMaps':'[{\\'number\\':\\'Entity\\',\\'name\\':\\'E\\'},{\\'number\\':\\'Product\\',\\'name\\':\\'P\\'}]',"
                + "'filterDims':'[\\'Product\\']'},'actions':[{'click':'btnok'}]}").replace("\r", "");
        assertTrue(out, out.contains("entryentity=[{number=Entity, name=E}, {number=Product, name=P}]"));
        assertTrue(out, out.endsWith("returned: Product\nclosed\n"));
    }
}
