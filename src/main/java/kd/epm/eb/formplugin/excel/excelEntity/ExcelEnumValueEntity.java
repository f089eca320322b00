package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelEnumValueEntity {
}
