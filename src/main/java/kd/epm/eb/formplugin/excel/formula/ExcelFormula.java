package kd.epm.eb.formplugin.excel.formula;

public class ExcelFormula {
}
