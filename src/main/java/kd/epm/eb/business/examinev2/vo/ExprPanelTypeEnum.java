package kd.epm.eb.business.examinev2.vo;

public enum ExprPanelTypeEnum {
}
