package kd.epm.eb.formplugin.reportscheme.dto;

public class ReportPreparationListLocalSmall {
}
