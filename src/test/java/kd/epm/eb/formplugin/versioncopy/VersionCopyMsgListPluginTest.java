/*
 * Opens the version-copy message list for record 96000000010. The data holds two failure rows, and
 * only one of them belongs to that record. The checks cover which failures are listed and which
 * dimension summaries fill their columns.
 */
package kd.epm.eb.formplugin.versioncopy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class VersionCopyMsgListPluginTest {
    @Test
    public void listsTheRecordsFailuresWithDimensionSummaries() throws Exception {
        // Business model 96000000002 owns a data set holding only BudgetPeriod. Currency is only
        // in the data set of business model 96000000006, so the listed row can expect a period
        // summary but no currency.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.versioncopy.VersionCopyMsgListPlugin','formId':'eb_versioncopymsg','controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'params':{'pkid':96000000010},"
                + "'data':{'epm_model':[{'id':96000000000,'number':'VCM','name':'VCM'}],"
                + "'epm_dimension':[{'id':96000000001,'model':96000000000,'number':'BudgetPeriod','name':'预算期间','dseq':1},"
                + "{'id':96000000003,'model':96000000000,'number':'Currency','name':'币种','dseq':2}],"
                + "'eb_dataset':[{'id':96000000004,'model':96000000000,'businessmodel':96000000002,'entryentity':[{'datasetdim':96000000001}]},"
                + "{'id':96000000005,'model':96000000000,'businessmodel':96000000006,'entryentity':[{'datasetdim':96000000003}]}],"
                + "'eb_copyrecord_entity':["
                + "{'id':96000000021,'recordid':96000000010,'model':{'id':96000000000},'bizmodel':{'id':96000000002},'entity':'E01','account':'A01','failmsg':'locked'},"
                + "{'id':96000000022,'recordid':96000000099,'model':{'id':96000000000},'bizmodel':{'id':96000000002},'entity':'E02','account':'A02','failmsg':'other'}]}}");
        assertTrue(out, out.contains("msg=locked"));
        // The period column shows the dimension's number and name together, separated by a space.
        assertTrue(out, out.contains("period=BudgetPeriod 预算期间") && !Jobs.shown(out).contains("curency="));
        // Row 96000000022 belongs to record 96000000099, so its failure message must be filtered
        // out.
        assertTrue(out, !out.contains("msg=other"));
    }
}
