/*
 * Opens the variable manager on model 96200 with two dimension variables, Product (PV) and Project
 * (JV), and period variables under each. It then deletes: first a click with no row selected, then
 * row 1 selected and the confirm answered Yes. A later tree click switches the grid to Project. A
 * second run adds a child of @P2 and deletes both together.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class VariableManagerListTest {
    @Test
    public void listsTheVariablesOfTheChosenDimensionAndDeletesTheSelectedOne() throws Exception {
        // These fragments are reused in every eb_periodvariable record, tying each variable to
        // dimension 201 or 202.
        String product = "'dimension':{'id':201,'number':'Product','name':'产品'}";
        String project = "'dimension':{'id':202,'number':'Project','name':'项目'}";
        // Action order matters: the first btn_del has no selection and gives the tip, selectRows
        // picks zero-based row 1 of Product's grid (@P2, id 312), and the click on node 302 comes
        // after the delete.
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.variable.VariableManagerList','formId':'eb_variablemanager',"
                + "'fields':{'eb_variablemanager':{'model':'ref:epm_model'}},'entries':{'entryentity':['id','name','number','offset','description','grouptype','iserpcontrol']},"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search','entryentity':'kd.bos.form.control.EntryGrid',"
                + "'modellabel':'kd.bos.form.control.Label','model':'kd.bos.form.field.BasedataEdit'},'data':{'epm_model':[{'id':96200,'number':'M100','name':'预算体系'}],"
                + "'eb_dimensionvariable':[{'id':301,'model':96200,'number':'PV'," + product + ",'dseq':1},{'id':302,'model':96200,'number':'JV'," + project + ",'dseq':2}],"
                + "'eb_periodvariable':[{'id':311,'model':96200," + product + ",'number':'@P1','name':'主产品','grouptype':'1','offset':0},"
                + "{'id':312,'model':96200," + product + ",'number':'@P2','name':'副产品','grouptype':'1','offset':0},"
                + "{'id':321,'model':96200," + project + ",'number':'@J1','name':'主项目','grouptype':'1','offset':0}]},"
                + "'actions':[{'itemClick':['toolbarap','btn_del']},{'selectRows':['entryentity',[1]]},{'itemClick':['toolbarap','btn_del']},"
                + "{'confirm':{'callBackId':'VariableDelete','result':'Yes'}},{'treeNodeClick':['treeviewap','302']}]}";
        String out = Jobs.run(run);
        assertTrue(out, out.contains("state: treeviewap.nodes = [维度(0)[产品(PV)(301), 项目(JV)(302)]]"));
        assertTrue(out, out.contains("tip: 请选择需要删除的行。\nconfirm [VariableDelete]: 确定删除选中的变量？ (OKCancel)\nsuccess: 删除成功。"));
        assertTrue(out, out.contains("deleted: eb_periodvariable 312\n") && !out.contains("deleted: eb_periodvariable 311"));
        // After the click on node 302 the grid holds only @J1; iserpcontrol shows 0 though its
        // record sets none.
        assertTrue(out, out.contains("entryentity=[{id=321, name=主项目, number=@J1, offset=0, grouptype=1, iserpcontrol=0}]"));
        // a variable deleted together with its child, both chosen
        out = Jobs.run(run.replace("{'id':321,", "{'id':313,'model':96200," + product + ",'number':'@P3','name':'子产品','grouptype':'1','offset':0,'parentid':'312'},{'id':321,")
                .replace("{'selectRows':['entryentity',[1]]}", "{'selectRows':['entryentity',[1,2]]}"));
        // The replace puts @P3 (id 313, parentid 312) as row 2, and selecting rows 1 and 2 deletes
        // both records.
        assertTrue(out, out.contains("deleted: eb_periodvariable 312\n") && out.contains("deleted: eb_periodvariable 313"));
    }
}
