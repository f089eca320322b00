package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.Jobs;

public class SetSysCurVarDimPluginTest {
    private static String ok(boolean hasSysVar, String sysvarDims) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.SetSysCurVarDimPlugin','formId':'eb_setsyscurvardim',"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},'params':{'hasTemplateSetSysVar':" + hasSysVar + ","
                + "'dimMaps':'[{\\'number\\':\\'Entity\\',\\'name\\':\\'E\\'},{\\'number\\':\\'Product\\',\\'name\\':\\'P\\'},"
                + "{\\'number\\':\\'Version\\',\\'name\\':\\'V\\'}]'" + sysvarDims + "},'actions':[{'click':'btnok'}]}").replace("\r", "");
    }

    @Test
    public void returnsThePreselectedDimensionsInRowOrder() throws Exception {
        String out = ok(false, ",'sysvarDims':'[\\'Version\\',\\'Entity\\']'");
        assertTrue(out, out.contains("entryentity=[{number=Entity, name=E}, {number=Product, name=P}, {number=Version, name=V}]"));
        assertTrue(out, out.endsWith("returned: [\"Entity\",\"Version\"]\nclosed\n"));
    }

    @Test
    public void clearingEveryDimensionIsRefusedWhenTheTemplateHasSystemVariables() throws Exception {
        try {
            ok(true, "");
            fail("the empty selection was accepted");
        } catch (KDBizException e) {
            assertEquals("当前维度已设置系统变量,不允许取消设置联动页面维。", e.getMessage());
        }
    }
}
