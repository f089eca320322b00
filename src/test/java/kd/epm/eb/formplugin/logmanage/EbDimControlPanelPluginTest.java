/*
 * Tests for the dimension panel of the OLAP log query form. The plugin lays out one field per
 * dimension of the model and opens a member picker when a field is clicked. It answers the
 * queryValidate message with the picked members and a cube number. The first case runs a query, a
 * pick and a second query. The second case reads the cube of a model opened with no data set.
 */
package kd.epm.eb.formplugin.logmanage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The dimension panel of the OLAP log query: a field a dimension; the members picked resolve to the leaves the query takes, with the data set's cube. */
public class EbDimControlPanelPluginTest {
    /**
     * Model id used in the params and in every data row, so that all rows belong to the same
     * model.
     */
    static final String M = "94700000097";

    @Test
    public void resolvesThePickedMembersAndTheCube() throws Exception {
        // bizmodel 5 selects data set 5, whose entry lists dimension 61. queryValidate is sent
        // once before and once after member 101 is picked in the picker opened from dim_entity.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.logmanage.EbDimControlPanelPlugin','formId':'eb_dimcontrolpanel','appId':'eb',"
                + "'params':{'model':" + M + ",'bizmodel':'5'},"
                + "'data':{'epm_model':[{'id':" + M + ",'number':'M97','name':'体系97','reporttype':'4'}],"
                + "'epm_dimension':[{'id':61,'number':'Entity','name':'组织','model':" + M + ",'dseq':1,'membermodel':'epm_entitymembertree','issysdimension':true}],"
                + "'eb_dataset':[{'id':5,'number':'DS','name':'数据集','model':" + M + ",'businessmodel':0,'entryentity':[{'datasetdim':{'id':61}}]}],"
                + "'epm_entitymembertree':[{'id':101,'model':" + M + ",'dimension':61,'number':'Entity','name':'组织','isleaf':false,'dseq':1},"
                + "{'id':102,'model':" + M + ",'dimension':61,'number':'E1','name':'华东','parent':101,'isleaf':true,'dseq':2},"
                + "{'id':103,'model':" + M + ",'dimension':61,'number':'E2','name':'华南','parent':101,'isleaf':true,'dseq':3}]},"
                + "'actions':[{'receiveMessage':'queryValidate'},{'click':'dim_entity'},{'closed':{'actionId':'dim_entity','selected':[101]}},{'receiveMessage':'queryValidate'}]}");
        // Entity's field is keyed dim_entity, labelled with the dimension name and bound to the
        // dimension's member model.
        assertTrue(out, out.contains("state: dimpanel.metadata = {items=[{key=dim_entity, name=组织, type=textedit, entity=epm_entitymembertree, mustInput=false}]}"));
        // The picker opens modally and its callback id is the field key dim_entity, which the
        // later closed action reuses.
        assertTrue(out, out.contains("opened: eb_memberf7_view [Modal, callback dim_entity to kd.epm.eb.formplugin.logmanage.EbDimControlPanelPlugin]"));
        // Before any pick, the answer carries only the cube number, taken from the data set's
        // number DS.
        assertTrue(out, out.contains("answered queryValidate: success, data {cubeNumber=DS}"));
        // Picking the parent 101 yields its leaves E1 and E2 together with Entity itself, under
        // the dimension number.
        assertTrue(out, out.contains("answered queryValidate: success, data {Entity=[E1, Entity, E2], cubeNumber=DS}"));
    }

    /** A model of the first kind (EB), opened without a data set: its cube is the model's. */
    @Test
    public void theCubeOfAModelOfTheFirstKindIsTheModels() throws Exception {
        // No bizmodel parameter and reporttype 1, so the cube number comes from the model's own
        // number M97.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.logmanage.EbDimControlPanelPlugin','formId':'eb_dimcontrolpanel','appId':'eb',"
                + "'params':{'model':" + M + "},'data':{'epm_model':[{'id':" + M + ",'number':'M97','name':'体系97','reporttype':'1'}],"
                + "'epm_dimension':[{'id':61,'number':'Entity','name':'组织','model':" + M + ",'dseq':1,'membermodel':'epm_entitymembertree','issysdimension':true}]},"
                + "'actions':[{'receiveMessage':'queryValidate'}]}");
        assertTrue(out, out.contains("answered queryValidate: success, data {cubeNumber=M97}"));
    }
}
