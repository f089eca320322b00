package kd.epm.eb.formplugin.reportscheme.helper;

public class ReportSchemeEditHelper {
}
