package kd.epm.eb.business.erp.helper;

public class DisSchemeServiceHelper {
}
