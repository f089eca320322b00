/*
 * Lists the three ways a template/sheet tree node can be labelled, each keyed by a string code.
 * getDisplayType maps a code back to its constant by exact, case-sensitive comparison and returns
 * null for an unknown or null code.
 */
package kd.epm.eb.formplugin.regularreport.cellmapping.enums;

/**
 * 模板和SHEET树形展示方式
 */
public enum DisplayTypeEnum {
	/**
	 * 编码
	 */
	number("number"),
	/**
	 * 名称
	 */
	name("name"),
	/**
	 * 编码/名称
	 */
	number_name("number/name");
	
	private String  code;
	private DisplayTypeEnum(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	
	public static DisplayTypeEnum getDisplayType(String code) {
		for(DisplayTypeEnum value:values()) {
			if(value.getCode().equals(code)) {
				return value;
			}
		}
		return null;
	}
}
