/*
 * Holds the shared DATA and FORM job fragments for the central relation setting form; DATA is also
 * used by the import test. The tests cover loading the tree and the first scheme's rows, refusing
 * a save without enable dates, the export's column layout, and saving rows after an edit.
 */
package kd.epm.eb.formplugin.centralrelation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/**
 * DATA and FORM are package-visible so the import test can reuse the same model.
 */
public class CentralRelationSettingPluginTest {
    /** Model 1401: an Entity (with a view) and an Account dimension of data set 1403, a range of entity E1 on Account, a scheme of E1 with two relations. */
    static final String DATA = "'data':{'epm_model':[{'id':1401,'number':'M14'}],'eb_businessmodel':[{'id':1402,'model':1401,'name':'BM'}],"
            + "'epm_dimension':[{'id':1411,'model':1401,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree','dseq':1},"
            + "{'id':1412,'model':1401,'number':'Account','name':'科目','membermodel':'epm_accountmembertree','dseq':2}],"
            + "'epm_entitymembertree':[{'id':1421,'model':1401,'dimension':1411,'number':'E1','name':'Org 1','level':1,'isleaf':true,'dataset':1403},"
            + "{'id':1422,'model':1401,'dimension':1411,'number':'E2','name':'Org 2','level':1,'isleaf':true,'dataset':1403}],"
            + "'epm_accountmembertree':[{'id':1431,'model':1401,'dimension':1412,'number':'A1','name':'Acc 1','level':1,'isleaf':true,'dataset':1403},"
            + "{'id':1432,'model':1401,'dimension':1412,'number':'A2','name':'Acc 2','level':1,'isleaf':true,'dataset':1403}],"
            + "'eb_dataset':[{'id':1403,'model':1401,'businessmodel':1402}],'eb_dimensionview':[{'id':1404,'model':1401,'dimension':1411,'number':'V1','name':'V1'}],"
            + "'eb_centralrelrange':[{'id':1441,'model':1401,'bizmodel':{'id':1402,'name':'BM'},'status':'1','dimview':0,"
            + "'entityrange':[{'fbasedataid':{'id':1421,'number':'E1','name':'Org 1'}}],'dimentry':[{'dimension':{'id':1412,'number':'Account'},'view':0}]}],"
            + "'eb_centralrelscheme':[{'id':1451,'centralrange':1441,'entity':1421,'number':'S1','name':'方案一'}],"
            + "'eb_centralrelation':[" + relation(1461, 1421, 1431, "A1", 1) + "," + relation(1462, 1422, 1432, "A2", 2) + "]}";

    /**
     * Builds one eb_centralrelation record of scheme 1451. Its dimmember is a JSON string holding
     * a single Account member with viewId 0, escaped once for Java and once for the single-quoted
     * job. For example, relation(1461, 1421, 1431, "A1", 1) gives a record with
     * 'entity':1421,'seq':1 and dimmember
     * {"Account":[{"id":"1431","number":"A1","viewId":"0","prop":false}]}.
     */
    private static String relation(int id, int entity, int account, String number, int seq) {
        return "{'id':" + id + ",'scheme':{'id':1451,'centralrange':1441,'entity':1421},'entity':" + entity + ",'seq':" + seq + ",'status':'1',"
                + "'dimmember':'{\\\"Account\\\":[{\\\"id\\\":\\\"" + account + "\\\",\\\"number\\\":\\\"" + number + "\\\",\\\"viewId\\\":\\\"0\\\",\\\"prop\\\":false}]}'}";
    }

    /**
     * FORM ends in a comma and is left open, so DATA, any extra keys and the actions list can
     * follow it, with a closing brace at the end.
     */
    static final String FORM = "{'kind':'form','plugin':'kd.epm.eb.formplugin.centralrelation.CentralRelationSettingPlugin','formId':'eb_centralrelation',"
            + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search',"
            + "'dim_entity':'kd.bos.form.field.BasedataEdit','model':'kd.bos.form.field.BasedataEdit'},"
            + "'entries':{'entryentity':['dim_entity','dim_entity_id','dim_account','dim_accountnumber','dim_accountname','status','enabledate',"
            + "'disabledate','modifier','modifier_id','modifydate','seq']},'fields':{'eb_centralrelation':{'model':'ref:epm_model'}},";

    @Test
    public void showsTheStoredRelationsOfTheFirstSchemeAndRefusesToSaveWithoutEnableDates() throws Exception {
        String out = Jobs.run(FORM + DATA + ",'actions':[{'itemClick':['toolbarap','btn_save']}]}");
        // The tree has a root, a business model node keyed by range id 1441, and a scheme node
        // keyed by range and entity ids, 1441_1421.
        assertTrue(out, out.contains("treeviewap.nodes = [全部(0)[BM(1441)[Org 1(1441_1421)]]]"));
        // The account cell holds member 1431 in the encoded form 1!1431!10; and shows its name
        // with the 仅自身 suffix.
        assertTrue(out, out.contains("{dim_entity_id=1421, dim_accountnumber=1!1431!10;, dim_accountname=Acc 1_仅自身;"));
        assertTrue(out, out.contains("{dim_entity_id=1422, dim_accountnumber=1!1432!10;, dim_accountname=Acc 2_仅自身;"));
        // The stored relations carry no enable dates, so the save stops with a tip and saves
        // nothing.
        assertTrue(out, out.contains("tip: 归口关系存在必录项未填。") && !out.contains("saved: eb_centralrelation"));
        // a stored relation that also holds a member of a dimension outside the range (Product): the scheme still loads
        out = Jobs.run(FORM + DATA.replace("\\\"prop\\\":false}]}'}]}",
                "\\\"prop\\\":false}],\\\"Product\\\":[{\\\"id\\\":\\\"1499\\\",\\\"number\\\":\\\"P1\\\",\\\"viewId\\\":\\\"0\\\",\\\"prop\\\":false}]}'}]}") + "}");
        // The replace targets the end of the last relation (1462), so that row is the one that
        // gains a Product member, and it still loads.
        assertTrue(out, out.contains("{dim_entity_id=1422, dim_accountnumber=1!1432!10;, dim_accountname=Acc 2_仅自身;"));
    }

    /** The export of all relations: a relation whose organisation the model lacks keeps its account and status under their headers. */
    @Test
    public void theExportPutsEachValueUnderItsHeader() throws Exception {
        // Relation 1462 now points to entity 1429, which the model lacks.
        String out = Jobs.run(FORM + DATA.replace("'entity':1422,", "'entity':1429,") + ",'actions':[{'itemClick':['toolbarap','export_allrelation']}]}");
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            Sheet sheet = book.getSheetAt(0);
            // The header sits at row index 2, with the account number in column 8.
            assertEquals("科目编码", sheet.getRow(2).getCell(8).getStringCellValue());
            assertEquals("A1", sheet.getRow(3).getCell(8).getStringCellValue());
            // The second data row is the relation with the missing organisation, and it keeps its
            // account.
            assertEquals("A2", sheet.getRow(4).getCell(8).getStringCellValue());
            // Its status also stays in column 10.
            assertEquals("启用", sheet.getRow(4).getCell(10).getStringCellValue());
        }
    }

    /**
     * The second row's organisation changed from E2 to E1 (the row loaded by its organisation's id): it saves E1. Each row typed into
     * (which makes it the current row) saves the user as its modifier.
     */
    @Test
    public void theRowsLoadedByTheirOrganisationsIdSaveWithTheirMembersAsMembers() throws Exception {
        // The FORM replace declares dim_entity as an entity member reference and enabledate as a
        // date. The job runs as user 5 and creates the t_eb_memberquoteentry table that the save
        // uses. The actions set the enable dates of rows 0 and 1, then change row 1's organisation
        // to 1421, which leaves row 1 as the current row.
        String out = Jobs.run(FORM.replace("'model':'ref:epm_model'", "'model':'ref:epm_model','dim_entity':'ref:epm_entitymembertree','enabledate':'date'") + DATA
                + ",'user':5,'sql':['create table t_eb_memberquoteentry (fid bigint, fquoteid bigint, fsourcetype int, fsourceid bigint)'],'actions':["
                + "{'set':['enabledate','2026-01-01',0]},{'set':['enabledate','2026-02-01',1]},{'set':['dim_entity',1421,1]},"
                + "{'itemClick':['toolbarap','btn_save']}]}");
        // After the edit, no row refers to 1422 any more.
        assertTrue(out, out.contains("{dim_entity_id=1421, dim_entity={number=E1,") && !out.contains("dim_entity_id=1422"));
        assertTrue(out, out.contains("success: 保存成功。"));
        // Both saved records carry entity 1421, with seqs 1 and 2. Their members are saved with
        // names as well as ids and numbers.
        assertTrue(out, out.contains("entity=1421, seq=1,") && out.contains("dimmember={\"Account\":[{\"id\":\"1431\",\"name\":\"Acc 1\",\"number\":\"A1\",\"prop\":false,"));
        assertTrue(out, out.contains("entity=1421, seq=2,") && out.contains("{\"id\":\"1432\",\"name\":\"Acc 2\",\"number\":\"A2\",\"prop\":false,"));
        // Jobs.record picks out the saved record whose text contains seq=1.
        assertTrue(out, Jobs.record(out, "saved: eb_centralrelation", "seq=1,").contains("modifier=5,"));
        assertTrue(out, Jobs.record(out, "saved: eb_centralrelation", "seq=2,").contains("modifier=5,"));
    }
}
