/*
 * Runs the annotation list plugin on model 8901 and checks its output and exported workbook. The
 * first test lists v1 annotations, whose short ranges are shown by dimension and member name. It
 * then clicks upgrade twice and export with nothing selected, and checks that the upgrade created
 * an annotation from a result report's remark and linked the report to it. The second test selects
 * two annotations, exports them and reads the book with POI.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExamineAnnotationListPluginTest {
    @Test
    public void showsTheRangesByNameAndUpgradesTheOlderAnnotationsOnce() throws Exception {
        // Report 8921 has a remark and no annotation, and 8922 has neither.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.examine.ExamineAnnotationListPlugin',"
                + "'formId':'eb_examineannotationlist','billFormId':'eb_examine_annotatio_v1','params':{'KEY_MODEL_ID':8901},"
                + "'data':{'epm_model':[{'id':8901,'number':'M9','name':'M9'}],"
                + "'epm_dimension':[{'id':8902,'model':8901,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'},"
                + "{'id':8903,'model':8901,'number':'Account','name':'科目','membermodel':'epm_accountmembertree'}],"
                + "'epm_entitymembertree':[{'id':8904,'model':8901,'dimension':8902,'number':'E1','name':'North'}],"
                + "'epm_accountmembertree':[{'id':8905,'model':8901,'dimension':8903,'number':'A1','name':'Sales'}],"
                + "'eb_examine_annotatio_v1':[{'id':8911,'model':8901,'shortdimrange':'{\\'Entity\\':\\'E1\\',\\'Account\\':\\'A1\\'}'},"
                + "{'id':8912,'model':8901,'shortdimrange':'{\\'Account\\':\\'A9\\'}'}],"
                + "'eb_examine_result_report':[{'id':8921,'model':8901,'annotation':0,'annotationremark':'checked'},"
                + "{'id':8922,'model':8901,'annotation':0,'annotationremark':''}]},"
                + "'actions':[{'itemClick':['toolbarap','upgrade']},{'itemClick':['toolbarap','upgrade']},{'itemClick':['toolbarap','export']}]}");
        // Known members show as dimension name and member name. A9 has no member row, so its
        // number is kept.
        assertTrue(out, out.contains("shortdimrange=组织: North; 科目: Sales}") && out.contains("shortdimrange=科目: A9}"));
        // The first upgrade turns only 8921's remark into an annotation. The second finds nothing
        // and reports plain success. Export with no selection is an error.
        assertTrue(out, out.contains("success: 升级成功，已升级1条批注。\nsuccess: 升级成功。\nerror: 请选择需要导出的数据。"));
        out = Jobs.shown(out);
        int at = out.indexOf("saved: eb_examine_annotation {model=8901, remark=checked");
        assertTrue(out, at >= 0);
        // Cuts the new annotation's id from between " id=" and the closing brace of its saved
        // line.
        String id = out.substring(out.indexOf(" id=", at) + 4, out.indexOf('}', at));
        // Report 8921 is saved pointing at the new annotation.
        assertTrue(out, out.contains("saved: eb_examine_result_report {annotation=" + id + ", model=8901, id=8921"));
    }

    @Test
    public void exportsTheSelectedAnnotationsToABookThatTheUserOpens() throws Exception {
        // Both annotations are selected before export, so the book should hold them in that order.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.examine.ExamineAnnotationListPlugin',"
                + "'formId':'eb_examineannotationlist','billFormId':'eb_examine_annotation','params':{'KEY_MODEL_ID':8901},"
                + "'data':{'epm_model':[{'id':8901,'number':'M9','name':'M9'}],'bos_user':[{'id':1,'name':'张三'}],"
                + "'eb_examine_annotation':[{'id':8931,'model':8901,'annotator':{'id':1,'name':'张三'},'remark':'偏高','dimrange':'组织: North'},"
                + "{'id':8932,'model':8901,'annotator':{'id':1,'name':'张三'},'remark':'偏低','dimrange':'科目: Sales'}]},"
                + "'actions':[{'select':[8931,8932]},{'itemClick':['toolbarap','export']}]}");
        // the book is written where the user opens it (the run prints its path)
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            // The data rows start at index 1, one per selected annotation.
            assertEquals("张三 偏高 组织: North", cells(book.getSheetAt(0).getRow(1)));
            assertEquals("张三 偏低 科目: Sales", cells(book.getSheetAt(0).getRow(2)));
        }
    }

    /**
     * Joins cells 1, 2 and 4 with spaces, relying on each cell's toString for its text.
     */
    private static String cells(Row row) {
        return row.getCell(1) + " " + row.getCell(2) + " " + row.getCell(4);
    }
}
