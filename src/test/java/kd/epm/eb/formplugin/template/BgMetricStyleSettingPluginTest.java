/*
 * Builds a fixed template whose viewpoint entries are the metrics Rev and Qty, then opens the
 * metric style form with that template and a default show setting of '2'. Grid rows take their
 * data type and decimal places from the seeded metric members. Only metrics in the template are
 * listed, so the seeded Other never appears. Confirm returns a serialized map with the show
 * setting and one style per listed metric, in grid order.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

public class BgMetricStyleSettingPluginTest {
    /**
     * Every entry belongs to the Metric dimension 9102, and the member number is passed for both
     * of the member's text fields.
     */
    private static DefaultViewPointDimensionEntry metric(long id, String number) {
        DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
        entry.setDimension(new DefaultDimension(9102L, "度量", "Metric", 1));
        entry.setMember(new DefaultDimMember(id, number, number, 10));
        return entry;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsTheTemplatesMetricsAndReturnsTheirStyles() throws Exception {
        FixTemplateModel template = new FixTemplateModel();
        template.setModelId(97327L);
        template.setViewpointmembentry(Arrays.asList(metric(9103L, "Rev"), metric(9104L, "Qty")));
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.BgMetricStyleSettingPlugin','formId':'eb_metricstylesetting',"
                + "'parentFormId':'eb_fixtemplate','params':{'KEY_MODEL_ID':97327,'defaultshowsetting':'2','TemplateModel':\"" + json + "\"},"
                + "'controls':{'defaultshowsetting':'kd.bos.form.field.ComboEdit'},'fields':{'eb_metricstylesetting':{'decimalnum':'int'}},"
                + "'entries':{'entryentity':['number','name','datatype','decimalnum','combo_userptunit','combo_unit','combo_mustinput']},"
                + "'data':{'epm_model':[{'id':97327,'number':'M','name':'M'}],"
                + "'epm_dimension':[{'id':9102,'model':97327,'number':'Metric','name':'度量','membermodel':'epm_metricmembertree'}],"
                + "'epm_metricmembertree':[{'id':9103,'model':97327,'dimension':9102,'number':'Rev','name':'Revenue','datatype':'1','decimalnum':2},"
                + "{'id':9104,'model':97327,'dimension':9102,'number':'Qty','name':'Quantity','datatype':'3','decimalnum':0},"
                + "{'id':9105,'model':97327,'dimension':9102,'number':'Other','name':'Other','datatype':'1','decimalnum':2}]},"
                + "'actions':[{'set':['combo_userptunit','2',0]},{'click':'btn_confirm'}]}");
        assertTrue(out, out.contains("entryentity=[{id=9103, number=Rev, name=Revenue, datatype=1, combo_mustinput=2, decimalnum=2,")
                && out.contains("{id=9104, number=Qty, name=Quantity, datatype=3,") && !out.contains("Other"));
        // Setting combo_userptunit to '2' on row 0 must leave that row's unit combo enabled.
        assertTrue(out, out.contains("state: combo_unit[0].enable = true"));
        int at = out.indexOf("returned: ") + "returned: ".length();
        Map<String, Object> styles = SerializationUtils.deSerializeFromBase64(out.substring(at, out.indexOf('\n', at)));
        // The '2' passed in as text must come back as the integer 2, because assertEquals boxes
        // the literal to an Integer and compares with equals.
        assertEquals(2, styles.get("defaultShowSetting"));
        List<MetricCellStyleInfo> infos = (List<MetricCellStyleInfo>) styles.get("metricCellStyleInfos");
        // The number format follows the decimal places: Rev with 2 gives #,##0.00 and Qty with 0
        // gives #,##0. Both styles are expected with report unit false and unit0.
        assertEquals("Rev #,##0.00 false unit0 | Qty #,##0 false unit0", infos.get(0).getMetricNumber() + " " + infos.get(0).getFm() + " "
                + infos.get(0).getUseRptunit() + " " + infos.get(0).getUnit() + " | " + infos.get(1).getMetricNumber() + " "
                + infos.get(1).getFm() + " " + infos.get(1).getUseRptunit() + " " + infos.get(1).getUnit());
    }
}
