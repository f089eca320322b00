package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The check runs when the dimension setting of a fixed template is confirmed. */
public class BgTemplateDimRelationPluginTest {
    @Test
    public void aViewpointMemberOutsideTheTemplatesDimensionRelationsIsRefused() throws Exception {
        String out = BgFixTemplateDimSettingPluginTest.run(true, true);
        assertTrue(out, out.contains("tip: 当前预算模板启用了维度关系，隐藏维度设置的成员不在有效维度关系中，会导致模板报表无法编制，请检查。"));
        assertFalse(out, out.contains("returned: "));
    }
}
