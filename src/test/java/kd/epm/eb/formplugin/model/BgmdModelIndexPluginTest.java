/*
 * Runs the model home-page plugin for one model and checks the labels it fills: the model title,
 * the template count, the dimension count and the member count. The model and its dimension come
 * from the data map. Template and member rows are written by SQL into tables that also hold rows
 * of another model, so the counts are expected to cover only this model.
 */
package kd.epm.eb.formplugin.model;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgmdModelIndexPluginTest {
    @Test
    public void showsTheModelsTitleAndCountsOfItsTemplatesDimensionsAndMembers() throws Exception {
        // The id is a string, used both as the KEY_MODEL_ID parameter and inside the SQL and the
        // data.
        String m = "50000000001";
        // Each table is created if missing, cleared of this model's rows so reruns do not pile up,
        // and then filled. The model gets 2 templates and 3 entity members, one of which has
        // fisexchangerate 1. Model 50000000002 gets one row in each table.
        String out = Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.model.BgmdModelIndexPlugin','formId':'eb_modelindex',"
                + "'parentFormId':'eb_apphome','params':{'KEY_MODEL_ID':'" + m + "'},"
                + "'data':{'epm_model':[{'id':" + m + ",'number':'M50','name':'Model 50','shownumber':'M50','enable':'1'}],"
                + "'epm_dimension':[{'id':50011,'model':" + m + ",'number':'Entity','name':'Entity','issysdimension':true,"
                + "'membermodel':'epm_entitymembertree'}]},"
                + "'controls':{'dsum':'kd.bos.form.control.Label','ldsum':'kd.bos.form.control.Label','mnumber':'kd.bos.form.control.Label',"
                + "'msum':'kd.bos.form.control.Label','startfy':'kd.bos.form.control.Label','tsize':'kd.bos.form.control.Label'},"
                + "'sql':['create table if not exists t_eb_templateentity (fid bigint, fmodelid bigint)',"
                + "'delete from t_eb_templateentity where fmodelid = " + m + "',"
                + "'insert into t_eb_templateentity values (50031, " + m + "), (50032, " + m + "), (50033, 50000000002)',"
                + "'create table if not exists t_epm_entitymembertree (fid bigint, fmodelid bigint, fisexchangerate varchar(1))',"
                + "'delete from t_epm_entitymembertree where fmodelid = " + m + "',"
                + "'insert into t_epm_entitymembertree values (50021, " + m + ", 0), (50022, " + m + ", 0), (50023, " + m + ", 1),"
                + " (50024, 50000000002, 0)']}");
        // The title joins the model's number and name.
        assertTrue(out, out.contains("mnumber.text = M50 Model 50"));
        // 2: the template 50033 belongs to the other model.
        assertTrue(out, out.contains("tsize.text = 2"));
        // One dimension row is given for the model.
        assertTrue(out, out.contains("dsum.text = 1"));
        // Of the model's three member rows, the expected 2 matches the two with fisexchangerate 0.
        assertTrue(out, out.contains("msum.text = 2"));
    }
}
