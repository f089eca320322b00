package kd.epm.eb.formplugin.adjustrecord;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.workbench.WorkbenchPage;

public class AdjustRecordPluginTest {
    /** An adjustment of a report of 华西 (metric MT1, a currency) on an account: from the amount before by the amount adjusted. */
    private static JSONObject adjust(long id, long report, String account, int before, int adjusted) {
        JSONObject members = JSON.parseObject("{'Entity':'E2','BudgetPeriod':'FY2026','DataType':'Budget','Version':'V1','Metric':'MT1'}");
        members.put("Account", account);
        return JSON.parseObject("{'id':" + id + ",'model':9901,'dimensionjson':" + JSON.toJSONString(members.toJSONString())
                + ",'eb_decomposeadjustsub':[{'id':" + (id * 10) + ",'reportprocess':" + report + ",'pendingtrial':" + before + ",'adjusttrial':" + adjusted
                + ",'fixtrial':" + (before + adjusted) + ",'status':'0','modifytime':'2026-01-05'}]}");
    }

    @Test
    public void showsTheAdjustmentsOfTheReport() throws Exception {
        // the adjustment page opens on the workbench's report page, on 华西's 利润表
        JSONObject input = JSON.parseObject(WorkbenchPage.with("{'kind':'form','plugin':'kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin','formId':'eb_adjustrecord',"
                + "'parentFormId':'bgm_workbench','parentParams':{" + WorkbenchPage.PARAMS + "},'forms':{'bgm_workbench':['" + WorkbenchPage.PLUGIN + "']},"
                + "'params':{'showPageModel':'02','isShowAll':'false'},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid','adjdetaiilentry':'kd.bos.form.control.EntryGrid',"
                + "'attachmentfield':'kd.bos.form.field.AttachmentEdit','pagemodelap':'kd.bos.form.control.Label'},"
                + "'entries':{'entryentity':['celllog','adjdimension','adjdimensionjson','status','data','createtime','modifytime','adjamount','lateramount']},"
                + "'fields':{'eb_adjustrecord':{'model':'ref:epm_model','showallrecord':'bool','reportprocessid':'ref:eb_reportprocess'}}}"));
        JSONObject data = input.getJSONObject("data");
        data.getJSONArray("epm_dimension").add(JSON.parseObject("{'id':99006,'model':9901,'number':'Metric','name':'指标','membermodel':'epm_metricmembertree'}"));
        data.put("epm_metricmembertree", JSON.parseArray("[{'id':9985,'model':9901,'dimension':99006,'number':'MT1','name':'金额','datatype':'1','isleaf':true}]"));
        data.put("eb_decomposeadjust", JSON.parseArray("[]"));
        data.getJSONArray("eb_decomposeadjust").add(adjust(99801, 9962, "A1", 100, 20));
        data.getJSONArray("eb_decomposeadjust").add(adjust(99802, 9962, "A2", 50, -10));
        data.getJSONArray("eb_decomposeadjust").add(adjust(99803, 9963, "A1", 70, 5));
        // the model with its metric dimension is loaded anew (the process keeps a model once loaded), and dropped after
        ModelCacheContext.removeModel(9901L);
        String out;
        try {
            out = Jobs.run(input.toJSONString());
        } finally {
            ModelCacheContext.removeModel(9901L);
        }
        // the adjustments of 利润表: 收入 from 100 by 20 to 120, 成本 from 50 by -10 to 40; not those of 费用表
        assertTrue(out, out.contains("{id=99801, celllog=B2, adjdimension=收入;预算版,"));
        assertTrue(out, out.contains("status=0, data=100, createtime=2026-01-05 00:00:00, modifytime=2026-01-05 00:00:00, adjamount=20, lateramount=120}"));
        assertTrue(out, out.contains("{id=99802, celllog=B3, adjdimension=成本;预算版,"));
        assertTrue(out, out.contains("status=0, data=50, createtime=2026-01-05 00:00:00, modifytime=2026-01-05 00:00:00, adjamount=-10, lateramount=40}"));
        assertFalse(out, out.contains("id=99803"));
        // each in its cell of the report, which marks them
        assertTrue(out, out.matches("(?s).*parent bgm_workbench: client action: report.getRangeStyles\\[\\[(B2, B3|B3, B2)\\], rangeStyle, getRangeStyle\\].*"));
    }
}
