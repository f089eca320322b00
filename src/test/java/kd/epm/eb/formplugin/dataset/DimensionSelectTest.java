/*
 * Runs the dimension-selection form as if opened from the data set list, with Entity already in
 * data set 5 of business model 7, and reads the text log Jobs.run returns. The grid may offer only
 * dimensions used by business model 7's data sets, minus Entity and Account. The actions then
 * click OK twice: first with nothing selected, then after selecting row 0.
 */
package kd.epm.eb.formplugin.dataset;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class DimensionSelectTest {
    /**
     * Data set 6 belongs to business model 8, so Channel, used only there, must not be offered.
     */
    @Test
    public void offersTheBusinessModelsDimensionsButTheExistingOnesAndAccountAsksForASelectionAndReturnsIt() throws Exception {
        // existdims carries the already-present dimension numbers as a Base64-serialized list, so
        // Entity must be left out of the grid.
        String existing = SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList("Entity")));
        // opened by the data set list, which hears its close as addDimension
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataset.DimensionSelect','formId':'eb_dimensionselect',"
                + "'parentFormId':'eb_datasetlist','closeCallBack':'addDimension','fields':{'eb_dimensionselect':{'number':'ref:epm_dimension'}},"
                + "'entries':{'entryentity':['number','name','shortnumber','issysdimension']},"
                + "'params':{'model':'90101','existdims':'" + existing + "','dataset':'5','bizId':'7'},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'data':{'epm_dimension':["
                + "{'id':1,'model':90101,'number':'Account','name':'科目','shortnumber':'Acct','dseq':1},"
                + "{'id':2,'model':90101,'number':'Entity','name':'组织','shortnumber':'Ent','dseq':2},"
                + "{'id':3,'model':90101,'number':'Product','name':'产品','shortnumber':'Pro','dseq':3,'issysdimension':false},"
                + "{'id':4,'model':90101,'number':'Channel','name':'渠道','shortnumber':'Cha','dseq':4,'issysdimension':false}],"
                + "'eb_dataset':[{'id':5,'model':90101,'businessmodel':7,'entryentity':[{'datasetdim':1},{'datasetdim':2},{'datasetdim':3}]},"
                + "{'id':6,'model':90101,'businessmodel':8,'entryentity':[{'datasetdim':1},{'datasetdim':4}]}]},"
                + "'actions':[{'itemClick':['toolbarap','btnsure']},{'selectRows':['entryentity',[0]]},{'itemClick':['toolbarap','btnsure']}]}");
        // Product is the first row: Account is dropped even though data set 5 uses it, and Entity
        // is dropped as existing. Its number cell holds the whole referenced dimension record as a
        // map.
        assertTrue(out, out.contains("entryentity=[{number={number=Product, issysdimension=false, dseq=3, shortnumber=Pro, name=产品, model=90101, id=3}, name=产品,"));
        // The first OK click comes before any row is selected, so it must produce this tip and not
        // return a value.
        assertTrue(out, out.contains("tip: 请选择一条数据。"));
        // the data set has no accounts: Product (serialized) goes back under addDimensionNoDeal, and the form closes
        assertTrue(out, out.contains("\nreturned: rO0AB") && out.trim().endsWith("closed") && !out.contains("error"));
    }
}
