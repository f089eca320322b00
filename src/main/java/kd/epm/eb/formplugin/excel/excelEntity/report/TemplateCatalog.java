package kd.epm.eb.formplugin.excel.excelEntity.report;

public class TemplateCatalog {
}
