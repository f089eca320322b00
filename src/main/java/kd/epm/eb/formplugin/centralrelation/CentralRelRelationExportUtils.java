/*
 * Builds Apache POI workbooks that hold relation records or blank import templates, and checks an
 * uploaded header row against the expected one. getExportDataExcelBook drives the flow.
 * setSheetStyle writes title row 0, tip row 1, the date column styles and the status drop-down.
 * createColHeaderRow writes the header in row 2, and createDataRows fills rows from 3 on when
 * records are given. All three must walk the dimensions in one order and share one column layout:
 * two organisation columns, then two columns for the Account dimension or six for any other, then
 * status, enable date and disable date, all shifted right by startCol.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 *
 * description: 归口关系导入导出工具类
 */
public class CentralRelRelationExportUtils {

	/**
	 * Returns a new instance on each call; the class has no fields, so instances share no state.
	 */
	public static CentralRelRelationExportUtils getInstance() {
		return new CentralRelRelationExportUtils();
	}

	/**
	 * 描述: 生成归口关系导出工作簿
	 */
	public XSSFWorkbook getExportDataExcelBook(int startCol, IModelCacheHelper modelCache, Set<String> centralRangeDim,
											   List<CentralRelationRecord> records, Long centralRangeDimView) {

		// The set is copied into a list once so that sheet styling, the header row and the data
		// rows all iterate the dimensions in the same order and their columns line up.
		List<String> centralRangeDimList = new ArrayList<>(centralRangeDim);
		XSSFWorkbook excelBook = new XSSFWorkbook();

		XSSFSheet billSheet = excelBook.createSheet(ResManager.loadKDString("归口关系", "CentralRelRelationExportUtils_1", "epm-eb-formplugin", new Object[0]));
		//设置模板类型sheet默认列宽
		setSheetStyle(startCol, excelBook, billSheet, centralRangeDimList);

		//设置列标题行单元格
		createColHeaderRow(startCol, excelBook, billSheet, modelCache, centralRangeDimList);

		// 导出情况下，需要根据条件设置数据
		if (CollectionUtils.isNotEmpty(records)) {
			// The date style is only built when there are rows to write; with null or empty
			// records the workbook holds just the title, tip and header rows.
			CellStyle dateCellStyle = this.getDateCellStyle(excelBook);
			createDataRows(startCol, dateCellStyle, billSheet, modelCache, centralRangeDimList, records, centralRangeDimView);
		}

		return excelBook;
	}

	/**
	 * 描述: 获取导入模板数据(只包含表头)
	 *
	 * @param modelCache        模型缓存对象
	 * @param centralRangeDim 归口范围维度编码集合
	 */
	public XSSFWorkbook getImportTemplateExcelBook(IModelCacheHelper modelCache, Set<String> centralRangeDim) {
		// startCol 0, no records and view 0L give a header-only workbook whose first column is the
		// organisation code.
		return this.getExportDataExcelBook(0, modelCache, centralRangeDim, new ArrayList<>(0), 0L);
	}

	public XSSFWorkbook getExportRrrTemplateExcelBook(IModelCacheHelper modelCache, Set<String> centralRangeDim) {
		// Same header-only workbook, but startCol 1 moves every column one to the right and leaves
		// column 0 blank in all rows.
		return this.getExportDataExcelBook(1, modelCache, centralRangeDim, new ArrayList<>(0), 0L);
	}

	/**
	 * 描述: 标题单元格样式
	 */
	public CellStyle getTitleCellStyle(XSSFWorkbook excelBook) {
		// Each call adds a new style and font to the workbook; getExportDataExcelBook reaches it
		// once per sheet through setSheetStyle.
		XSSFCellStyle cellStyle = excelBook.createCellStyle();

		XSSFFont font = excelBook.createFont();
		font.setFontHeightInPoints((short) 20);
		cellStyle.setFont(font);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		return cellStyle;
	}

	/**
	 * 描述: 表头列单元格样式
	 */
	public CellStyle getColHeaderCellStyle(XSSFWorkbook excelBook, boolean isMustInput) {
		XSSFCellStyle cellStyle = excelBook.createCellStyle();

		// Required columns get a red font, which the asterisk in their header text and the red tip
		// in row 1 refer to.
		if (isMustInput) {
			XSSFFont font = excelBook.createFont();
			font.setColor(IndexedColors.RED.getIndex());
			cellStyle.setFont(font);
		}

		// Required and optional headers share this light grey solid fill; only the font differs.
		cellStyle.setFillForegroundColor(
			new XSSFColor(new Color(240, 240, 240), new DefaultIndexedColorMap()));
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		return cellStyle;
	}

	public CellStyle getDateCellStyle(XSSFWorkbook excelBook) {
		XSSFCellStyle styleDate = excelBook.createCellStyle();
		DataFormat formatDate = excelBook.createDataFormat();

		// createDataRows writes dates as text already formatted by SimpleDateFormat, so those
		// cells read yyyy-MM-dd whatever number format is set.
		styleDate.setDataFormat(formatDate.getFormat("yyyy-MM-dd"));
		return styleDate;
	}

	/**
	 * 描述: 设置sheet默认列宽、标题、提示及状态下拉
	 */
	public void setSheetStyle(int startCol, XSSFWorkbook excelBook, XSSFSheet billSheet, List<String> centralRangeDim) {

		billSheet.setDefaultColumnWidth(15);
		CellStyle titleCellStyle = getTitleCellStyle(excelBook);
		int startIndex;
		// 归口维度中包含科目维度的时候，拼接的时候需要减去对应的大小
		if(centralRangeDim.contains(SysDimensionEnum.Account.getNumber())){
			// startIndex counts the dimension columns: six per dimension, less four for Account,
			// which has only code and name. Example: Account plus one other dimension gives 2*6-4
			// = 8.
			startIndex = centralRangeDim.size()*6 - 4;
		}else{
			startIndex = centralRangeDim.size()*6;
		}

		// Set as the default column style, the date format also reaches cells a user types into
		// later, not only exported rows.
		CellStyle styleDate = excelBook.createCellStyle();
		DataFormat formatDate = excelBook.createDataFormat();
		styleDate.setDataFormat(formatDate.getFormat("yyyy-MM-dd"));
		// With startCol 0 the organisation takes columns 0 and 1, and the dimensions take columns
		// 2 to startIndex+1. Status is then startIndex+2, and the two dates are startIndex+3 and
		// startIndex+4. In the example above that is status 10, enable date 11 and disable date
		// 12. Each of these indexes is then shifted by startCol.
		billSheet.setDefaultColumnStyle((short) (2 + startIndex + 1 + startCol), styleDate);
		billSheet.setDefaultColumnStyle((short) (2 + startIndex + 2 + startCol), styleDate);

		//合并标题单元格
		CellRangeAddress region = new CellRangeAddress(0, 0, startCol, centralRangeDim.size() * 2 + 2 + startCol);
		// The merged title spans columns startCol to startCol + 2*dimensions + 2; the title text
		// sits in its first cell.
		billSheet.addMergedRegion(region);

		XSSFRow titleRow = billSheet.createRow(0);
		// Row height is in twentieths of a point, so 500 is 25 points, room for the 20-point title
		// font.
		titleRow.setHeight((short) 500);

		XSSFCell cell = titleRow.createCell(startCol, CellType.STRING);
		cell.setCellValue(ResManager.loadKDString("归口管理关系", "CentralRelRelationExportUtils_2", "epm-eb-formplugin", new Object[0]));
		cell.setCellStyle(titleCellStyle);

		// Row 1 holds only the tip; the header goes into row 2 and data starts at row 3, which is
		// why the drop-down range below begins at row 3.
		XSSFRow redMustInputTipRow = billSheet.createRow(1);
		XSSFCell cell1 = redMustInputTipRow.createCell(startCol);

		XSSFCellStyle redMustInputTipStyle = excelBook.createCellStyle();
		XSSFFont font = excelBook.createFont();
		font.setColor(IndexedColors.RED.getIndex());
		redMustInputTipStyle.setFont(font);
		cell1.setCellStyle(redMustInputTipStyle);
		cell1.setCellValue(ResManager.loadKDString("红色*必填", "CentralRelRelationExportUtils_3", "epm-eb-formplugin", new Object[0]));

		// Zero-based rows 3 to 5000 of the status column get the drop-down, covering 4998 data
		// rows; the column is the same startIndex + 2 + startCol status column.
		CellRangeAddressList addressList = new CellRangeAddressList(3, 5000, startIndex + 2 + startCol, startIndex + 2 + startCol);
		DataValidationHelper helper = billSheet.getDataValidationHelper();
		// The options are the same localised labels createDataRows writes for status, so exported
		// values pass the validation.
		String[] comboItems = {ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin", new Object[0])};
		DataValidationConstraint constraint = helper.createExplicitListConstraint(comboItems);
		DataValidation dataValidation = helper.createValidation(constraint, addressList);
		billSheet.addValidationData(dataValidation);
	}

	/**
	 * 描述: 创建表头列行数据
	 */
	public void createColHeaderRow(int startCol, XSSFWorkbook excelBook, XSSFSheet billSheet, IModelCacheHelper modelCache, List<String> centralRangeDim) {
		CellStyle mustInputCellStyle = getColHeaderCellStyle(excelBook, true);
		CellStyle noMustInputCellStyle = getColHeaderCellStyle(excelBook, false);

		XSSFRow row = billSheet.createRow(2);
		// i is the running column index; each createCell(i++) places a cell and advances, so the
		// order of the calls below fixes the column layout.
		int i = startCol;
		XSSFCell numberCell = row.createCell(i++, CellType.STRING);
		XSSFCell nameCell = row.createCell(i++, CellType.STRING);
		numberCell.setCellStyle(mustInputCellStyle);
		nameCell.setCellStyle(noMustInputCellStyle);
		numberCell.setCellValue(ResManager.loadKDString("*归口组织编码", "CentralRelRelationExportUtils_6", "epm-eb-formplugin", new Object[0]));
		nameCell.setCellValue(ResManager.loadKDString("归口组织名称", "CentralRelRelationExportUtils_7", "epm-eb-formplugin", new Object[0]));

		// The list must be walked in the same order as createDataRows and getColHeaderList use,
		// since the import check compares headers by position.
		for (String dimNumber : centralRangeDim) {
			XSSFCell cell1 = row.createCell(i++, CellType.STRING);
			XSSFCell cell2 = row.createCell(i++, CellType.STRING);
			// The dimension is looked up only for its display name, which is substituted into each
			// header text.
			Dimension dimension = modelCache.getDimension(dimNumber);

			cell1.setCellStyle(noMustInputCellStyle);
			cell2.setCellStyle(noMustInputCellStyle);
			cell1.setCellValue(ResManager.loadResFormat("%1编码", "CentralRelRelationExportUtils_8", "epm-eb-formplugin", new Object[]{dimension.getName()}));
			cell2.setCellValue(ResManager.loadResFormat("%1名称", "CentralRelRelationExportUtils_9", "epm-eb-formplugin", new Object[]{dimension.getName()}));

			// 不为科目维度的时候，需要构造属性对应的列
			if(!"Account".equals(dimNumber)){
				// 属性编码
				XSSFCell propNumCell = row.createCell(i++, CellType.STRING);
				// With the three cells that follow, this gives non-Account dimensions four extra
				// columns in the order property code, property name, view code, view name, which
				// createDataRows follows.
				propNumCell.setCellStyle(noMustInputCellStyle);
				propNumCell.setCellValue(ResManager.loadResFormat("%1属性编码", "CentralRelRelationExportUtils_14", "epm-eb-formplugin", new Object[]{dimension.getName()}));
				// 属性名称
				XSSFCell propNameCell = row.createCell(i++, CellType.STRING);
				propNameCell.setCellStyle(noMustInputCellStyle);
				propNameCell.setCellValue(ResManager.loadResFormat("%1属性名称", "CentralRelRelationExportUtils_15", "epm-eb-formplugin", new Object[]{dimension.getName()}));

				// 视图编码
				XSSFCell viewNumCell = row.createCell(i++, CellType.STRING);
				viewNumCell.setCellStyle(noMustInputCellStyle);
				viewNumCell.setCellValue(ResManager.loadResFormat("%1视图编码", "CentralRelRelationExportUtils_16", "epm-eb-formplugin", new Object[]{dimension.getName()}));
				// 视图名称
				XSSFCell viewNameCell = row.createCell(i++, CellType.STRING);
				viewNameCell.setCellStyle(noMustInputCellStyle);
				viewNameCell.setCellValue(ResManager.loadResFormat("%1视图名称", "CentralRelRelationExportUtils_17", "epm-eb-formplugin", new Object[]{dimension.getName()}));

			}
		}

		// After the loop i points at the status column, startCol + 2 + startIndex, the column that
		// setSheetStyle gave the drop-down.
		XSSFCell cell3 = row.createCell(i++, CellType.STRING);
		cell3.setCellStyle(noMustInputCellStyle);
		cell3.setCellValue(ResManager.loadKDString("状态", "CentralRelRelationExportUtils_10", "epm-eb-formplugin", new Object[0]));

		XSSFDrawing p = billSheet.createDrawingPatriarch();

		// Created at i without incrementing, so i stays on the enable-date column for the anchor
		// below and the later ++i moves to the disable-date column.
		XSSFCell cell4 = row.createCell(i, CellType.STRING);
		cell4.setCellStyle(noMustInputCellStyle);
		cell4.setCellValue(ResManager.loadKDString("启用日期", "CentralRelRelationExportUtils_11", "epm-eb-formplugin", new Object[0]));

		// In this anchor the column and row arguments are fixed at columns 3 to 5 and rows 3 to 6;
		// i only fills the two in-cell offset arguments, so the box position does not follow the
		// header cell.
		XSSFComment comment1 = p.createCellComment(new XSSFClientAnchor(2, 2, i, i, 3, 3, 5, 6));
		comment1.setString(new XSSFRichTextString(ResManager.loadKDString("日期格式：YY-MM-DD。", "CentralRelRelationExportUtils_13", "epm-eb-formplugin", new Object[0])));
		cell4.setCellComment(comment1);

		XSSFCell cell5 = row.createCell(++i, CellType.STRING);
		cell5.setCellStyle(noMustInputCellStyle);
		cell5.setCellValue(ResManager.loadKDString("禁用日期", "CentralRelRelationExportUtils_12", "epm-eb-formplugin", new Object[0]));
		// Uses the same fixed anchor cells as the first comment; only the offsets change with the
		// new i.
		XSSFComment comment2 = p.createCellComment(new XSSFClientAnchor(2, 2, i, i, 3, 3, 5, 6));
		comment2.setString(new XSSFRichTextString(ResManager.loadKDString("日期格式：YY-MM-DD。", "CentralRelRelationExportUtils_13", "epm-eb-formplugin", new Object[0])));
		cell5.setCellComment(comment2);
	}

	/**
	 * 描述: 检查表头格式，不一致时返回true
	 */
	public boolean checkTemplateFormat(IModelCacheHelper modelCache, Set<String> centralRangeDim, List<String> headerList) {

		// Expected headers are rebuilt from the current model, so a renamed dimension or a changed
		// dimension set makes an older template fail the check.
		List<String> colHeaderList = this.getColHeaderList(modelCache, centralRangeDim);

		// 表头列数不足时视为格式不正确
		if (headerList == null || headerList.size() < colHeaderList.size()) {
			return true;
		}

		// Only the first colHeaderList.size() entries are compared, by position; extra trailing
		// columns are ignored.
		for (int i = 0; i < colHeaderList.size(); i++) {

			if (!StringUtils.equals(colHeaderList.get(i), headerList.get(i))) {
				return true;
			}
		}

		return false;
	}

	private List<String> getColHeaderList(IModelCacheHelper modelCache, Set<String> centralRangeDim) {
		// The set is iterated directly here, so the texts match a template only if the set yields
		// its dimensions in the same order as when the template was built.
		List<String> colHeaderList = new ArrayList<>(16);
		colHeaderList.add(ResManager.loadKDString("*归口组织编码", "CentralRelRelationExportUtils_6", "epm-eb-formplugin", new Object[0]));
		colHeaderList.add(ResManager.loadKDString("归口组织名称", "CentralRelRelationExportUtils_7", "epm-eb-formplugin", new Object[0]));

		for (String dimNumber : centralRangeDim) {
			Dimension dimension = modelCache.getDimension(dimNumber);
			colHeaderList.add(ResManager.loadResFormat("%1编码", "CentralRelRelationExportUtils_8", "epm-eb-formplugin", new Object[]{dimension.getName()}));
			colHeaderList.add(ResManager.loadResFormat("%1名称", "CentralRelRelationExportUtils_9", "epm-eb-formplugin", new Object[]{dimension.getName()}));

			// 不为科目的时候需要添加属性、视图字段
			if(!"Account".equals(dimNumber)){
				colHeaderList.add(ResManager.loadResFormat("%1属性编码", "CentralRelRelationExportUtils_14", "epm-eb-formplugin", new Object[]{dimension.getName()}));
				colHeaderList.add(ResManager.loadResFormat("%1属性名称", "CentralRelRelationExportUtils_15", "epm-eb-formplugin", new Object[]{dimension.getName()}));
				colHeaderList.add(ResManager.loadResFormat("%1视图编码", "CentralRelRelationExportUtils_16", "epm-eb-formplugin", new Object[]{dimension.getName()}));
				colHeaderList.add(ResManager.loadResFormat("%1视图名称", "CentralRelRelationExportUtils_17", "epm-eb-formplugin", new Object[]{dimension.getName()}));
			}
		}

		// These three texts close the list in the same order createColHeaderRow writes them.
		colHeaderList.add(ResManager.loadKDString("状态", "CentralRelRelationExportUtils_10", "epm-eb-formplugin", new Object[0]));
		colHeaderList.add(ResManager.loadKDString("启用日期", "CentralRelRelationExportUtils_11", "epm-eb-formplugin", new Object[0]));
		colHeaderList.add(ResManager.loadKDString("禁用日期", "CentralRelRelationExportUtils_12", "epm-eb-formplugin", new Object[0]));
		return colHeaderList;
	}

	/**
	 * 描述: 创建行数据
	 *
	 * @param dateCellStyle 日期格式
	 * @param centralRangeDim 归口范围维度列表
	 * @param records         归口范围数据记录
	 */
	public void createDataRows(int startCol, CellStyle dateCellStyle, XSSFSheet billSheet, IModelCacheHelper modelCache, List<String> centralRangeDim, List<CentralRelationRecord> records, Long centralRangeDimView) {

		// The model's property cache turns each condition flagged as a property into its long
		// number and name.
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		// Built once from all records; looked up below by the view id of each dimension's first
		// condition.
		Map<Long, DynamicObject> centralDimViewMap = CentralRelationService.getInstance().getCentralDimViewMap(records);

		/* 成员编码、名称  属性编码、名称 */
		StringBuilder memNumbers = new StringBuilder();
		// The four builders are reused across rows and dimensions. They are cleared after each
		// write, and nothing is appended when a dimension has no conditions, so each dimension
		// starts with empty builders.
		StringBuilder memNames = new StringBuilder();
		StringBuilder propNumbers = new StringBuilder();
		StringBuilder propNames = new StringBuilder();

		// Data rows start at 3, below the title, tip and header rows.
		int rowIndex = 3, i;
		XSSFRow row;
		XSSFCell cell1;
		XSSFCell cell2;
		XSSFCell cell3;
		XSSFCell cell4;
		XSSFCell cell5;

		// A formatter local to this call turns the enable and disable dates into yyyy-MM-dd text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (CentralRelationRecord record : records) {
			i = startCol;
			row = billSheet.createRow(rowIndex++);

			// 先获取实体对应的编码、名称信息
			Member centralOrg = modelCache.getMember("Entity", centralRangeDimView, record.getEntityId());
			// The organisation member is read from the Entity dimension in the view passed as
			// centralRangeDimView. If it is not found, both cells are still created but stay
			// blank, keeping later columns in place.
			cell1 = row.createCell(i++, CellType.STRING);
			cell2 = row.createCell(i++, CellType.STRING);
			if (centralOrg != null){
				cell1.setCellValue(centralOrg.getNumber());
				cell2.setCellValue(centralOrg.getName());
			}

			// Keyed by dimension number; a null map or a dimension without conditions leaves that
			// dimension's cells blank.
			Map<String, List<MemberCondition>> centralDimMemberInfo = record.getCentralDimMemberInfo();

			// 各归口维度的成员、属性、视图列
			for (String dimNumber : centralRangeDim) {
				cell1 = row.createCell(i++, CellType.STRING);
				cell2 = row.createCell(i++, CellType.STRING);

				// 属性的编码、名称列
				XSSFCell propNumCell = null;
				XSSFCell propNameCell = null;
				// Property cells are created before the values are known to keep the order code,
				// name, property code, property name; view cells are added after the conditions
				// are processed.
				if(!"Account".equals(dimNumber)){
					propNumCell = row.createCell(i++, CellType.STRING);
					propNameCell = row.createCell(i++, CellType.STRING);
				}

				// Stays 0L when the dimension has no conditions.
				Long dimViewId = 0L;
				if(centralDimMemberInfo != null){
					List<MemberCondition> conditions = centralDimMemberInfo.get(dimNumber);

					if(CollectionUtils.isNotEmpty(conditions)){
						// 这里只取一个视图
						dimViewId = IDUtils.toLong(conditions.get(0).getViewId());

						// Conditions are split into properties and members, and a property missing
						// from the cache is skipped. Example: members A1 and B1 plus one cached
						// property P give member codes "A1;B1" and P's long number as the property
						// code.
						for (MemberCondition condition : conditions) {
							if(condition.isProp()){
								CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, IDUtils.toLong(condition.getId()));
								if(propertyValue != null){
									propNumbers.append(propertyValue.getLongNumber()).append(";");
									propNames.append(propertyValue.getName()).append(";");
								}
							}else{
								memNames.append(condition.getName()).append(";");
								memNumbers.append(condition.getNumber()).append(";");
							}
						}

						if(StringUtils.isNotEmpty(memNumbers.toString())){
							// Drops the trailing ';' left by the last append.
							memNumbers.deleteCharAt(memNumbers.length() - 1);
						}
						if(StringUtils.isNotEmpty(memNames.toString())){
							memNames.deleteCharAt(memNames.length() - 1);
						}
						if(StringUtils.isNotEmpty(propNumbers.toString())){
							propNumbers.deleteCharAt(propNumbers.length() - 1);
						}
						if(StringUtils.isNotEmpty(propNames.toString())){
							propNames.deleteCharAt(propNames.length() - 1);
						}

						cell1.setCellValue(memNumbers.toString());
						cell2.setCellValue(memNames.toString());
						// Only non-Account dimensions have property cells; for Account any
						// property text built above is discarded when the builders are cleared.
						if(propNumCell != null && propNameCell != null){
							propNumCell.setCellValue(propNumbers.toString());
							propNameCell.setCellValue(propNames.toString());
						}

						// Clearing here, inside the branch, keeps one dimension's values from
						// leaking into the next dimension or row.
						memNumbers.setLength(0);
						memNames.setLength(0);
						propNumbers.setLength(0);
						propNames.setLength(0);
					}
				}

				// 获取视图的编码、名称
				if(!"Account".equals(dimNumber)){
					XSSFCell viewNumCell = row.createCell(i++, CellType.STRING);
					XSSFCell viewNameCell = row.createCell(i++, CellType.STRING);

					// The view comes from the first condition only; if the map has no entry for
					// it, both view cells stay blank.
					DynamicObject dimViewObj = centralDimViewMap.get(dimViewId);
					if(dimViewObj != null ){
						viewNumCell.setCellValue(dimViewObj.getString("number"));
						viewNameCell.setCellValue(dimViewObj.getString("name"));
					}
				}
			}

			// isStatus true writes the enabled label and false the disabled one, matching the
			// drop-down options.
			cell3 = row.createCell(i++, CellType.STRING);
			cell3.setCellValue(record.isStatus() ? ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin", new Object[0]));

			cell4 = row.createCell(i++, CellType.STRING);
			cell4.setCellStyle(dateCellStyle);
			if (record.getEnableDate()!= null){
				cell4.setCellValue(sdf.format(record.getEnableDate()));
			}

			// A null date leaves the cell empty; i is not advanced since this is the last column.
			cell5 = row.createCell(i, CellType.STRING);
			cell5.setCellStyle(dateCellStyle);
			if (record.getDisableDate() != null){
				cell5.setCellValue(sdf.format(record.getDisableDate()));
			}
		}
	}

}
