/*
 * Builds a fixed template with one area, B2:D8, whose row dimension Account has the floating
 * member A1 on row offsets 1 to 2. It passes the template as JSON to the float setting form and
 * confirms a new float range. A range inside the area's row-header column must come back in the
 * returned area setting with new offsets. A range outside that column is refused with a tip, and
 * nothing is returned.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class BgFloatSettingPluginTest {
    /**
     * Each call builds an identical template, so only the action list differs between runs. The
     * list is spliced in raw, so it must be a valid array in the spec's single-quote style.
     */
    private static String run(String actions) throws Exception {
        FixTemplateModel template = new FixTemplateModel();
        template.setModelId(6901L);
        BgTemplate base = new BgTemplate();
        base.setId(6902L);
        base.setModelID(6901L);
        base.setDatasetID(6903L);
        base.setBizModel(6904L);
        template.setTemplateBaseInfo(base);
        template.getRowcolDims().add("Account");
        template.getRowcolDims().add("Version");
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaRange("B2:D8");
        area.setFloatOnWhere(0);
        area.getRowdims().add("Account");
        area.getColdims().add("Version");
        area.getRowHeaders().add(new HeaderInfo("Dimension", "Account"));
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(6912L, "科目", "Account", 2));
        entry.addOneMember(new DefaultDimMember(6922L, "收入", "A1", 10));
        entry.setFloat(true);
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
        floatInfo.setPartition(partition);
        floatInfo.setRow_offset(1);
        floatInfo.setRowEnd_offset(2);
        area.setFloatInfos(Collections.singletonList(floatInfo));
        template.addAreaRange(area);
        // Inserts a start position and an ESheet-typed area sheet right after the area range,
        // because the assertion later reads a cell from the returned area's sheet. It then escapes
        // the JSON for a double-quoted value inside the spec. Backslashes are doubled before
        // quotes are escaped; otherwise the backslashes added in front of quotes would be doubled
        // as well.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"areaRange\":\"B2:D8\"",
                "\"areaRange\":\"B2:D8\",\"startPosition\":\"0:0\",\"areaSheet\":{\"@type\":\"kd.epm.eb.spread.template.spreadmanager.sheet.ESheet\"}")
                .replace("\\", "\\\\").replace("\"", "\\\"");
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.BgFloatSettingPlugin','formId':'eb_floatsetting','parentFormId':'eb_fixtemplate',"
                + "'params':{'KEY_MODEL_ID':6901,'area':'B2:D8','TemplateModel':\"" + json + "\"},"
                + "'data':{'epm_model':[{'id':6901,'number':'M69','name':'M69'}],"
                + "'epm_dimension':[{'id':6912,'model':6901,'number':'Account','name':'科目','membermodel':'epm_accountmembertree','dseq':2},"
                + "{'id':6913,'model':6901,'number':'Version','name':'版本','membermodel':'epm_versionmembertree','dseq':3}],"
                + "'epm_accountmembertree':[{'id':6921,'model':6901,'dimension':6912,'number':'Account','name':'科目'},{'id':6922,'model':6901,'dimension':6912,'number':'A1','name':'收入','parent':6921}]},"
                + "'entries':{'entryentity':['floatsize','floatrange','rangetype','filtertopitems','totalrowsortrule','rowformat','dim0']},"
                + "'fields':{'eb_floatsetting':{'floatsize':'int'}},'controls':{'entryentity':'kd.bos.form.control.EntryGrid','dim0':'kd.bos.form.field.TextEdit'},"
                + "'actions':" + actions + "}");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFloatRowsGoBackToTheAreaWhenTheirRangeLiesInItsRowHeaders() throws Exception {
        String out = run("[{'set':['floatrange','B3:B6',0]},{'click':'btn_confirm'}]");
        // B3:B6 spans rows 3 to 6, which gives a float size of 4, and dim0 shows the partition's
        // floating member.
        assertTrue(out, out.contains("fields: {entryentity=[{floatsize=4, floatrange=B3:B6, rangetype=0, filtertopitems=false, dim0=浮动成员：收入}]}"));
        int at = out.indexOf("returned: ") + "returned: ".length();
        // The returned value is a Base64 string that runs to the end of its line, and it decodes
        // into a map keyed by name.
        Map<String, Object> back = SerializationUtils.deSerializeFromBase64(out.substring(at, out.indexOf('\n', at)));
        IMultiAreaSetting area = (IMultiAreaSetting) back.get("newAreaSet");
        MultiAreaSetting.FloatInfo floatInfo = area.getFloatInfos().get(0);
        // Offsets count from the area's first row. B3 is one row below B2 and B6 is four below, so
        // the old 1-2 becomes 1-4. The area's range must still be B2:D8, the entry must still
        // float, and the sheet cell at (4, 0) must be marked as a float cell.
        assertEquals("B2:D8 1-4 true true", back.get("oldAreaRange") + " " + floatInfo.getRow_offset() + "-" + floatInfo.getRowEnd_offset() + " "
                + floatInfo.getPartition().getRowColDimensionEntries().get(0).isFloat() + " " + area.getAreaSheet().getECell(4, 0).isFloatCell());
        String outside = run("[{'set':['floatrange','C3:C4',0]},{'click':'btn_confirm'}]");
        // C3:C4 lies in column C, outside the row-header column. The tip names B3:B8, which is
        // column B from the row after the area's top row down to row 8, and no value may be
        // returned.
        assertTrue(outside, outside.contains("tip: 请输入B3:B8内的有效区域。") && !outside.contains("returned: "));
    }
}
