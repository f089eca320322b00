/*
 * Tests the task that reads uploaded Excel workbooks back into the model's fact table,
 * t_eb_olapfact. exported() takes a template export of process 99500000041, edits two figures and
 * saves the workbook as reports.xlsx in the file-service root. importFiles then runs the task with
 * the process's page members and a list of file urls. The tests read the task's output, the fact
 * rows and the error zip. exported must run first, because it writes the file that the first
 * test's url names.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.report.excel.ReportExports;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

public class BgmReportImportDataTaskTest {

    /** The template export of the report Costs with its figures changed to 150 (A1) and 250 (A2), as the user keeps it in the run's folder. */
    static void exported() throws Exception {
        // The defaults turn on isexportdata, so the template is exported with its figures.
        // Jobs.file resolves the returned output to the path of the written workbook.
        String out = ReportExports.export("'reportProcessIdSet':'[99500000041]','exportType':'EXPORT_TEMPLATE',", "",
                ",'defaults':{'bgm_reportexport':{'isexportdata':true}}");
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            // Row and cell indices are zero-based, so this is cell C4 and the next line edits C5.
            // The expected facts show that these cells carry A1 and A2.
            book.getSheetAt(0).getRow(3).getCell(2).setCellValue(150);
            book.getSheetAt(0).getRow(4).getCell(2).setCellValue(250);
            // The root is kd.fileservice.root, or the relative folder "files" when that property
            // is unset. The name must match the {file:reports.xlsx} url used below.
            try (OutputStream file = Files.newOutputStream(Paths.get(System.getProperty("kd.fileservice.root", "files"), "reports.xlsx"))) {
                book.write(file);
            }
        }
    }

    /**
     * urls is a JSON array text already escaped for nesting in the job string. The import type
     * goes in as the enum serialized to Base64. The replace puts the create of t_eb_exportfilelist
     * first in the sql list that ReportExports.data supplies, so it runs before the other
     * statements.
     */
    static String importFiles(String urls) throws Exception {
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask',"
                + "'params':{'importType':'" + SerializationUtils.serializeToBase64(ReportImportTypeEnum.IMPORT_SINGLE) + "','currentTemplateNumber':'T1','currentDataUnit':'0',"
                + "'processId':99500000041,'modelId':99500000000,'currentEntityId':99500000021,'currentPeriodId':99500000022,'currentDataTypeId':99500000023,"
                + "'currentVersionId':99500000024,'processtype':'report','fileUrl':'" + urls + "'},"
                + ReportExports.data("").replace("'sql':[", "'sql':['create table if not exists t_eb_exportfilelist (fid bigint, fmodifydate timestamp, fprogress varchar(10), "
                + "fstatus varchar(2), ferrormsg varchar(2000), ffilename varchar(200))',") + "}");
    }

    @Test
    public void importsTheFiguresOfTheExportedReportIntoTheCube() throws Exception {
        exported();
        // the task's input names the file of the run's folder: the host puts it among the temporary files and passes its url
        String out = importFiles("[\\\"{file:reports.xlsx}\\\"]");
        // The task must report success and link an import log named 导入日志.
        assertTrue(out, out.contains("data: {success=true}") && out.contains("fileName=导入日志"));
        StringBuilder facts = new StringBuilder();
        // All facts of the model are read in member-key order, and intValue drops the decimal part
        // of each figure.
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement()
                .executeQuery("select fmemberkey, fvalue from t_eb_olapfact where fmodelid = 99500000000 order by fmemberkey")) {
            while (rows.next()) {
                facts.append(rows.getString(1)).append('=').append(rows.getBigDecimal(2).intValue()).append(' ');
            }
        }
        // A1 and A2 take the edited 150 and 250, while A3 keeps 300.
        assertEquals("Account=A1|Entity=E1|Version=V1=150 Account=A2|Entity=E1|Version=V1=250 Account=A3|Entity=E1|Version=V1=300 ", facts.toString());
    }

    @Test
    public void twoFailingFilesAreBothInTheErrorFile() throws Exception {
        // two uploads that are no report's export each fail: the error file linked is the zip of both files' error workbooks
        for (String name : new String[]{"a.xlsx", "b.xlsx"}) {
            // Each upload is a one-sheet workbook holding "x" in A1, which is not the layout of a
            // report export.
            try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream file = Files.newOutputStream(Paths.get(System.getProperty("kd.fileservice.root", "files"), name))) {
                book.createSheet("S1").createRow(0).createCell(0).setCellValue("x");
                book.write(file);
            }
        }
        String out = importFiles("[\\\"{file:a.xlsx}\\\",\\\"{file:b.xlsx}\\\"]");
        // The id in the error url is the name of the folder that holds the zip Jobs.file resolves.
        assertTrue(out, out.contains("success=false") && out.contains("errorFileUrl=tempfile/download.do?configKey=tempfile&id=" + Jobs.file(out).getParent().getFileName()));
        StringBuilder names = new StringBuilder();
        // One entry is expected per failed upload, named after that upload and in upload order.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Jobs.file(out)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.append(entry.getName()).append(' ');
            }
        }
        assertEquals("a.xlsx b.xlsx ", names.toString());
    }

    @Test
    public void aFileNameInPlaceOfItsUrlIsRefused() throws Exception {
        // The bare name lacks the {file:...} form, so the task cannot parse the upload and fails
        // with 上传文件解析失败。
        String out = importFiles("[\\\"reports.xlsx\\\"]");
        assertTrue(out, out.contains("success=false") && out.contains("上传文件解析失败。"));
    }
}
