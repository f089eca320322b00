/*
 * Runs the RPA float mapping list form for model m and integration 31. Each float area of each
 * template on the integration's sheets becomes one row, and any saved mapping for the same
 * template and range is joined onto it. The test then gives the second float a JQ range and saves
 * twice. This shows that a saved mapping is overwritten in place and that the inserted row takes
 * its new id, so the second save updates it rather than adding another.
 */
package kd.epm.eb.formplugin.rpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaFloatMappingListPluginTest {
    @Test
    public void eachFloatOfTheMappedTemplatesIsARowAndSavingKeepsTheJqNames() throws Exception {
        // Template 702 belongs to model 1, not m, so its sheet 62 must be left out; the
        // assertFalse on T2 below depends on this.
        String m = "94000000002";
        // One area A1:D9 with two floats, at row offsets 1–2 and 4–5. The asserts expect them as
        // ranges A3:A4 and A6:A7.
        String area = "{\\'@type\\':\\'kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting\\',\\'areaRange\\':\\'A1:D9\\',"
                + "\\'startPosition\\':\\'0:1\\',\\'rowdims\\':[\\'Account\\'],"
                + "\\'floatInfos\\':[{\\'row_offset\\':1,\\'rowEnd_offset\\':2},{\\'row_offset\\':4,\\'rowEnd_offset\\':5}]}";
        // Row 1 is the second, unmapped float. Setting its JQ range to C and saving creates a
        // mapping, and the repeated save must update that same mapping.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rpa.RpaFloatMappingListPlugin','formId':'eb_rpa_floatmapping',"
                + "'params':{'KEY_MODEL_ID':" + m + ",'integrationId':31},"
                + "'entries':{'entryentity':['id','templateid','reportnumber','reportname','floatrange','jqreportnumber','jqfloatrange','jqdbfname','jqdbffile']},"
                + "'data':{'eb_templateentity':[{'id':701,'model':" + m + ",'number':'T1','name':'收入明细','templatetype':0,'data':'{\\'areaRanges\\':[" + area + "]}'},"
                + "{'id':702,'model':1,'number':'T2','name':'别的体系','templatetype':0,'data':'{\\'areaRanges\\':[" + area + "]}'}],"
                + "'eb_rpa_integration_sheet':[{'id':61,'rpainte':31,'template':{'id':701},'number':'12','seq':1},{'id':62,'rpainte':31,'template':{'id':702},'number':'13','seq':2}],"
                // the mapping as its save keeps it: the template by its id, which the host joins to its record (the entity's metadata)
                + "'eb_rpa_inte_float':[{'id':301,'model':" + m + ",'rpainte':31,'template':701,'range':'A3:A4','jqnumber':'12','jqrange':'B','jqdbfname':'QY12_B','jqdbffile':'QY12_B.DBF'}]},"
                + "'fields':{'eb_rpa_inte_float':{'template':'ref:eb_templateentity'}},"
                + "'actions':[{'focus':['entryentity',1]},{'set':['jqfloatrange','C',1]},{'itemClick':['toolbarap','btn_save']},{'itemClick':['toolbarap','btn_save']}]}");
        // the saved mapping of T1's first float is found on opening, and its save writes over it
        assertTrue(out, out.contains("{id=301, templateid=701, reportnumber=T1, reportname=收入明细, floatrange=A3:A4, jqreportnumber=12, jqfloatrange=B,"));
        // Mapping 301, matched to the first float by template 701 and range A3:A4, is written back
        // with its range B and file unchanged.
        assertTrue(out, out.contains("jqrange=B, id=301, jqdbffile=QY12_B.DBF}"));
        // Nothing of template 702 may appear, since it is outside model m.
        assertFalse(out, out.contains("T2"));
        assertTrue(out, out.contains("success: 保存成功。"));
        // The new mapping's names follow the same form as 301's QY12_B: sheet number 12 and range
        // C.
        assertTrue(out, out.contains("jqdbfname=QY12_C"));
        assertTrue(out, out.contains("jqdbffile=QY12_C.DBF"));
        // The inserted mapping carries the second float's range.
        assertTrue(out, out.contains("range=A6:A7"));
        // the inserted mapping's row takes its id, so the second save writes over it
        assertTrue(out, out.matches("(?s).*\\{id=\\d+, templateid=701, reportnumber=T1, reportname=收入明细, floatrange=A6:A7,.*"));
    }
}
