/*
 * Creates or widens the task process table and its executors table, clears the ids used here, and
 * inserts five tasks in states 0, 0, 3, 4 and 3. User 94700000091 executes the first four and
 * another user the last. The test then opens the task card as user 94700000091 and clicks the
 * pending count.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The budget home page's counts of the user's tasks: not started, going on or done, all; a count opens its tasks. */
public class BgmHomeTaskPluginTest {
    @Test
    public void countsTheUsersTasksByState() throws Exception {
        // The add-column-if-not-exists statements let the test reuse a table that exists with
        // fewer columns. The deletes keep reruns from duplicating rows.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.apphome.BgmHomeTaskPlugin','formId':'bgm_home_task','appId':'bgm','user':94700000091,"
                + "'parentFormId':'bgm_home','controls':{'submitnum':'kd.bos.form.control.Label','pendingnum':'kd.bos.form.control.Label','allnum':'kd.bos.form.control.Label'},"
                + "'sql':['create table if not exists t_eb_taskprocess (fid bigint)','alter table t_eb_taskprocess add column if not exists fstate varchar(2)',"
                + "'create table if not exists t_eb_taskproces_executors (fid bigint)','alter table t_eb_taskproces_executors add column if not exists fbasedataid bigint',"
                + "'delete from t_eb_taskprocess where fid between 94700000081 and 94700000089','delete from t_eb_taskproces_executors where fid between 94700000081 and 94700000089',"
                + "'insert into t_eb_taskprocess (fid, fstate) values (94700000081, 0), (94700000082, 0), (94700000083, 3), (94700000084, 4), (94700000085, 3)',"
                + "'insert into t_eb_taskproces_executors (fid, fbasedataid) values (94700000081, 94700000091), (94700000082, 94700000091), (94700000083, 94700000091), "
                + "(94700000084, 94700000091), (94700000085, 94700000092)'],"
                + "'actions':[{'click':'pendingnum'}]}");
        // The user's tasks are 81 and 82 (state 0), 83 (state 3) and 84 (state 4). This gives two
        // counts of 2 and an all count of 4; task 85 belongs to the other user and is not counted.
        assertTrue(out, out.contains("state: pendingnum.text = 2\nstate: submitnum.text = 2\nstate: allnum.text = 4"));
        // The click opens the task execution form, with isFormBegin naming the clicked label.
        assertTrue(out, out.contains("opened: eb_executetask [MainNewTabPage] {formid=eb_executetask, showtype=10, isFormBegin=pendingnum}"));
    }
}
