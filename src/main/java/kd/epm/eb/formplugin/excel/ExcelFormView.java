package kd.epm.eb.formplugin.excel;

public class ExcelFormView {
}
