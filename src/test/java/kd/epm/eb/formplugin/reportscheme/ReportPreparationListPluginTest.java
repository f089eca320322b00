package kd.epm.eb.formplugin.reportscheme;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportPreparationListPluginTest {
    /** The list page's layout: its tabs, trees, searches, labels and filter, and its model field. */
    public static final String PAGE = "'controls':{'filtercontainerap':'kd.bos.filter.FilterContainer','lefttab':'kd.bos.form.container.Tab','reporttab':'kd.bos.form.container.Tab',"
            + "'orgcommit':'kd.bos.form.control.Label','orgbatchcommit':'kd.bos.form.control.Label','templatetree':'kd.bos.form.control.TreeView',"
            + "'orgtree':'kd.bos.form.control.TreeView','templatecatalogtree':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search',"
            + "'tsearchap':'kd.bos.form.control.Search','searchap1':'kd.bos.form.control.Search',"
            + "'modellabel':'kd.bos.form.control.Label','modellabelrpt':'kd.bos.form.control.Label'},"
            + "'fields':{'bgm_rptpreparation':{'model':'ref:epm_model'}},'layout':{'bgm_rptpreparation':['filtercontainerap','lefttab','reporttab','orgcommit','orgbatchcommit','templatetree','orgtree',"
            + "'templatecatalogtree','searchap','tsearchap','searchap1','toolbarap','billlistap','modellabel','modellabelrpt']},";

    @Test
    public void theReportPreparationListIsBehindTheLicenceGate() throws Exception {
        // the report preparation list (bgm_rptpreparation) is licensed in the budget management application: the host's licence refuses it
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation','appId':'bgm',"
                + PAGE
                + "'data':{'epm_model':[{'id':30101,'number':'M1','name':'模型1','reporttype':'3'}],"
                + "'eb_reportprocess':[{'id':30111,'model':30101,'status':'1'},{'id':30112,'model':30101,'status':'2'}]},"
                + "'actions':[{'select':[30111,30112]},{'itemClick':['toolbarap','btn_submit']}]}");
        assertTrue(out, out.startsWith("open cancelled: bgm_rptpreparation\nmessage: No licence is available on this host.\n") && !out.contains("saved:"));
    }
}
