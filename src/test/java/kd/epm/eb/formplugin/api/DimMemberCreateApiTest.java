package kd.epm.eb.formplugin.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimMemberCreateApiTest {
    private static final String DATA = "'data':{'epm_model':[{'id':45001,'number':'M45'}],'eb_businessmodel':[{'id':45001,'model':45001}],"
            + "'epm_dimension':[{'id':45011,'model':45001,'number':'Entity','name':'Entity','membermodel':'epm_entitymembertree'}],"
            + "'epm_entitymembertree':[{'id':45021,'model':45001,'dimension':45011,'number':'Entity','name':'Entity',"
            + "'longnumber':'Entity','level':1,'isleaf':false}]},";

    @Test
    public void createsTheMemberUnderTheDimensionRoot() throws Exception {
        String out = Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.api.DimMemberCreateApi'," + DATA
                + "'params':{'modelNumber':'M45','dimNumber':'Entity','dimMemNumber':'E45A','dimMemName':'Org A'}}");
        assertTrue(out, out.contains("\"success\":true"));
        assertTrue(out, out.contains("saved: epm_entitymembertree {"));
        assertTrue(out, out.contains("number=E45A, name=Org A, parent=45021, model=45001, dimension=45011, longnumber=Entity!E45A, level=2"));
    }

    @Test
    public void unknownDimensionOrParentFailsAndSavesNothing() throws Exception {
        String out = Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.api.DimMemberCreateApi'," + DATA
                + "'params':{'modelNumber':'M45','dimNumber':'Account','dimMemNumber':'E45B','dimMemName':'B'}}");
        assertTrue(out, out.contains("传入的维度编码不存在。") && out.contains("\"success\":false"));
        out = Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.api.DimMemberCreateApi'," + DATA
                + "'params':{'modelNumber':'M45','dimNumber':'Entity','parentNumber':'NOPE','dimMemNumber':'E45C','dimMemName':'C'}}");
        assertTrue(out, out.contains("传入的父节点在维度成员中不存在。") && out.contains("\"success\":false"));
        assertFalse(out, out.contains("saved:"));
    }
}
