/*
 * Checks the members page of a distribution scheme. run builds a context with members already
 * chosen for Entity and Account and passes it as schemeContext. The model has two dimensions, one
 * data set and a member tree per dimension. The test clicks the Account dimension and then asks
 * for storeData.
 */
package kd.epm.eb.formplugin.erp.scheme.dimension;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.erp.scheme.ErpSchemeJobs;

/** The members page of a scheme: a dimension chosen shows its views (an account's data sets), its members and those chosen. */
public class ErpSchemeDimensionFormPluginTest {
    /**
     * The context, the model row and every dimension and member row share this model id, which is
     * what ties them together.
     */
    static final long MODEL = 94700000037L;

    public static String run(String actions) throws Exception {
        // Chosen members, keyed by dimension number and then by view id: Entity member 102 under
        // view 0, and Account member 202 under view 5, the id of data set DS. The LinkedHashMap
        // keeps Entity before Account.
        Map<String, Map<Long, List<Long>>> members = new LinkedHashMap<>();
        // The HashMap and ArrayList copies are mutable, unlike the singletonMap and Arrays.asList
        // views they are built from.
        members.put("Entity", new HashMap<>(Collections.singletonMap(0L, new ArrayList<>(Arrays.asList(102L)))));
        members.put("Account", new HashMap<>(Collections.singletonMap(5L, new ArrayList<>(Arrays.asList(202L)))));
        // the members were parsed from the templates chosen (none) already: the page shows them without parsing again
        DisSchemeContext context = ErpSchemeJobs.context(7001L, MODEL);
        context.setSelectedTemplateIds(new HashSet<>());
        context.setSelectedMemberIds(members);
        context.getLastParseParam().put("eb_member", new HashSet<>());
        // The entries key declares the columns of entryentitydimension. Account member 202 carries
        // dataset 5, which links it to the data set DS.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.dimension.ErpSchemeDimensionFormPlugin','formId':'eb_disscheme_dimension','appId':'eb',"
                + "'params':{'schemeContext':'" + ErpSchemeJobs.encoded(context) + "'},"
                + "'controls':{'dimtree':'kd.bos.form.control.TreeView','viewtree':'kd.bos.form.control.TreeView','treedleft':'kd.bos.form.control.TreeView',"
                + "'searchdim':'kd.bos.form.control.Search','searchview':'kd.bos.form.control.Search','splitcontainerap1':'kd.bos.form.control.SplitContainer','entryentitydimension':'kd.bos.form.control.EntryGrid'},"
                + "'entries':{'entryentitydimension':['number','name','view','dataset','scope']},"
                + "'data':{'epm_model':[{'id':" + MODEL + ",'number':'M37','name':'体系37'}],"
                + "'epm_dimension':[{'id':61,'number':'Entity','name':'组织','model':" + MODEL + ",'dseq':1,'membermodel':'epm_entitymembertree'},"
                + "{'id':62,'number':'Account','name':'科目','model':" + MODEL + ",'dseq':2,'membermodel':'epm_accountmembertree'}],"
                + "'eb_dataset':[{'id':5,'number':'DS','name':'数据集','model':" + MODEL + ",'createdate':'2026-01-01'}],"
                + "'epm_entitymembertree':[{'id':101,'model':" + MODEL + ",'dimension':61,'number':'Entity','name':'组织','isleaf':false,'dseq':1,'longnumber':'Entity'},"
                + "{'id':102,'model':" + MODEL + ",'dimension':61,'number':'E1','name':'华东','parent':101,'isleaf':true,'dseq':2,'longnumber':'Entity!E1'}],"
                + "'epm_accountmembertree':[{'id':201,'model':" + MODEL + ",'dimension':62,'number':'Account','name':'科目','isleaf':false,'dseq':1,'longnumber':'Account'},"
                + "{'id':202,'model':" + MODEL + ",'dimension':62,'number':'A1','name':'收入','parent':201,'isleaf':true,'dseq':2,'dataset':5,'longnumber':'Account!A1'}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void showsTheAccountsOfTheDataSetAndThoseChosen() throws Exception {
        String out = run("{'treeNodeClick':['dimtree','Account']},{'receiveMessage':'storeData'}");
        // Only A1 (202) is listed. Its view id 5 shows as the data set name under dataset, while
        // view stays empty.
        assertTrue(out, out.contains("entryentitydimension=[{id=202, name=收入, number=A1, viewid=5, view=, dataset=数据集, sortfield=1}]"));
        // For Account, the view tree lists the data set DS under root 0.
        assertTrue(out, out.contains("state: viewtree.nodes = [全部(0)[数据集(5)]]"));
        // The left member tree shows the Account root 201 with its leaf 202.
        assertTrue(out, out.contains("state: treedleft.nodes = [科目(201)[收入(202)]]"));
        // Focus lands on 5, the only data set of the model.
        assertTrue(out, out.contains("state: viewtree.focus = 5"));
        // storeData still answers success after the click.
        assertTrue(out, out.contains("answered storeData: success"));
    }
}
