package kd.epm.eb.business.erp.enums;

public enum TemplateTipEnum {
}
