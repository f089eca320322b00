/*
 * Feeds the float-paste check form a serialized map of pasted names per dimension and checks both
 * its grid and what it hands back. pasted builds the map, and run wraps it in a job that selects
 * the project tab and clicks OK. The test runs once with real input and once with an empty
 * parameter to check the failure path.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.fix.FloatPasteInfo;

public class FloatPasteCheckPluginTest {

    /** Names pasted on two float rows of dimension Project, each to be filled with the existing member of that name (deal 2). */
    static String pasted() {
        // One info per float row. With i from 1 to 2 the rows are A3 and A4, because the position
        // row is i + 2.
        List<FloatPasteInfo> infos = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            FloatPasteInfo info = new FloatPasteInfo();
            info.setDimNumber("Project");
            info.setPosition("A" + (i + 2));
            info.setPasteValue("Project " + i);
            info.setDeal(2);
            // This gives 99600000021 and 99600000022, the ids of P1 and P2 in the
            // epm_userdefinedmembertree data, so each info points at an existing member.
            info.setSelectedId(99600000020L + i);
            info.setNumber("P" + i);
            info.setName("Project " + i);
            infos.add(info);
        }
        // The key is the dimension number, which the form uses to group the infos.
        return ObjectSerialUtil.toByteSerialized(Collections.singletonMap("Project", infos));
    }

    static String run(String pasted) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.FloatPasteCheckPlugin','formId':'eb_floatpastecheck',"
                + "'params':{'modelid':99600000000,'floatPasteInfoMap':'" + pasted + "'},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid','tabap':'kd.bos.form.container.Tab','deal':'kd.bos.form.field.ComboEdit'},"
                + "'entries':{'entryentity':['cell','pastvalue','pastnumber','result','deal','selectexist','parent']},"
                + "'data':{'epm_model':[{'id':99600000000,'number':'M1','name':'M1'}],"
                + "'epm_dimension':[{'id':99600000011,'model':99600000000,'number':'Project','name':'项目','membermodel':'epm_userdefinedmembertree','dseq':8}],"
                + "'epm_userdefinedmembertree':[{'id':99600000021,'model':99600000000,'dimension':99600000011,'number':'P1','name':'Project 1','level':1},"
                + "{'id':99600000022,'model':99600000000,'dimension':99600000011,'number':'P2','name':'Project 2','level':1}]},"
                + "'actions':[{'tabSelect':['tabap','project']},{'click':'btn_ok'}]}");
    }

    @Test
    public void thePastedNamesGoBackToTheReportWithTheMembersChosen() throws Exception {
        String out = run(pasted());
        // Each grid row shows the cell, the pasted text and number, result 0, deal 2, and the
        // chosen member as its name followed by its number.
        assertTrue(out, Jobs.shown(out).contains("entryentity=[{cell=A3, pastvalue=Project 1, pastnumber=P1, result=0, deal=2, selectexist=Project 1 P1}, "
                + "{cell=A4, pastvalue=Project 2, pastnumber=P2, result=0, deal=2, selectexist=Project 2 P2}]"));
        // 10 is the length of "returned: ", so this keeps only the serialized value up to the end
        // of its line.
        String returned = out.substring(out.indexOf("returned: ") + 10).split("\n")[0];
        List<FloatPasteInfo> back = ObjectSerialUtil.deSerializedBytes(returned);
        // The returned list keeps the paste order, so the second info is P2 with id 99600000022,
        // and the form closes after returning.
        assertTrue(out, back.size() == 2 && "P2".equals(back.get(1).getNumber()) && back.get(1).getSelectedId() == 99600000022L && out.contains("closed"));
        // An empty floatPasteInfoMap makes the form report an error and return nothing.
        out = run("");
        assertTrue(out, out.contains("error: 传参失败，请关闭当前页面，并重新填充浮动区域。") && !out.contains("returned:"));
    }
}
