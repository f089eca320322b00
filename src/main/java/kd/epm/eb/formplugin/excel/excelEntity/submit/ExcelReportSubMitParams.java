package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;

/** An operation of the Excel add-in on its reports: the button (btnName, the task page's item key) and the reports chosen. */
public class ExcelReportSubMitParams {

    private String btnName;
    private List<ExcelReportList> excelReportLists = new ArrayList<>(8);

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public List<ExcelReportList> getExcelReportLists() {
        return excelReportLists;
    }

    public void setExcelReportLists(List<ExcelReportList> excelReportLists) {
        this.excelReportLists = excelReportLists;
    }
}
