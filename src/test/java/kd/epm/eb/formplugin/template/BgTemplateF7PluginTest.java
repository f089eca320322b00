/*
 * Checks the row-partition picker BgTemplateF7Plugin by building a template model whose row
 * partitions follow the given part numbers. The model is serialised into the form's parameters,
 * and matching eb_templatepart records are stored beside it. Click or close actions are replayed
 * through Jobs.run, and the printed output is searched. part builds one partition, run assembles
 * the whole job text, and returned cuts out the line holding the value the form hands back. The
 * tests cover deleting the focused part, the rule that keeps one part, and a cancel that stores
 * deleted or moved parts again.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class BgTemplateF7PluginTest {
    /**
     * Builds one row partition numbered `number` with a single Account entry whose dimension id
     * 6712 matches the epm_dimension record in run. Its one member has a null id and uses
     * `account` as both number and name.
     */
    private static RowColPartition part(String number, String account) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(6712L, "科目", "Account", 2));
        entry.addOneMember(new DefaultDimMember(null, account, account, 10));
        RowColPartition partition = new RowColPartition();
        partition.setRowColNumber(number);
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    /**
     * The order of `parts` drives both the model's partitions and the stored records. Part i gets
     * account A(i+1), record id 6731+i, name 行区(i+1) and dseq i+1, so "rowpart1","rowpart2" give
     * records 6731 and 6732. The first part number is passed as partNumber, and the tests show
     * btn_delrc acting on that part.
     */
    private static String run(String actions, String... parts) throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        // Model id 6701 is shared by the template, its base info, the dataset and every stored
        // record, and base id 6702 is the template each record names.
        template.setModelId(6701L);
        BgTemplate base = new BgTemplate();
        base.setId(6702L);
        base.setModelID(6701L);
        base.setDatasetID(6703L);
        template.setTemplateBaseInfo(base);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        List<RowColPartition> rows = new ArrayList<>();
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            rows.add(part(parts[i], "A" + (i + 1)));
            // The comma goes before every record after the first, so the joined text is a valid
            // array body.
            stored.append(i > 0 ? "," : "").append("{'id':" + (6731 + i) + ",'model':6701,'template':6702,'parttype':'ROW','number':'" + parts[i] + "','name':'行区" + (i + 1) + "','dseq':" + (i + 1) + "}");
        }
        partitions.setRowPartition(rows);
        template.setPartitionSetting(partitions);
        // Backslashes are escaped before double quotes so the JSON can sit inside a double-quoted
        // value of the job text. Doing the quotes first would double the backslashes just added
        // before them.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        // templaterctree is declared a tree view, which is why its nodes appear as a "state:" line
        // the tests match.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.BgTemplateF7Plugin','formId':'eb_templatef7','parentFormId':'eb_dynamictemplate',"
                + "'params':{'model':6701,'template':6702,'templateArea':'ROW','partNumber':'" + parts[0] + "','dimNumber':'Account','TemplateModel':\"" + json + "\"},"
                + "'data':{'epm_model':[{'id':6701,'number':'M67','name':'M67'}],'eb_dataset':[{'id':6703,'model':6701,'number':'DS','entryentity':[{'datasetdim':{'id':6711,'number':'Entity'}},{'datasetdim':{'id':6712,'number':'Account'}}]}],"
                + "'epm_dimension':[{'id':6711,'model':6701,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree','dseq':1},"
                + "{'id':6712,'model':6701,'number':'Account','name':'科目','membermodel':'epm_accountmembertree','dseq':2}],"
                + "'eb_templatepart':[" + stored + "]},"
                + "'controls':{'templaterctree':'kd.bos.form.control.TreeView','flextemplatedim':'kd.bos.form.container.Container'},"
                + "'actions':[" + actions + "]}");
    }

    /**
     * Gives the text from "returned: " to the end of that line, or "" when nothing was returned,
     * so the containment checks on it simply fail.
     */
    private static String returned(String out) {
        int at = out.indexOf("returned: ");
        return at < 0 ? "" : out.substring(at, out.indexOf('\n', at));
    }

    @Test
    public void theFocusedRowPartIsDeletedFromTheTemplateUnlessItIsTheLastOne() throws Exception {
        // Delete then OK: the focused rowpart1 (record 6731) is deleted, the tree keeps only 行区2
        // (6732), and the returned model holds rowpart2 alone.
        String out = run("{'click':'btn_delrc'},{'click':'btnok'}", "rowpart1", "rowpart2");
        assertTrue(out, out.contains("deleted: eb_templatepart 6731") && out.contains("state: templaterctree.nodes = [null(root)[行区2(6732)]]"));
        assertTrue(out, returned(out).contains("\"rowColNumber\":\"rowpart2\"") && !returned(out).contains("rowpart1"));
        // With a single part the delete is refused with a tip and nothing is deleted, yet OK still
        // returns the model with rowpart1.
        String last = run("{'click':'btn_delrc'},{'click':'btnok'}", "rowpart1");
        assertTrue(last, last.contains("tip: 需保留一个分区。") && !last.contains("deleted: "));
        assertTrue(last, returned(last).contains("\"rowColNumber\":\"rowpart1\""));
    }

    @Test
    public void aCancelStoresAgainThePartsDeletedOrMovedSinceTheDialogOpened() throws Exception {
        // Delete rowpart1, move up, then close without OK. Record 6731 must be deleted and then
        // all three parts stored again with their original numbers, names and dseq 1 to 3.
        String out = run("{'click':'btn_delrc'},{'click':'btn_moveuprc'},{'close':true}", "rowpart1", "rowpart2", "rowpart3");
        assertTrue(out, out.contains("deleted: eb_templatepart 6731") && out.contains("number=rowpart1, name=行区1, dseq=1, parttype=ROW"));
        assertTrue(out, out.contains("number=rowpart2, dseq=2, name=行区2") && out.contains("number=rowpart3, dseq=3, name=行区3"));
    }
}
