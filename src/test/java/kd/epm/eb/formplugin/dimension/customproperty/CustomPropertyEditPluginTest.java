/*
 * Drives the custom property edit form through Jobs.run, which takes a single-quoted JSON script
 * of params, seeded records, field kinds and user actions, and returns a text log that each test
 * searches. The three cases cover a form opened with no model or dimension, a new property placed
 * after its dimension's last one, and an edit whose first save hits a duplicate name before a
 * valid second save.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class CustomPropertyEditPluginTest {
    @Test
    public void withoutModelAndDimensionTheFormIsLockedAndSaveRefused() throws Exception {
        // With no params, the log must hold both the message that the model or dimension does not
        // exist and the message that reading them failed, and the save action must write no
        // "saved:" line.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.customproperty.CustomPropertyEditPlugin','formId':'eb_customproperty',"
                + "'operations':{'save':'save'},'actions':[{'operate':'save'}]}");
        assertTrue(out, out.contains("体系或维度不存在，请返回后重试。"));
        assertTrue(out, out.contains("读取体系和维度失败，请返回后重试。"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void newPropertyIsBoundToTheGivenDimensionAfterItsLastProperty() throws Exception {
        // The only existing property of dimension 93200000001, P1, has dseq 7, so the new property
        // is expected at 7 + 1 = 8, bound to that dimension with source 0.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.customproperty.CustomPropertyEditPlugin','formId':'eb_customproperty',"
                + "'params':{'model':'93200000000','dimensionId':'93200000001'},"
                + "'data':{'eb_customproperty':[{'id':93200000011,'model':93200000000,'dimension':93200000001,'number':'P1','dseq':7}]}}");
        assertTrue(out, out.contains("source=0"));
        assertTrue(out, out.contains("dimension=93200000001"));
        assertTrue(out, out.contains("dseq=8"));
    }

    @Test
    public void editedPropertyKeepsItsIdAndNumberButNotAnotherPropertysName() throws Exception {
        // The first save sets the name to Size, which property 12 of the same dimension 组织 already
        // holds, so it is refused with the duplicate-name message. The second save uses Colour and
        // goes through, keeping id 11, number P1 and dseq 1.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.customproperty.CustomPropertyEditPlugin','formId':'eb_customproperty',"
                + "'pkId':11,'status':'EDIT','operations':{'save':'save'},"
                + "'fields':{'eb_customproperty':{'model':'ref:epm_model','dimension':'ref:epm_dimension','name':'lang'}},"
                + "'data':{'epm_model':[{'id':97011,'number':'M1'}],'epm_dimension':[{'id':2,'number':'Entity','name':'组织'}],"
                + "'eb_customproperty':[{'id':11,'model':{'id':97011},'dimension':{'id':2,'name':'组织'},'number':'P1','name':'Color','dseq':1},"
                + "{'id':12,'model':{'id':97011},'dimension':{'id':2,'name':'组织'},'number':'P2','name':'Size','dseq':2}]},"
                + "'actions':[{'set':['name','Size']},{'operate':'save'},{'set':['name','Colour']},{'operate':'save'}]}");
        assertTrue(out, out.contains("“组织”维度下已存在相同名称的自定义属性。"));
        assertTrue(out, out.contains("saved: eb_customproperty {number=P1, dseq=1, name=Colour, model=97011, model.number=M1,"));
        assertTrue(out, out.contains(" id=11, ") && out.contains("returned: 11"));
    }
}
