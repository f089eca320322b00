/*
 * Opens the member-info form with a dimmemberjson of three conditions: Version with V1 at range 10
 * and V2 at range 50, an unknown dimension Nope with no conditions, and DataType with Budget at
 * range 10. The model defines only Version and DataType. The expected grid has one row per
 * condition in input order, with members shown by name and followed by a range label. The Nope row
 * is left as an empty map.
 */
package kd.epm.eb.formplugin.versioncopy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class VersionCopySchemeMemberInfoPluginTest {
    @Test
    public void aRowPerDimensionNamesItsMembersWithTheirRangesAndAnUnknownDimensionStaysBlank() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.versioncopy.VersionCopySchemeMemberInfoPlugin',"
                + "'formId':'eb_versioncopymeminfo','appId':'bgmd','params':{'model':'7401','dimmemberjson':"
                + "'[{\\'dimNumber\\':\\'Version\\',\\'type\\':\\'1\\',\\'conditions\\':[{\\'number\\':\\'V1\\',\\'range\\':\\'10\\'},"
                + "{\\'number\\':\\'V2\\',\\'range\\':\\'50\\'}]},{\\'dimNumber\\':\\'Nope\\',\\'type\\':\\'1\\'},"
                + "{\\'dimNumber\\':\\'DataType\\',\\'type\\':\\'1\\',\\'conditions\\':[{\\'number\\':\\'Budget\\',\\'range\\':\\'10\\'}]}]'},"
                + "'data':{'epm_model':[{'id':7401,'number':'M7','reporttype':'2'}],"
                + "'epm_dimension':[{'id':3,'number':'Version','name':'版本','model':7401,'membermodel':'epm_versionmembertree','dseq':1},"
                + "{'id':4,'number':'DataType','name':'数据类型','model':7401,'membermodel':'epm_datatypemembertree','dseq':2}],"
                + "'epm_versionmembertree':[{'id':30,'number':'Version','model':7401,'dimension':3,'level':1,'dseq':1},"
                + "{'id':31,'number':'V1','name':'Actual','model':7401,'dimension':3,'parent':30,'level':2,'dseq':1},"
                + "{'id':32,'number':'V2','name':'Plan','model':7401,'dimension':3,'parent':30,'level':2,'dseq':2}],"
                + "'epm_datatypemembertree':[{'id':40,'number':'DataType','model':7401,'dimension':4,'level':1,'dseq':1},"
                + "{'id':41,'number':'Budget','name':'预算数','model':7401,'dimension':4,'parent':40,'level':2,'dseq':1}]},"
                + "'entries':{'entryentity':['dim','dimview','member']},"
                + "'fields':{'eb_versioncopymeminfo':{'dim':'ref:epm_dimension','dimview':'ref:eb_dimensionview'}}}");
        // Range 10 shows as 仅自身 and 50 as 自身及所有下级. Members appear by name, Actual and Plan, not by
        // number V1 and V2. The empty map that follows is the row for Nope, placed between Version
        // and DataType.
        assertTrue(out, out.contains("member=Actual仅自身,Plan自身及所有下级}, {}, {dim={"));
        // Budget is likewise shown by its name 预算数, and its row is the last one in the grid.
        assertTrue(out, out.contains("member=预算数仅自身}]"));
    }
}
