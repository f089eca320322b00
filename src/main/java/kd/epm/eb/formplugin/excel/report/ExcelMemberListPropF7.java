package kd.epm.eb.formplugin.excel.report;

public class ExcelMemberListPropF7 {
}
