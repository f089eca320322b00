/*
 * Tests the dynamic-title dialog of a fixed template. The open pojo carries one saved title, the
 * column dimensions, the header size, the area range and a start position, all Base64-serialized
 * as one parameter. The test adds a second title row and confirms twice: the first range lies
 * outside the allowed area and is refused with a tip; the second is accepted, and both titles are
 * returned as JSON.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitleOpenPojo;

public class FixTemplateDynamicTitlePluginTest {
    @Test
    public void showsTheSavedTitlesAndReturnsThemRelativeToTheArea() throws Exception {
        FixTemplateDynTitle saved = new FixTemplateDynTitle();
        // Positions are "column:row" offsets. This title comes back with range D3:E3, so column 3
        // maps to D and column 4 to E, counting A as 0.
        saved.setTitleStartPosition("3:0");
        saved.setTitleEndPosition("4:0");
        saved.setTitleDimension("Account");
        saved.setTitleSplitType("1");
        saved.setTitlePrefix("本期");
        FixTemplateDynTitleOpenPojo open = new FixTemplateDynTitleOpenPojo();
        open.setModelIdLong(97022L);
        // Only Account and Entity are offered, and the dimension combo lists them with names
        // looked up from epm_dimension.
        open.setColdimStringList(Arrays.asList("Account", "Entity"));
        open.setRowHeaderSizeInteger(1);
        open.setAreaRangeString("A3:H20");
        open.setStartPositionString("2:4");
        open.setFixTemplateDynTitleList(Collections.singletonList(saved));
        // The new row has index 1 because the saved title fills row 0. splitcount is an int field,
        // so '2' is stored as the number 2.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.FixTemplateDynamicTitlePlugin',"
                + "'formId':'eb_fixdyntitle','params':{'FIX_TEMPLATE_DYN_TITLE_OPEN_POJO':'" + SerializationUtils.serializeToBase64(open) + "'},"
                + "'entries':{'entryentity':['titlerange','dimension','splittype','splitcount','prefix','suffix']},"
                + "'fields':{'eb_fixdyntitle':{'prefix':'lang','suffix':'lang','splitcount':'int'}},'controls':{'dimension':'kd.bos.form.field.ComboEdit','entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'data':{'epm_model':[{'id':97022,'number':'M99'}],'epm_dimension':[{'id':9902,'model':97022,'number':'Account','name':'科目'},"
                + "{'id':9903,'model':97022,'number':'Entity','name':'组织'}]},"
                + "'actions':[{'addRow':'entryentity'},{'set':['titlerange','F3:J3',1]},{'set':['dimension','Entity',1]},{'set':['splittype','2',1]},"
                + "{'set':['splitcount','2',1]},{'click':'btnok'},{'set':['titlerange','F3:G3',1]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("state: dimension.items = [Account 科目, Entity 组织]"));
        // F3:J3 falls outside D3:H6, so the first OK shows this tip and the dialog stays open.
        assertTrue(out, out.contains("tip: 请输入D3:H6内的有效区域。"));
        // The saved title keeps its prefix and positions and gains the range text; the JSON keys
        // come out in alphabetical order.
        assertTrue(out, out.contains("{\"titleDimension\":\"Account\",\"titleEndPosition\":\"4:0\",\"titlePrefix\":\"本期\",\"titleRange\":\"D3:E3\","));
        // F3:G3 is converted to start 5:0 and end 6:0, with F as column 5 and G as column 6.
        // Fields never set, such as prefix, are left out of the JSON, and the dialog closes after
        // returning it.
        assertTrue(out, out.contains("{\"titleDimension\":\"Entity\",\"titleEndPosition\":\"6:0\",\"titleRange\":\"F3:G3\",\"titleSplitCount\":2,"
                + "\"titleSplitType\":\"2\",\"titleStartPosition\":\"5:0\"}]}\nclosed"));
    }
}
