package kd.epm.eb.formplugin.excel.excelEntity.submit;

public class ExcelDimRangeUserInfo {
}
