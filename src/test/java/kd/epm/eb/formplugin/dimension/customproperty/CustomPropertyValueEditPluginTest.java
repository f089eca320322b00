/*
 * Checks the value form of property 31 against its two existing values. A save with the taken
 * number N is cancelled, E-1 is refused for a character other than half-width letters and digits,
 * and E with the name East is saved.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class CustomPropertyValueEditPluginTest {
    @Test
    public void newValueWithAFreeNumberIsSavedAfterTheLastOne() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.customproperty.CustomPropertyValueEditPlugin',"
                + "'formId':'eb_custompropertyvalue','appId':'eb','params':{'property':31},"
                + "'data':{'eb_customproperty':[{'id':31,'number':'P1','name':'Region','model':97305,'dimension':3}],"
                + "'eb_custompropertyvalue':[{'id':311,'number':'N','name':'North','property':31,'dseq':1},"
                + "{'id':312,'number':'S','name':'South','property':31,'dseq':4}]},"
                + "'fields':{'eb_custompropertyvalue':{'property':'ref:eb_customproperty'}},'operations':{'save':'save'},"
                + "'actions':[{'set':['number','N']},{'operate':'save'},{'set':['number','E-1']},{'operate':'save'},"
                + "{'set':['number','E']},{'set':['name','East']},{'operate':'save'}]}");
        assertTrue(out, out.contains("tip: 属性值编码已存在。\noperation cancelled: save"));
        assertTrue(out, out.contains("tip: 属性值编码只能包含半角数字和半角字母，请重新输入。"));
        // The existing values have dseq 1 and 4, so the new one gets 4 + 1 = 5: the order follows
        // the highest dseq, not the count of values.
        assertTrue(out, out.contains("saved: eb_custompropertyvalue {property=31,") && out.contains("number=E, name=East, dseq=5,"));
        assertTrue(out, out.contains("returned: success\nclosed"));
    }
}
