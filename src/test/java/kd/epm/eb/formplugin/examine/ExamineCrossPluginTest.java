/*
 * Opens the examine-cross form plug-in on two results of model 8951, filtered by model, and drives
 * its custom control. The first run checks the init data, the second checks deletion with and
 * without ids, and the third checks adding an annotation. Each call of run is a fresh page on the
 * same data.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.Jobs;

public class ExamineCrossPluginTest {
    private static String run(String actions) throws Exception {
        // The filter list is written as JSON, and its double quotes become escaped single quotes
        // so that it fits inside the single-quoted job text.
        String filter = SerializationUtils.toJsonString(Collections.singletonList(new QFilter("model", "=", 8951L)));
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.examine.ExamineCrossPlugin','formId':'eb_examine_cross',"
                + "'parentFormId':'eb_examine_result','params':{'model':8951,'pagination':'false','single':'false','height':'300',"
                + "'filter':'" + filter.replace("\"", "\\'") + "'},'controls':{'examinecross':'kd.bos.ext.form.control.CustomControl'},"
                + "'data':{'eb_examine_result_report':[{'id':8971,'model':8951,'examine':{'id':8961,'number':'EX1'},'status':50,"
                + "'reportprocess':8981,'leftvalue':'10','rightvalue':'12'},{'id':8972,'model':8951,'examine':{'id':8961,'number':'EX1'},"
                + "'status':40,'reportprocess':8981,'leftvalue':'3','rightvalue':'4'}],'eb_reportprocess':[{'id':8981,'status':'1'}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void showsTheFailedChecksAndDeletesTheChosenOnesAfterTheConfirm() throws Exception {
        String out = run("");
        // Both results count under 全部, and one of them counts under 不允许提交.
        assertTrue(out, out.contains("state: examinecross.data = {method=init,") && out.contains("\"radio1\":\"全部：2\",\"radio2\":\"不允许提交：1\"")
                && out.contains("{\"examineNumber\":\"EX1\",\"id\":8971,\"leftValue\":\"10\""));
        // An empty id list gives a tip and no confirm. The second call asks for confirmation, and
        // only the Yes answer leads to the deletion.
        out = run("{'customEvent':['examinecross','delData','{\\'ids\\':[]}']},"
                + "{'customEvent':['examinecross','delData','{\\'ids\\':[8971,8972]}']},{'confirm':{'callBackId':'confirmDelData','result':'Yes'}}");
        assertTrue(out, out.contains("tip: 请选择一行记录。\nconfirm [confirmDelData]: 确定删除选择的数据？"));
        // After the deletion, the control is updated with an empty list.
        assertTrue(out, out.contains("state: examinecross.data = {method=update, args={\"crossData\":[]}}"));
        assertTrue(out, out.contains("deleted: eb_examine_result_report 8971\ndeleted: eb_examine_result_report 8972"));
        out = run("{'customEvent':['examinecross','addAnnotation','{\\'ids\\':[8971,8972]}']}");
        // Neither selected result meets both of the conditions that the tip names.
        assertTrue(out, out.contains("tip: 选择的记录中不存在状态为“不通过”且校验影响为“要求批注”的记录，请检查。"));
    }
}
