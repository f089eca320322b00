package kd.epm.eb.formplugin.report.excel;

import java.nio.file.Files;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * The export page (bgm_reportexport) of the reports 99500000041 (template Costs: accounts A1, A2)
 * and 99500000042 (template Sales: account A3) of organisation E1 in model 99500000000, whose
 * cube holds A1 100, A2 200, A3 300; and the exported book as text.
 */
public final class ReportExports {
    private ReportExports() {
    }

    static RowColPartition partition(String dim, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(1L, dim, dim, 1));
        for (String member : members) {
            entry.addOneMember(new DefaultDimMember(1L, member, member, 10));
        }
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    /** A dynamic template: page Entity E1, the accounts down its rows, V1 across. */
    static String template(String... accounts) {
        return pageTemplate(null, accounts);
    }

    /** The same with a second page dimension (its member, "Metric" "@M"), when given. */
    static String pageTemplate(String[] more, String... accounts) {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(99500000000L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(2L, "Entity", "Entity", 1));
        page.addOneMember(new DefaultDimMember(3L, "E1", "E1", 10));
        template.addPagemembentry(page);
        if (more != null) {
            DefaultPageDimensionEntry morePage = new DefaultPageDimensionEntry();
            morePage.setDimension(new DefaultDimension(4L, more[0], more[0], 1));
            morePage.addOneMember(new DefaultDimMember(5L, more[1], more[1], 10));
            template.addPagemembentry(morePage);
        }
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setRowPartition(Collections.singletonList(partition("Account", accounts)));
        partitions.setColPartition(Collections.singletonList(partition("Version", "V1")));
        partitions.setPartitionInfo(new PartitionInfo("A1", null));
        template.setPartitionSetting(partitions);
        return TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
    }

    static String member(String tree, long id, String number, String name) {
        return "'" + tree + "':[{'id':" + id + ",'model':99500000000,'dimension':99500000011,'number':'" + number + "','name':'" + name + "','level':1}]";
    }

    /** The records and the cube; more records (",'entity':[...]") may follow. */
    public static String data(String more) {
        return data(more, "'templatetype':1,'data':'" + template("A1", "A2") + "'", "'templatetype':1,'data':'" + template("A3") + "'");
    }

    /** The same, with the type and model (data) of each of the two templates. */
    public static String data(String more, String... templates) {
        String fact = "'merge into t_eb_olapfact key (fmodelid, fdatasetid, fmemberkey) values (99500000000, 0, \\u0027Account=%s|Entity=E1|Version=V1\\u0027, %d, null)'";
        return "'data':{'epm_model':[{'id':99500000000,'number':'M1','name':'M1'}],"
                + "'epm_dimension':[{'id':99500000011,'model':99500000000,'number':'Entity','name':'Entity','membermodel':'epm_entitymembertree','dseq':1}],"
                + member("epm_entitymembertree", 99500000021L, "E1", "Org 1") + "," + member("epm_periodmembertree", 99500000022L, "FY2026", "FY2026") + ","
                + member("epm_datatypemembertree", 99500000023L, "Budget", "Budget") + "," + member("epm_versionmembertree", 99500000024L, "V1", "V1") + ","
                + "'eb_templateentity':[{'id':99500000031,'number':'T1','name':'Costs','model':99500000000,'dataunit':'0'," + templates[0] + "},"
                + "{'id':99500000032,'number':'T2','name':'Sales','model':99500000000,'dataunit':'0'," + templates[1] + "}],"
                + "'eb_reportprocess':[{'id':99500000041,'template':{'id':99500000031,'number':'T1','name':'Costs'},'entity':{'id':99500000021,'number':'E1','name':'Org 1'}},"
                + "{'id':99500000042,'template':{'id':99500000032,'number':'T2','name':'Sales'},'entity':{'id':99500000021,'number':'E1','name':'Org 1'}}]" + more + "},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null, "
                + "fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))',"
                + String.format(fact, "A1", 100) + "," + String.format(fact, "A2", 200) + "," + String.format(fact, "A3", 300) + "]";
    }

    /** Opens the export page on the reports (reportProcessIdSet, as the report list hands them) and clicks export. */
    public static String export(String reportProcessIdSet, String moreData, String more) throws Exception {
        return exportData(reportProcessIdSet, data(moreData), more);
    }

    /** The same with the records and cube given (data). */
    public static String exportData(String reportProcessIdSet, String data, String more) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin','formId':'bgm_reportexport',"
                + "'params':{'exportType':'EXPORT_DATA'," + reportProcessIdSet + "'model':99500000000,'period':99500000022,'dataType':99500000023,'version':99500000024,"
                + "'orgViewId':0,'processtype':'" + SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT) + "'},"
                + "'controls':{'reportprocess_entity':'kd.bos.form.control.EntryGrid','membershowtype':'kd.bos.form.field.ComboEdit',"
                + "'filename':'kd.bos.form.control.Label','sheetname':'kd.bos.form.control.Label'},"
                + "'fields':{'bgm_reportexport':{'model':'ref:epm_model','reportprocess':'ref:eb_reportprocess','isdividecell':'bool','isincludepagedim':'bool',"
                + "'isexportdata':'bool','period':'ref:epm_periodmembertree','datatype':'ref:epm_datatypemembertree','version':'ref:epm_versionmembertree','maxexportsheet':'int','maxexportsize':'int'}},"
                + "'entries':{'reportprocess_entity':['reportprocess','reportname','reportnumber','entityname'],'pagedim_entity':['dimnumber']},"
                + data + more + ",'actions':[{'itemClick':['toolbarap','btn_export']}]}");
    }

    /** The same export through the distributed tasks (the export page's usedistask on, its service ReportExportService). */
    public static String distributed(String reportProcessIdSet, String more) throws Exception {
        return export(reportProcessIdSet, ",'bgm_reportexport':[{'id':99500000051,'usedistask':true}]",
                ",'services':{'ReportExportService':'kd.epm.eb.formplugin.report.excel.distask.ReportExportService'}" + more);
    }

    /** The sheets of the book the export wrote (the last file the run printed), a line each: "name: A1=V1 ...". */
    public static String book(String out) throws Exception {
        StringBuilder text = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            for (int s = 0; s < book.getNumberOfSheets(); s++) {
                text.append(book.getSheetName(s)).append(':');
                for (Row row : book.getSheetAt(s)) {
                    row.forEach(cell -> text.append(' ').append(cell.getAddress()).append('=').append(cell));
                }
                text.append('\n');
            }
        }
        return text.toString();
    }
}
