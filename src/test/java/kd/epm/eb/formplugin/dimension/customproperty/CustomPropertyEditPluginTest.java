package kd.epm.eb.formplugin.dimension.customproperty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class CustomPropertyEditPluginTest {
    @Test
    public void withoutModelAndDimensionTheFormIsLockedAndSaveRefused() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.customproperty.CustomPropertyEditPlugin','formId':'eb_customproperty',"
                + "'operations':{'save':'save'},'actions':[{'operate':'save'}]}");
        assertTrue(out, out.contains("体系或维度不存在，请返回后重试。"));
        assertTrue(out, out.contains("读取体系和维度失败，请返回后重试。"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void newPropertyIsBoundToTheGivenDimensionAfterItsLastProperty() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.customproperty.CustomPropertyEditPlugin','formId':'eb_customproperty',"
                + "'params':{'model':'93200000000','dimensionId':'93200000001'},"
                + "'data':{'eb_customproperty':[{'id':93200000011,'model':93200000000,'dimension':93200000001,'number':'P1','dseq':7}]}}");
        assertTrue(out, out.contains("source=0"));
        assertTrue(out, out.contains("dimension=93200000001"));
        assertTrue(out, out.contains("dseq=8"));
    }
}
