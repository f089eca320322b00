/*
 * Builds a template model in code: page dimension Entity fixed to E1, row partition Account A1 and
 * A2, column partition Version V1. It serializes the model to JSON and passes it to the shared
 * canvas helper as a type 1 template. The helper seeds facts for E1 (100, 250) and E2 (7, 9). The
 * figures that appear therefore reveal which organisation the report used.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class AnalysisDynamicReportProcessTest {
    /**
     * Builds a partition of a single dimension. Every dimension and member id is 1, and each
     * number doubles as its name, so only the numbers tell members apart.
     */
    private static RowColPartition partition(String dim, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(1L, dim, dim, 1));
        for (String member : members) {
            entry.addOneMember(new DefaultDimMember(1L, member, member, 10));
        }
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    @Test
    public void theCanvasShowsTheDynamicTemplatesRowsWithTheFiguresOfTheFilteredOrganisation() throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(99410000000L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(2L, "Entity", "Entity", 1));
        page.addOneMember(new DefaultDimMember(3L, "E1", "E1", 10));
        template.addPagemembentry(page);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setRowPartition(Collections.singletonList(partition("Account", "A1", "A2")));
        partitions.setColPartition(Collections.singletonList(partition("Version", "V1")));
        template.setPartitionSetting(partitions);
        // Each double quote is escaped with a backslash so the JSON can sit inside the
        // single-quoted data string of the job the helper builds.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
        // a dynamic template (type 1): the canvas report page works on it with an AnalysisDynamicReportProcess
        String out = AnalysisFixReportProcessTest.canvas(1, json, "E2");
        // Header cells: V1 sits at row 0, column 1, and A1 and A2 run down column 0 from row 1.
        assertTrue(out, out.contains("spreadap.updateCellValue[[{r=0, c=1, v=V1}, {r=1, c=0, v=A1}, {r=2, c=0, v=A2}]]"));
        // The filter E2 replaces the page member E1, so the value cells hold E2's facts 7 and 9
        // instead of 100 and 250.
        assertTrue(out, out.contains("spreadap.updateCellValue[[{r=1, c=1, v=7}, {r=2, c=1, v=9}]]"));
        assertTrue(out, out.contains("spreadap.addContextMenuItems[viewComputeProcess, 计算过程"));
        // an organisation the model does not have: the template's own (E1) stays
        out = AnalysisFixReportProcessTest.canvas(1, json, "E9");
        // The same value cells as before, now filled with E1's facts.
        assertTrue(out, out.contains("spreadap.updateCellValue[[{r=1, c=1, v=100}, {r=2, c=1, v=250}]]"));
    }
}
