package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The editors of Date, IsAttribute and YearValue, and the base editor that serves a function without its own (CurrMBR). */
public class OtherFunctionEditTest {
    /** DTFunctionEdit: the date of a day chosen, after an empty one refused. */
    @Test
    public void dateOfTheDayChosenAfterAnEmptyOne() throws Exception {
        String out = FunctionEditForm.run(95131000000L, "Date", "", "{'click':'btnok'},{'set':['datetime','2026-01-31']},{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 日期不能为空"));
        assertEquals("Date | Date(2026/01/31) | {datetime=2026/01/31}", FunctionEditForm.returned(out));
    }

    /** IAFunctionEdit: one of the two values of the chosen attribute, after a click before an attribute. */
    @Test
    public void isAttributeTakesAValueOfTheChosenAttribute() throws Exception {
        long m = 95132000000L;
        String data = "'eb_customproperty':[{'id':" + (m + 21) + ",'model':" + m + ",'dimension':{'id':" + (m + 11) + ",'number':'Entity'},'number':'P1','name':'区域','dseq':1}],"
                + "'eb_custompropertyvalue':[{'id':" + (m + 31) + ",'property':" + (m + 21) + ",'number':'V1','name':'华东'},"
                + "{'id':" + (m + 32) + ",'property':" + (m + 21) + ",'number':'V2','name':'华南'}]";
        String out = FunctionEditForm.run(m, "IsAttribute", data, "{'set':['dimensionlist','Entity']},{'click':'attributeval'},{'set':['attribute','P1']},"
                + "{'click':'attributeval'},{'closed':{'actionId':'close_callback_attributeval_mem','selected':[" + (m + 32) + "]}},{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 请先选择属性"));
        assertTrue(out, out.contains("list of eb_custompropertyvalue (look-up) filter [property = " + (m + 21) + "]"));
        assertEquals("IsAttribute | IsAttribute(组织,区域,华南) | {attribute=P1, attributeval=V2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    /** YVFunctionEdit: the year offset and period of a dimension group, its relation function refused on a dimension of the group. */
    @Test
    public void yearValueRefusesARelationOnADimensionOfItsGroup() throws Exception {
        String group = "{'closed':{'actionId':'account','returnData':'{\\\"refDimMembers\\\":[{\\\"dimNumber\\\":\\\"Entity\\\",\\\"id\\\":1,\\\"number\\\":\\\"E1\\\",\\\"name\\\":\\\"East\\\"},"
                + "{\\\"dimNumber\\\":\\\"Metric\\\",\\\"id\\\":3,\\\"number\\\":\\\"Amount\\\",\\\"name\\\":\\\"金额\\\"}]}'}}";
        String onEntity = FunctionEditForm.function("Parent", "Parent(组织,East)", "dimensionlist", "Entity");
        String onPeriod = FunctionEditForm.function("Parent", "Parent(预算期间,FY2026)", "dimensionlist", "BudgetPeriod");
        String out = FunctionEditForm.run(95133000000L, "YearValue", "", "{'click':'account'}," + group + ",{'set':['yearoffset',-1]},{'set':['specifiedperiod','Q1']},"
                + "{'click':'relationfun'},{'closed':{'actionId':'AntherRuleFun','returnData':'" + onEntity + "'}},{'click':'btnok'},"
                + "{'click':'relationfun'},{'closed':{'actionId':'AntherRuleFun','returnData':'" + onPeriod + "'}},{'click':'btnok'}");
        assertTrue(out, out.contains("specifiedperiod.items = [M01 1月, M02 2月,"));
        assertTrue(out, out.contains("tip: 关系函数选择的维度与维度组合指定成员的维度不允许有交集。"));
        String returned = FunctionEditForm.returned(out);
        assertTrue(returned, returned.startsWith("YearValue | YearValue(East|金额,-1,第一季度,Parent(预算期间,FY2026)) | {account={\"refDimMembers\":"));
        assertTrue(returned, Jobs.shown(returned).endsWith(", childIsFun=true}"));
    }

    /** AbstractFunctionEditPlugin: opens on its own for a function without an editor of its own (CurrMBR). */
    @Test
    public void currentMemberIsEditedByTheBaseEditor() throws Exception {
        String out = FunctionEditForm.run(95134000000L, "CurrMBR", "", "{'set':['dimensionlist','BudgetPeriod']},{'click':'btnok'}");
        assertTrue(out, out.contains("dimensionlist.items = [Entity 组织, Account 科目, BudgetPeriod 预算期间]"));
        assertEquals("CurrMBR | null | {dimensionlist=BudgetPeriod}", FunctionEditForm.returned(out));
    }
}
