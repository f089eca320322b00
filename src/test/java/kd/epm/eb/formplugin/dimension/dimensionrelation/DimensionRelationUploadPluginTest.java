package kd.epm.eb.formplugin.dimension.dimensionrelation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.formplugin.Jobs;

public class DimensionRelationUploadPluginTest {
    /** Relation 50 of model 9517 (Entity with Account) that the relation page keeps; a book of combinations uploaded and imported. */
    @Test
    public void theValidCombinationsAreSavedOnceAndTheFaultyRowsGoToTheErrorBook() throws Exception {
        DimRelation relation = new DimRelation(50L);
        Map<String, DimRelationEntry> dims = new LinkedHashMap<>();
        dims.put("Entity", new DimRelationEntry(1L, 0L, 0L));
        dims.put("Account", new DimRelationEntry(2L, 0L, 0L));
        relation.setDimMap(dims);
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUploadPlugin',"
                + "'formId':'epm_dimrelationimport','parentFormId':'epm_dimensionrelation','parentCache':{'dimRelation':'"
                + SerializationUtils.serializeToBase64(relation) + "'},"
                + "'params':{'model':9517,'currentNodeId':'50','head':['Entity','Account'],'property':{}},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},"
                + "'data':{'epm_model':[{'id':9517,'number':'M9517'}],"
                + "'epm_dimension':[{'id':1,'number':'Entity','name':'组织','model':9517,'membermodel':'epm_entitymembertree','dseq':1},"
                + "{'id':2,'number':'Account','name':'科目','model':9517,'membermodel':'epm_accountmembertree','dseq':2}],"
                + "'epm_entitymembertree':[{'id':10,'number':'Entity','name':'组织','model':9517,'dimension':1,'parent':0,'isleaf':false,'level':1,'longnumber':'Entity','dseq':1},"
                + "{'id':11,'number':'E1','name':'一','model':9517,'dimension':1,'parent':10,'isleaf':true,'level':2,'longnumber':'Entity!E1','dseq':1},"
                + "{'id':12,'number':'E2','name':'二','model':9517,'dimension':1,'parent':10,'isleaf':true,'level':2,'longnumber':'Entity!E2','dseq':2}],"
                + "'epm_accountmembertree':[{'id':20,'number':'Account','name':'科目','model':9517,'dimension':2,'parent':0,'isleaf':false,'level':1,'longnumber':'Account','dseq':1},"
                + "{'id':21,'number':'A1','name':'收入','model':9517,'dimension':2,'parent':20,'isleaf':true,'level':2,'longnumber':'Account!A1','dseq':1}],"
                + "'epm_dimensionrelation':[{'id':50,'number':'R1','model':9517,'entryentity':[{'dimension':1},{'dimension':2}]}]},"
                + "'actions':[{'upload':['attachmentpanelap',[{'name':'r.xlsx','rows':[['维度关系记录'],['红色*必填'],['*组织','*科目'],"
                + "['E1','A1'],['E2','A1'],['E1','A1'],['E2','A9']]}]]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("relationid=50, members=Entity=E1|Account=A1"));
        assertTrue(out, out.contains("relationid=50, members=Entity=E2|Account=A1"));
        assertFalse(out, out.contains("A9"));
        assertTrue(out, out.contains("download: tempfile/"));
        assertTrue(out, out.contains("returned: {count=2, repeat=true}"));
    }
}
