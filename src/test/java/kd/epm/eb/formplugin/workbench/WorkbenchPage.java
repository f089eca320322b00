/*
 * Builds job text for tests of the workbench report page. with merges a fixed page description
 * into a job's JSON without overriding what the job gives, then passes it through TaskPage.with;
 * the description holds field types, one organisation view of three members, and controls laid out
 * in array order. page and param give the pieces of a task job: the page entry with a serialized
 * ViewPluginTaskParam, and a base64 CommandParam for the chosen reports, on the same ids as
 * PARAMS.
 */
package kd.epm.eb.formplugin.workbench;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.task.TaskPage;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * The workbench's report page (bgm_workbench, WorkbenchReportPlugin) on the task page's model, as the workbench opens it
 * on 华西 (9942) and its 利润表 (9962): its layout, its fields, its organisation view (集团 over 华东 and 华西).
 */
public final class WorkbenchPage {
    public static final String PLUGIN = "kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin";
    /**
     * No braces: callers wrap it as 'params':{...}.
     */
    public static final String PARAMS = "'model':9901,'rangeperiod':9951,'rangeversion':9961,'rangedatatype':9971,'rangeorgview':9909,"
            + "'taskonly':false,'currentNodeIdCache':'9942','report_processid':9962";
    /**
     * Each pair is a control key and its class; with() registers the class under the key and
     * appends the key to the bgm_workbench layout, so the layout follows this order.
     */
    private static final String[][] CONTROLS = { { "reportclasstab", "kd.bos.form.container.Tab" }, { "orgtree", "kd.bos.form.control.TreeView" },
            { "searchap", "kd.bos.form.control.Search" }, { "modellabel", "kd.bos.form.control.Label" }, { "modellabelrpt", "kd.bos.form.control.Label" },
            { "dimtitle1", "kd.bos.form.control.Label" }, { "dimtitle2", "kd.bos.form.control.Label" }, { "dimtitle3", "kd.bos.form.control.Label" },
            { "dimtitle4", "kd.bos.form.control.Label" }, { "dimname1", "kd.bos.form.control.Label" }, { "dimname2", "kd.bos.form.control.Label" },
            { "dimname3", "kd.bos.form.control.Label" }, { "dimname4", "kd.bos.form.control.Label" },
            { "split_rpt_rule", "kd.bos.form.control.SplitContainer" } };

    private WorkbenchPage() {
    }

    /** The job's input with the page's layout, fields and records (what the job gives itself comes first). */
    public static String with(String job) {
        // Parsed first so its keys win; the page only fills gaps.
        JSONObject input = JSON.parseObject(job);
        JSONObject page = JSON.parseObject("{'fields':{'bgm_workbench':{'model':'ref:epm_model','rangeperiod':'ref:epm_bperiodmembertree',"
                + "'rangeversion':'ref:epm_versionmembertree','rangedatatype':'ref:epm_datatypemembertree','rangeorgview':'ref:eb_dimensionview',"
                + "'rangebizmodel':'ref:eb_businessmodel','taskonly':'bool','showleft':'bool'}},"
                + "'data':{'eb_dimensionview':[{'id':9909,'model':9901,'dimension':99001,'number':'OV','name':'组织视图'}],"
                + "'eb_viewmember':[{'id':99090,'view':9909,'memberid':9940,'number':'E0','name':'集团','longnumber':'E0','dseq':1},"
                + "{'id':99091,'view':9909,'memberid':9941,'number':'E1','name':'华东','parent':99090,'isleaf':true,'longnumber':'E0!E1','dseq':2},"
                + "{'id':99092,'view':9909,'memberid':9942,'number':'E2','name':'华西','parent':99090,'isleaf':true,'longnumber':'E0!E2','dseq':3}]},'controls':{},'layout':{'bgm_workbench':[]}}");
        for (String[] control : CONTROLS) {
            page.getJSONObject("controls").put(control[0], control[1]);
            page.getJSONObject("layout").getJSONArray("bgm_workbench").add(control[0]);
        }
        // Merged per top-level key. Where the job gives an object under the key, the page's
        // entries are added only for names the job lacks; otherwise the key is added only if
        // absent. So a job's own eb_viewmember list replaces the page's whole list rather than
        // adding to it.
        page.forEach((key, value) -> {
            if (input.get(key) instanceof JSONObject) {
                ((JSONObject) value).forEach(input.getJSONObject(key)::putIfAbsent);
            } else {
                input.putIfAbsent(key, value);
            }
        });
        return TaskPage.with(input.toJSONString());
    }

    /** The page that a task job works on (page id "wbpage"), and the job's parameters that name it and what the page asks. */
    public static String page() {
        // Stops inside the job's 'params' object, so the caller adds the closing braces, as the
        // test does with ",'param':'...'}}". Tests also replace the exact text "'params':{" +
        // PARAMS + "}}", so that piece must keep this form.
        return "'page':{'formId':'bgm_workbench','plugin':'" + PLUGIN + "','pageId':'wbpage','params':{" + PARAMS + "}},"
                + "'params':{'viewPluginTaskParam':'" + SerializationUtils.serializeToBase64(new ViewPluginTaskParam("wbpage", PLUGIN, true)) + "'";
    }

    /** What the page hands its task: the model's range and the reports given (华西's 利润表 9962, 费用表 9963 of the task pack 9911). */
    public static String param(Long... reports) {
        // Same ids as PARAMS, and organisation 9942 as currentNodeIdCache, so the task sees the
        // range the page was opened on.
        CommandParam param = new CommandParam();
        param.setIsReportPage(true);
        param.setModelId(9901L);
        param.setPeriodId(9951L);
        param.setVersionId(9961L);
        param.setDatatypeId(9971L);
        param.setOrgViewId(9909L);
        param.setOrgId(9942L);
        ReportEntryDto[] entries = new ReportEntryDto[reports.length];
        for (int i = 0; i < reports.length; i++) {
            entries[i] = new ReportEntryDto();
            entries[i].setReportProcessId(reports[i]);
            entries[i].setProcessType(ProcessTypeEnum.TASK);
            entries[i].setTaskPkgId(9911L);
            // 9962 gives task process 9932 and template 9991; any other id gets 9933 and 9992. A
            // null report throws NullPointerException when unboxed for the comparison.
            entries[i].setTaskProcessId(reports[i] == 9962L ? 9932L : 9933L);
            entries[i].setEntityId(9942L);
            entries[i].setTemplateId(reports[i] == 9962L ? 9991L : 9992L);
        }
        param.setRptEntryDtoList(Arrays.asList(entries));
        return SerializationUtils.serializeToBase64(param);
    }
}
