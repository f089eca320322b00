package kd.epm.eb.business.applybill.util;

public class ApplyTemplateUtils {
}
