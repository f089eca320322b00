package kd.epm.eb.formplugin.excel.submit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExcelDimRangeSelectTest {
    @Test
    public void openedWithoutTheAddInsSubmitInfoItHasNoBillToMake() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.excel.submit.ExcelDimRangeSelect','formId':'bgm_dimrangeselect'}");
        assertTrue(out, out.contains("open failed: bgm_dimrangeselect\nerror: 没有可供生成审批单的信息。"));
    }
}
