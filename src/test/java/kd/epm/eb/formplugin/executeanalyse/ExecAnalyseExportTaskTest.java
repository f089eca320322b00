package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExecAnalyseExportTaskTest {
    private static final long MODEL = 94100000001L;

    private static String dim(long id, String number, String tree) {
        return "{'id':" + id + ",'model':" + MODEL + ",'number':'" + number + "','name':'" + number + "','dseq':" + id + ",'membermodel':'" + tree + "'}";
    }

    private static String member(long id, long dim, String number, String name, long parent, boolean leaf) {
        return "{'id':" + id + ",'model':" + MODEL + ",'dimension':" + dim + ",'number':'" + number + "','name':'" + name
                + "','parent':" + parent + ",'isleaf':" + leaf + ",'dseq':" + id + "}";
    }

    private static String fact(String key, int value) {
        return "'insert into t_eb_olapfact values (" + MODEL + ", 61, \\u0027" + key + "\\u0027, " + value + ", null)'";
    }

    private static String run(int maxExportRow) throws Exception {
        String cols = "'entryentity_entity','entryentity_account','entryentity_p1_budget','entryentity_p1_execute','entryentity_p1_balance',"
                + "'entryentity_p2_budget','entryentity_p2_execute','entryentity_p2_balance'";
        String setting = "{'id':%d,'number':'%s','showName':'%s','show':true,'colType':'PRESET'}";
        String query = "{'modelId':" + MODEL + ",'datasetId':61,'colDimKey':'BudgetPeriod',"
                + "'colKeys':{'entryentity_entity':'Entity','entryentity_account':'Account','entryentity_p1_budget':'budget','entryentity_p1_execute':'execute',"
                + "'entryentity_p1_balance':'balance','entryentity_p2_budget':'budget','entryentity_p2_execute':'execute','entryentity_p2_balance':'balance'},"
                + "'colKeyList':[" + cols + "],'colKeyMap':{'entryentity_entity':0,'entryentity_account':1,'entryentity_p1_budget':2,'entryentity_p1_execute':3,"
                + "'entryentity_p1_balance':4,'entryentity_p2_budget':5,'entryentity_p2_execute':6,'entryentity_p2_balance':7},"
                + "'colSettings':[" + String.format(setting, 1, "budget", "预算数") + "," + String.format(setting, 2, "execute", "执行数") + ","
                + String.format(setting, 3, "balance", "余额") + "],"
                + "'queryParam':{'Entity':['E0'],'Account':['A1'],'BudgetPeriod':['P1','P2'],'Version':['V1'],'DataType':['Budget']}}";
        String scheme = "{'rowDimensions':[{'number':'Entity','name':'组织'},{'number':'Account','name':'科目'}],"
                + "'pageDimensions':[{'number':'Version','name':'版本'},{'number':'DataType','name':'数据类型'}],'colDimensions':[{'number':'BudgetPeriod','name':'期间'}]}";
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask',"
                + "'params':{'schemeName':'执行分析','queryParameter':" + query + ",'schemeDimension':" + scheme + ",'showType':'NAME','metricScale':2,"
                + "'unitEnum':'YUAN','mainDimKey':'Entity','rowIndex':5,'maxExportRow':" + maxExportRow + "},"
                + "'data':{'epm_model':[{'id':" + MODEL + ",'number':'M1'}],'eb_dataset':[{'id':61,'number':'DS1','model':" + MODEL + ",'businessmodel':51,"
                + "'entryentity':[{'datasetdim':1},{'datasetdim':2},{'datasetdim':3},{'datasetdim':4},{'datasetdim':5},{'datasetdim':6},{'datasetdim':7}]}],"
                + "'eb_bgmcontroldimension':[{'id':1,'model':" + MODEL + ",'businessmodel':51,'entryentity':[{'dimensionid':1},{'dimensionid':2},{'dimensionid':3}]}],"
                + "'epm_dimension':[" + dim(1, "Entity", "epm_entitymembertree") + "," + dim(2, "Account", "epm_accountmembertree") + ","
                + dim(3, "BudgetPeriod", "epm_bperiodmembertree") + "," + dim(4, "Version", "epm_versionmembertree") + ","
                + dim(5, "DataType", "epm_datatypemembertree") + "," + dim(6, "ChangeType", "epm_changetypemembertree") + ","
                + dim(7, "AuditTrail", "epm_audittrialmembertree") + "],"
                + "'epm_entitymembertree':[" + member(11, 1, "E0", "集团", 0, false) + "," + member(12, 1, "E1", "华东", 11, true) + ","
                + member(13, 1, "E2", "华南", 11, true) + "],'epm_accountmembertree':[" + member(21, 2, "A1", "收入", 0, true) + "],"
                + "'epm_bperiodmembertree':[" + member(31, 3, "P1", "一月", 0, true) + "," + member(32, 3, "P2", "二月", 0, true) + "],"
                + "'epm_versionmembertree':[" + member(41, 4, "V1", "预算版", 0, true) + "," + member(42, 4, "ACTUAL", "实际版", 0, true) + "],"
                + "'epm_datatypemembertree':[" + member(51, 5, "Budget", "预算", 0, true) + "," + member(52, 5, "Actual", "实际", 0, true) + "],"
                + "'epm_changetypemembertree':[" + member(61, 6, "Budget", "预算", 0, true) + "," + member(62, 6, "Execute", "执行", 0, true) + "],"
                + "'epm_audittrialmembertree':[" + member(71, 7, "AuditTrail", "审计线索", 0, false) + "," + member(72, 7, "EntityInput", "组织录入", 71, true) + "]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null,"
                + " fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))','delete from t_eb_olapfact where fmodelid = " + MODEL + "',"
                + fact("Account=A1|AuditTrail=EntityInput|BudgetPeriod=P1|ChangeType=Budget|DataType=Budget|Entity=E1|Version=V1", 1000) + ","
                + fact("Account=A1|AuditTrail=EntityInput|BudgetPeriod=P1|ChangeType=Budget|DataType=Budget|Entity=E2|Version=V1", 500) + ","
                + fact("Account=A1|AuditTrail=EntityInput|BudgetPeriod=P1|ChangeType=Execute|DataType=Actual|Entity=E1|Version=ACTUAL", 300) + "]}");
    }

    @Test
    public void exportsTheBudgetExecutionAndBalanceOfEachOrgUnderItsParent() throws Exception {
        String out = run(1000000);
        assertTrue(out, out.contains("success=true"));
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            assertEquals("一月", book.getSheetAt(0).getRow(3).getCell(2).getStringCellValue());
            String[] names = {"集团", " 华东", " 华南"};
            double[][] figures = {{1500, 300, 1200}, {1000, 300, 700}, {500, 0, 500}};
            for (int i = 0; i < 3; i++) {
                Row row = book.getSheetAt(0).getRow(5 + i);
                assertEquals(names[i], row.getCell(0).getStringCellValue());
                assertEquals("收入", row.getCell(1).getStringCellValue());
                assertEquals(figures[i][0], row.getCell(2).getNumericCellValue(), 0);
                assertEquals(figures[i][2], row.getCell(4).getNumericCellValue(), 0);
            }
            assertEquals(300, book.getSheetAt(0).getRow(6).getCell(3).getNumericCellValue(), 0);
            assertEquals(7, book.getSheetAt(0).getLastRowNum());
        }
    }

    @Test
    public void rowsPastTheLimitAreLeftOutWithATip() throws Exception {
        String out = run(6);
        assertTrue(out, out.contains("本次需要导出的总数据行数超出最大行数限制： 6行"));
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            assertEquals(5, book.getSheetAt(0).getLastRowNum());
        }
    }
}
