/*
 * Opens BgDecomposeTemplateFormPlugin for decompose record 9962000000020 and checks the template
 * grid it fills. The record lists TP1 and TP2. A child decompose with that record as parent covers
 * E1 with TP1 only. So TP1 shows status 1 with organization East, and TP2 shows status 0 with no
 * organization. The script string is split at arbitrary points, even inside keys and numbers, and
 * concatenation joins them.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgDecomposeTemplateFormPluginTest {
    @Test
    public void listsTheRecordsTemplatesWithTheirDecomposeStatusAndOrgs() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgDecomposeTemplateFormPlugin','formId':'eb_decomposetempla"
                + "te','params':{'modelId':9960000000001,'taskId':9961000000010,'taskDecomposeRecordId':9962000000020},'data':{'e"
                + "pm_model':[{'id':9960000000001,'number':'M996','reporttype':'1'}],'epm_dimension':[{'id':99601,'model':9960000"
                + "000001,'number':'Entity','name':'组织','dseq':1}],'epm_entitymembertree':[{'id':99611,'model':9960000000001,'dim"
                + "ension':99601,'number':'E1','name':'East','isleaf':true,'dseq':1},{'id':99612,'model':9960000000001,'dimension"
                + "':99601,'number':'E2','name':'West','isleaf':true,'dseq':2}],'eb_tasklist':[{'id':99630,'orgview':0}],'eb_task"
                + "':[{'id':9961000000010,'tasklist':99630}],'eb_templateentity':[{'id':99641,'number':'TP1','name':'Tpl one'},{'"
                + "id':99642,'number':'TP2','name':'Tpl two'}],'eb_taskdecompose_entity':[{'id':9962000000020,'task':996100000001"
                + "0,'templates':[{'fbasedataid_id':99641},{'fbasedataid_id':99642}]},{'id':9962000000021,'task':9961000000010,'p"
                + "arentdecompose':9962000000020,'org':99611,'templates':[{'fbasedataid_id':99641}]}]}}");
        assertTrue(out, out.contains("fields: {entryentity=[{number=TP1, name=Tpl one, decomposestatus=1, decomposeorg=East}, "
                + "{number=TP2, name=Tpl two, decomposestatus=0}]}"));
    }
}
