/*
 * Exercises the web API that adds a dimension member under a parent, given model, dimension,
 * parent, number and name. DATA seeds model M45 with an Entity root and two leaves. It writes the
 * E45L fact under model 45001 and the E45P fact under model 45002, so within 45001 only E45L holds
 * data. The tests check the long number and level of a created member, and that a rejected request
 * saves nothing.
 */
package kd.epm.eb.formplugin.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimMemberCreateApiTest {
    /** Model 45001 (its business model is 45901); leaf E45L holds data, leaf E45P holds none. */
    private static final String DATA = "'data':{'epm_model':[{'id':45001,'number':'M45'}],'eb_businessmodel':[{'id':45901,'model':45001}],"
            + "'epm_dimension':[{'id':45011,'model':45001,'number':'Entity','name':'Entity','membermodel':'epm_entitymembertree'}],"
            + "'epm_entitymembertree':[{'id':45021,'model':45001,'dimension':45011,'number':'Entity','name':'Entity',"
            + "'longnumber':'Entity','level':1,'isleaf':false},"
            + "{'id':45022,'model':45001,'dimension':45011,'number':'E45L','name':'L','parent':45021,'longnumber':'Entity!E45L','level':2,'isleaf':true},"
            + "{'id':45023,'model':45001,'dimension':45011,'number':'E45P','name':'P','parent':45021,'longnumber':'Entity!E45P','level':2,'isleaf':true}]},"
            + "'sql':['CREATE TABLE IF NOT EXISTS t_eb_olapfact (fmodelid BIGINT NOT NULL, fdatasetid BIGINT NOT NULL, fmemberkey VARCHAR(4000) NOT NULL,"
            + " fvalue DECIMAL(38,10), ftext VARCHAR(4000), PRIMARY KEY (fmodelid, fdatasetid, fmemberkey))',"
            + "'MERGE INTO t_eb_olapfact KEY (fmodelid, fdatasetid, fmemberkey) VALUES (45001, 45031, $$Account=A|Entity=E45L$$, 10, NULL)',"
            + "'MERGE INTO t_eb_olapfact KEY (fmodelid, fdatasetid, fmemberkey) VALUES (45002, 45032, $$Account=A|Entity=E45P$$, 10, NULL)'],";

    /**
     * params is spliced into the params object without braces, as comma-separated quoted pairs.
     */
    private static String create(String params) throws Exception {
        return Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.api.DimMemberCreateApi'," + DATA + "'params':{" + params + "}}");
    }

    @Test
    public void createsTheMemberUnderALeafWithoutData() throws Exception {
        String out = create("'modelNumber':'M45','dimNumber':'Entity','parentNumber':'E45P','dimMemNumber':'E45A','dimMemName':'Org A'");
        assertTrue(out, out.contains("\"success\":true"));
        // The new member hangs under E45P (id 45023). Its long number appends E45A to Entity!E45P
        // with '!', and its level is the parent's 2 plus 1.
        assertTrue(out, out.contains("number=E45A, name=Org A, parent=45023, model=45001, dimension=45011, longnumber=Entity!E45P!E45A, level=3"));
        // The parent is written back with isleaf 0 now that it has a child.
        assertTrue(out, out.contains("id=45023, isleaf=0"));
    }

    @Test
    public void unknownDimensionOrParentOrALeafWithDataFailsAndSavesNothing() throws Exception {
        // There is no parentNumber here; the call fails first on Account, a dimension number the
        // model does not have.
        String out = create("'modelNumber':'M45','dimNumber':'Account','dimMemNumber':'E45B','dimMemName':'B'");
        assertTrue(out, out.contains("传入的维度编码不存在。") && out.contains("\"success\":false"));
        out = create("'modelNumber':'M45','dimNumber':'Entity','parentNumber':'NOPE','dimMemNumber':'E45C','dimMemName':'C'");
        assertTrue(out, out.contains("传入的父节点在维度成员中不存在。") && out.contains("\"success\":false"));
        // E45L has a fact under model 45001, so a child under it is refused.
        out = create("'modelNumber':'M45','dimNumber':'Entity','parentNumber':'E45L','dimMemNumber':'E45D','dimMemName':'D'");
        assertTrue(out, out.contains("父节点存在数据，不允许创建下级。") && out.contains("\"success\":false"));
        // No 'saved:' line shows that the last, refused call stored nothing.
        assertFalse(out, out.contains("saved:"));
    }
}
