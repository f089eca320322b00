package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

public class AdHocSolution {
}
