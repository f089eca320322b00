/*
 * Holds one template-to-sheet mapping record as a serializable bean: the sheet name, the template
 * number and name, the template catalog's id, number, name and parent id, and a version number.
 * Beyond the plain accessors, two methods read the template number and name according to a
 * DisplayTypeEnum choice. One builds the text shown for a tree node. The other does a
 * case-insensitive substring match against a search string, so a node is searched on the same
 * fields it displays.
 */
package kd.epm.eb.formplugin.regularreport.cellmapping.dto;

import java.io.Serializable;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.formplugin.regularreport.cellmapping.enums.DisplayTypeEnum;

/**
 * dto 模板工作表对应数据接受对象
 */
public class EbSheetMappingDto implements Serializable {

	private static final long serialVersionUID = 1L;
	
    /**
     * 模板和sheet对应的表单id
     */
    private Long sheetMappingId;
    
    /**
     * sheetName
     */
    private String sheetName;
    
    /**
     * 模板编码
     */
    private String tempNumber;
    
    /**
     * 模板名称
     */
    private String tempName;
    
    /**
     * 模板目录id
     */
    private String tempCatalogId;
    
    /**
     * 模板目录编码
     */
    private String tempCatalogNumber;
    
    /**
     * 模板目录名称
     */
    private String tempCatalogName;
    
    /**
     * 模板目录父id
     */
    private String tempCatalogParentId;
    
    /**
     * 版本号
     */
    private String versionNumber;
    
	public Long getSheetMappingId() {
		return sheetMappingId;
	}

	public void setSheetMappingId(Long sheetMappingId) {
		this.sheetMappingId = sheetMappingId;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getTempNumber() {
		return tempNumber;
	}

	public void setTempNumber(String tempNumber) {
		this.tempNumber = tempNumber;
	}

	public String getTempName() {
		return tempName;
	}

	public void setTempName(String tempName) {
		this.tempName = tempName;
	}

	public String getTempCatalogNumber() {
		return tempCatalogNumber;
	}

	public void setTempCatalogNumber(String tempCatalogNumber) {
		this.tempCatalogNumber = tempCatalogNumber;
	}

	public String getTempCatalogName() {
		return tempCatalogName;
	}

	public void setTempCatalogName(String tempCatalogName) {
		this.tempCatalogName = tempCatalogName;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getTempCatalogId() {
		return tempCatalogId;
	}

	public void setTempCatalogId(String tempCatalogId) {
		this.tempCatalogId = tempCatalogId;
	}

	public String getTempCatalogParentId() {
		return tempCatalogParentId;
	}

	public void setTempCatalogParentId(String tempCatalogParentId) {
		this.tempCatalogParentId = tempCatalogParentId;
	}

	/**
	 * Builds the node label from the display type. number gives the template number, name gives
	 * the template name, and number_name joins both with a single space, so number "T01" and name
	 * "Balance" give "T01 Balance". A null or any other display type falls back to the name. A
	 * null field is appended by StringBuilder as the text "null".
	 */
	public String getNodeShowText(DisplayTypeEnum displayType){
		StringBuilder sb = new StringBuilder();
		if(DisplayTypeEnum.number == displayType) {
			sb.append(tempNumber);
		}else if(DisplayTypeEnum.name == displayType) {
			sb.append(tempName);
		}else if(DisplayTypeEnum.number_name == displayType) {
			sb.append(tempNumber).append(" ").append(tempName);
		}else {
			sb.append(tempName);
		}
		return sb.toString();
	}
	
	/**
	 * Lower-cases the search text and both template fields, then checks containment only in the
	 * fields the display type shows, with the same fallback to the name as getNodeShowText. For
	 * number_name a hit in either field is enough, so "bal" matches name "Balance" even when the
	 * number is "T01".
	 */
	public boolean searchText(DisplayTypeEnum displayTypeEnum,String searchText) {
		boolean searchResult = false;
		 String lowerCaseSearchText = StringUtils.lowerCase(searchText);
		 String lowerCaseTempNumber = StringUtils.lowerCase(tempNumber);
		 String lowerCaseTempName = StringUtils.lowerCase(tempName);
		 if(DisplayTypeEnum.number == displayTypeEnum) {
			 searchResult = lowerCaseTempNumber.contains(lowerCaseSearchText);
		 }else if(DisplayTypeEnum.name == displayTypeEnum) {
			 searchResult = lowerCaseTempName.contains(lowerCaseSearchText);
		 }else if(DisplayTypeEnum.number_name == displayTypeEnum) {
			 searchResult = lowerCaseTempNumber.contains(lowerCaseSearchText) || lowerCaseTempName.contains(lowerCaseSearchText);
		 }else {
			 searchResult = lowerCaseTempName.contains(lowerCaseSearchText);
		 }
		 return searchResult;
	}

}
