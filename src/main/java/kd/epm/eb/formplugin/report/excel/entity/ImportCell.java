package kd.epm.eb.formplugin.report.excel.entity;

public class ImportCell {
}
