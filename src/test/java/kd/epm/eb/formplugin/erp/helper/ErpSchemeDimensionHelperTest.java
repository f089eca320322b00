package kd.epm.eb.formplugin.erp.helper;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.scheme.dimension.ErpSchemeDimensionFormPluginTest;

/** The helper of the scheme's members page: the members of the dimension first shown, a search of the dimensions. */
public class ErpSchemeDimensionHelperTest {
    @Test
    public void showsTheFirstDimensionAndSaysWhenASearchFindsNothing() throws Exception {
        String out = ErpSchemeDimensionFormPluginTest.run("{'search':['searchdim','不存在的维度']}");
        assertTrue(out, out.contains("state: treedleft.nodes = [组织(101)[华东(102)]]"));
        assertTrue(out, out.contains("state: treedleft.notifyFoldingStatus = true"));
        assertTrue(out, out.contains("tip: 未找到匹配项"));
    }
}
