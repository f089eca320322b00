package kd.epm.eb.business.workbench.dto;

public class ReportEntryDto {
}
