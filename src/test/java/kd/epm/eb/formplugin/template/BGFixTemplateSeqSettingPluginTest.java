/*
 * Opens the sequence setting for area H3:K5 of a fixed template that also has area C3:F5. It tries
 * three sequence columns: J lies inside the area and D lies inside the other area, so each is
 * refused with a tip, and G is accepted. It then sets the start and prefix and confirms. It checks
 * the returned settings and that the parent fixed template cached the page id.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;

public class BGFixTemplateSeqSettingPluginTest {
    @Test
    public void aSequenceColumnLeftOfTheAreaAndClearOfTheOthersIsReturned() throws Exception {
        // The two areas share rows 3 to 5 and leave column G free between them, so G is the only
        // column tried that clears both.
        List<IMultiAreaSetting> areas = new ArrayList<>();
        for (String range : new String[] {"C3:F5", "H3:K5"}) {
            MultiAreaSetting area = new MultiAreaSetting();
            area.setAreaRange(range);
            areas.add(area);
        }
        FixTemplateModel template = new FixTemplateModel();
        template.setModelId(9501L);
        template.setAreaRanges(areas);
        // Backslashes are doubled first and quotes escaped after, so the JSON survives as a
        // double-quoted string value in the job. The reverse order would double the backslashes
        // just added before the quotes.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.BGFixTemplateSeqSettingPlugin','formId':'eb_fixseqsetting',"
                + "'parentFormId':['eb_fixtemplate','eb_floatsetting'],'params':{'arae':'H3:K5','TemplateModel':\"" + json + "\"},"
                + "'fields':{'eb_fixseqsetting':{'muliprefix':'lang','mulisuffix':'lang','seqstart':'int','totalRowNeedSeq':'bool'}},"
                + "'actions':[{'set':['seqcol','J']},{'set':['seqcol','D']},{'set':['seqcol','G']},{'set':['seqstart','3']},{'set':['muliprefix','第']},"
                + "{'click':'btn_ok'},{'click':'btn_ok'}]}");
        // Both tips come out in the order the refused columns were set.
        assertTrue(out, out.contains("tip: 序号列必须在数据区域外，请重新选择\ntip: 所选序号列与其它数据区域有重合，请重新选择。"));
        // The start of 3 comes from the action above; the returned seqcol value for column G is 1.
        assertTrue(out, out.contains("\"seqInfo\":{\"seqcol\":1,\"seqstart\":3,") && out.contains("\"muliInfo\":[{\"arearange\":\"H3:K5\","));
        // The prefix is returned as type "2", and the form closes once the settings are returned.
        assertTrue(out, out.contains("\"name\":\"第\",\"type\":\"2\"}]}\nclosed"));
        assertTrue(out, out.contains("parent eb_fixtemplate cached: seq_pageid = "));
    }
}
