/*
 * Runs the task monitoring list for model 9951, whose task T1 in pack L1 has processes at East
 * (state 3) and West (state 1). Refresh fills the organization grid with counts per state and a
 * finish rate. Export writes the chosen rows to an xlsx file, which Apache POI reads back. The SQL
 * creates t_eb_reportprocess and fills t_eb_taskprocess beside the records; the second test drops
 * the report table.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskMonitoringNewPluginTest {
    /**
     * merge into with key(fid) replaces rows 99581 and 99582 on a later run instead of duplicating
     * them.
     */
    private static final String JOB = "{'kind':'list','plugin':'kd.epm.eb.formplugin.task.BgTaskMonitoringNewPlugin','formId':'eb_taskmonitor','appId':'bgmd','billFormId':'eb_taskproce"
            + "ss','filters':{'model.name':[],'task.name':[]},'controls':{'tabap':'kd.bos.form.container.Tab','orgtreeentryentity':'kd.bos.form.c"
            + "ontrol.TreeEntryGrid','tasktreeentryentity':'kd.bos.form.control.TreeEntryGrid','searchap':'kd.bos.form.control.Search'},'entries'"
            + ":{'orgtreeentryentity':['name','all','nostart','startting','commited','incomplete','audited','overdue','readonly','finishrate','pi"
            + "d'],'tasktreeentryentity':['name1','all1','nostart1','startting1','commited1','incomplete1','audited1','overdue1','readonly1','fin"
            + "ishrate1','pid','taskbegindate','taskenddate','subtaskstatus']},'data':{'epm_model':[{'id':9951,'number':'M995','name':'Plan','rep"
            + "orttype':'2'}],'epm_dimension':[{'id':99501,'model':9951,'number':'Entity','name':'组织'}],'epm_entitymembertree':[{'id':99511,'mode"
            + "l':9951,'dimension':99501,'number':'E1','name':'East','isleaf':true},{'id':99512,'model':9951,'dimension':99501,'number':'E2','nam"
            + "e':'West','isleaf':true}],'eb_tasklist':[{'id':99561,'number':'L1','name':'Pack','model':9951,'orgview':0,'taskprocessshow':'1','t"
            + "pseq':1}],'eb_task':[{'id':99571,'name':'T1','tasklist':99561,'status':'3','isclosed':'3'}],'eb_taskprocess':[{'id':99581,'task':9"
            + "9571,'org':99511,'template':1,'state':'3'},{'id':99582,'task':99571,'org':99512,'template':1,'state':'1'}]},'sql':['create table if not exists t_eb_reportprocess (fmodel bigint)','create table i"
            + "f not exists t_eb_taskprocess (fid bigint primary key, ftaskid bigint, forgid bigint)','merge into t_eb_taskprocess key(fid) value"
            + "s (99581,99571,99511),(99582,99571,99512)'],'actions':[{'itemClick':['toolbarap','refresh']},{'itemClick':['toolbarap','export']}]"
            + "}";

    @Test
    public void countsTheReportsOfTheFirstPackageByOrganization() throws Exception {
        String out = Jobs.run(JOB);
        // East's process in state '3' counts as commited and West's in state '1' as nostart, each
        // organization having one report, so all is 1.
        assertTrue(out, out.contains("{id=99511, pid=0, name=East, all=1, nostart=0, startting=0, commited=1, incomplete=0, audited=0, overdue=0, readonly=0, finishrate=0.00%}"));
        assertTrue(out, out.contains("{id=99512, pid=0, name=West, all=1, nostart=1, startting=0, commited=0, incomplete=0, audited=0, overdue=0, readonly=0, finishrate=0.00%}"));
        // The chosen rows export to a file to download: East, selected as the page opens, without West (a row of its own, by its id).
        assertTrue(out, out.contains("client action: download tempfile/"));
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("East", sheet.getRow(1).getCell(1).getStringCellValue());
            // getLastRowNum is zero-based, so the sheet has rows 0 and 1 only: East in row 1 and
            // no row for West.
            assertEquals(1, sheet.getLastRowNum());
        }
    }

    /** Without the report processes' table the page fails as it opens: the run shows what it showed so far and why. */
    @Test
    public void aMissingTableFailsTheOpening() throws Exception {
        // Every "9951," also renames the model record and its references to 9953, so the whole
        // data set moves to a new model.
        String out = Jobs.run(JOB.replace("create table if not exists t_eb_reportprocess (fmodel bigint)", "drop table if exists t_eb_reportprocess")
                .replace("9951,", "9953,"));  // a model whose report count the product has not cached
        // The output starts with the tab state set before the failure, then the message naming the
        // missing table.
        assertTrue(out, out.startsWith("state: tabap.current = orgtabpage\nopen failed: java.lang.IllegalStateException: Table \"T_EB_REPORTPROCESS\" not found"));
    }
}
