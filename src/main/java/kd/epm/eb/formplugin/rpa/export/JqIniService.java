/*
 * Builds the text of a JQ INI file for one organisation and RPA scheme. Along the way it fills the
 * merge model and an optional download parameter with the same mappings and with cell values read
 * from the workbook. The public entry loads the organisation's entity reference, and the private
 * builder then queries sheet settings and per-sheet cell mappings. It writes the [Set], [File],
 * [Sheet] and [Nexus] sections in that order into one StringBuilder. The cell-mapping step parses
 * each sheet's JSON reference data, writes fixed-cell and floating-area entries, reads values
 * through getCellValue, and shifts fixed rows by the extra rows that earlier floating areas take
 * up.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.entity.RpaMergeIniFileModel;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.common.regularreport.enums.RpaIniFileEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqFloatAreaData;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqReportData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.Nullable;

/**
 * JQ INI文件生成服务
 */
public class JqIniService {
	private static final Log log = LogFactory.getLog(JqIniService.class);

	/**
	 * The holder class is initialised only on the first getInstance call, so the JVM creates the
	 * single instance lazily and exactly once.
	 */
	private static class InnerClass {
		private static final JqIniService instance = new JqIniService();
	}

	public static JqIniService getInstance() {
		return InnerClass.instance;
	}

	private JqIniService() {
	}

	/**
	 * Platform line separator, with \n as the fallback; it ends each INI line the builders write.
	 */
	private final String sp = System.getProperty("line.separator", "\n");

	/**
	 * 生成INI文件内容
	 */
	public String createINIFile(String orgCode, DynamicObject rpaScheme, long orgId, String fileName, String rootDirName,
			Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
								Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
								Map<Long, List<DynamicObject>> rpaFormulaMap,
								Map<Long, List<DynamicObject>> rpaFloatMap,
								Workbook workbook, RpaMergeIniFileModel mergeModel, List<String> jqIniNumberList, String periodNumber, JqDownloadParam jqDownloadParam) {
		// Loads the entity reference by organisation id and the scheme's integration id; its
		// number, reporttype and name feed the [File] line.
		DynamicObject entityRef = RpaEntityRefDao.getInstance().load(orgId,
				rpaScheme.getLong("rpaintegration.id"));
		// 生成INI文件内容
		return createINIFile(orgCode, rootDirName, fileName, rpaScheme, entityRef, floatRowRangeMap, reportExamineRemarkMap,
				rpaFormulaMap,rpaFloatMap, workbook, mergeModel, jqIniNumberList, periodNumber, jqDownloadParam);
	}

	/**
	 * 生成INI文件内容
	 */
	private String createINIFile(String orgCode, String rootDirName, String fileName, DynamicObject rpaScheme,
			DynamicObject orgDyn, Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
								 Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
								 Map<Long, List<DynamicObject>> rpaFormulaMap,
								 Map<Long, List<DynamicObject>> rpaFloatMap, Workbook workbook,
								 RpaMergeIniFileModel mergeModel, List<String> jqIniNumberList, String periodNumber,
								 JqDownloadParam jqDownloadParam) {
		// All four sections append into this one builder, so the call order below fixes the
		// section order in the output.
		StringBuilder sb = new StringBuilder();

		Set<Long> templateids = new HashSet<>(16);
		// Template entries are keyed by template id; a duplicate template id makes the toMap below
		// throw IllegalStateException.
		DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
		// 模板ID到填报配置项的映射
		Map<Long, DynamicObject> templateMap = templateList.stream()
				.collect(Collectors.toMap(dy -> dy.getLong("template.id"), dy -> dy));
		templateids.addAll(templateMap.keySet());

		// 获取附表取数设置
		DynamicObjectCollection sheetMappings = RpaIntegrationSheetDao.getInstance()
				.query(rpaScheme.getLong("rpaintegration.id"), templateids);
		List<Long> sheetMappingIds = new ArrayList<>(sheetMappings.size());
		sheetMappings.forEach(dyn -> sheetMappingIds.add(dyn.getLong("id")));

		// One cell-mapping load per sheet setting, in sheet order; buildCellMapping drops null
		// entries and indexes the rest by sheet id.
		List<RpaIntegrationCell> cellList = sheetMappingIds.stream().map(sheetId -> RpaIntegrationCellDao.getInstance()
				.load(rpaScheme.getLong("rpaintegration.id"), sheetId)).collect(Collectors.toList());

		// 固定头部
		buildExportPath(sb, rpaScheme, rootDirName);
		// File
		buildFilePath(sb, fileName, orgDyn, rpaScheme, rootDirName, mergeModel, jqIniNumberList, periodNumber);

		// Sheet
		buildSheetMapping(sb, sheetMappings, mergeModel);

		// Nexus
		buildCellMapping(orgCode, sb, sheetMappings, cellList, floatRowRangeMap, reportExamineRemarkMap,rpaFormulaMap, rpaFloatMap,
				workbook, mergeModel, jqDownloadParam);

		return sb.toString();
	}

	/**
	 * 添加INI文件的Set信息
	 */
	private void buildExportPath(StringBuilder sb, DynamicObject rpaScheme, String rootDirName) {
		sb.append("[Set]").append(sp);
		sb.append("Dir=");
		String exportPath = rpaScheme.getString("exportpath");
		sb.append(exportPath);
		// A backslash is added only when missing, e.g. exportpath D:\out and root R give
		// Dir=D:\out\R.
		if (!exportPath.endsWith("\\")) {
			sb.append("\\");
		}
		sb.append(rootDirName).append(sp);
	}

	/**
	 * 添加INI文件的File信息
	 */
	private void buildFilePath(StringBuilder sb, String fileName, DynamicObject orgDyn, DynamicObject rpaScheme,
			String rootDirName, RpaMergeIniFileModel mergeModel, List<String> jqIniNumberList, String periodNumber) {
		sb.append(sp).append("[File]").append(sp);
		StringBuilder fileNumberSb = new StringBuilder();
		// Concatenates the parts named in jqIniNumberList in list order with no separators, and
		// unknown codes add nothing; e.g. enterprise code then period gives the org number
		// followed by periodNumber.
		for (String s : jqIniNumberList) {
			if (RpaIniFileEnum.ENTERPRISECODE.getCode().equals(s)) {
				fileNumberSb.append(orgDyn.getString("number"));
			} else if (RpaIniFileEnum.REPORTTYPECODE.getCode().equals(s)) {
				fileNumberSb.append(orgDyn.getString("reporttype"));
			} else if (RpaIniFileEnum.PERIOD.getCode().equals(s)) {
				fileNumberSb.append(periodNumber);
			}
		}
		String fileNumber = fileNumberSb.toString();
		String exportPath = rpaScheme.getString("exportpath");
		StringBuilder newSb = new StringBuilder();
		// The line starts as <fileNumber>=<org name>&<export path> and is continued below with the
		// workbook location.
		newSb.append(fileNumber).append("=").append(orgDyn.getLocaleString("name").getLocaleValue()).append("&")
				.append(exportPath);
		if (!exportPath.endsWith("\\")) {
			newSb.append("\\");
		}
		// Any filetype other than the XLSX value falls back to .xls.
		String excelExtension = RpaConstants.FileType.XLSX.getValue().equals(rpaScheme.getString("filetype"))
				? ".xlsx"
				: ".xls";
		// sb.append copies newSb's current text, so the later appends to newSb for the merge model
		// leave this line unchanged; it places the workbook at rootDirName\fileName\fileName plus
		// the extension.
		sb.append(newSb).append(rootDirName).append("\\").append(fileName).append("\\").append(fileName)
				.append(excelExtension).append(sp);

		// Excel源数据
		mergeModel.getFileList().add(newSb.append(fileName).append("\\").append(fileName).append(excelExtension)
				.append(sp).toString());
	}

	/**
	 * 添加INI文件的Sheet信息
	 */
	private void buildSheetMapping(StringBuilder sb, DynamicObjectCollection sheetMappings,
			RpaMergeIniFileModel mergeModel) {
		sb.append(sp).append("[Sheet]").append(sp);
		// JQ Sheet编码=模板名称
		sheetMappings.forEach(dyn -> sb.append(dyn.getString("number")).append("=")
				.append(dyn.getString("template.name")).append(sp));
		// 源Excel数据
		sheetMappings.forEach(dyn -> {
			// Every sheet mapping is listed in [Sheet], but only those whose isfloat is the string
			// 0 reach the merge model's sheet map.
			if ("0".equals(dyn.getString("isfloat"))) {
				mergeModel.getSheetMap().put(dyn.getString("number"), dyn.getString("template.name"));
			}
		});
	}

	private void buildCellMapping(String orgCode, StringBuilder sb, DynamicObjectCollection sheetMappings,
			List<RpaIntegrationCell> cellList, Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
								  Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
								  Map<Long, List<DynamicObject>> rpaFormulaMap,
								  Map<Long, List<DynamicObject>> rpaFloatMap,
								  Workbook workbook, RpaMergeIniFileModel mergeModel, JqDownloadParam jqDownloadParam) {
		sb.append(sp).append("[Nexus]").append(sp);
		// Keyed by sheet id; if two loaded mappings shared a sheet id, the later one would replace
		// the earlier.
		HashMap<Long, RpaIntegrationCell> cellMappingMap = new HashMap<>(cellList.size());
		cellList.forEach(cellData -> {
			if (cellData != null) {
				cellMappingMap.put(cellData.getSheetId(), cellData);
			}
		});
		// 获取填报配置项信息, 同时填充附表的取数单元格配置信息
		for (DynamicObject sheetMapping : sheetMappings) {
			StringBuilder newSb = new StringBuilder();
			String jqTableNumber = sheetMapping.getString("number");

			// Every sheet mapping writes one line, its number and an equals sign followed by its
			// entries, even when it has no cell mapping or data.
			sb.append(jqTableNumber).append("=");

			//创建JQ数据单元格单据体
			JqReportData jqReportData = new JqReportData();
			jqReportData.setReportCode(jqTableNumber); // JQ模板编码，去掉空格后的附注
			// Cuts the report code at the first space, e.g. "B01 note" becomes "B01"; a space at
			// position 0 is kept, because indexOf must be positive.
			if(jqReportData.getReportCode() != null && jqReportData.getReportCode().indexOf(" ") > 0){
				jqReportData.setReportCode(jqReportData.getReportCode().substring(0, jqReportData.getReportCode().indexOf(" ")));
			}
			// Report data is collected only when a download parameter is passed; the list is
			// created on first use and gets one entry per sheet mapping.
			if(jqDownloadParam != null){
				if(jqDownloadParam.getReportDatas() == null){
					jqDownloadParam.setReportDatas(new ArrayList<>(16));
				}
				jqDownloadParam.getReportDatas().add(jqReportData);
			}
			// 设置dbf文件名称
			jqReportData.setDbfFileName(jqTableNumber);
			String jqdbffile = sheetMapping.getString("jqdbffile");
			// jqdbffile holds ;-separated DBF names: slot 0 names the fixed part of the sheet and
			// slot floatIndex+1 names each floating area; a missing slot keeps the table number as
			// the name.
			String[] jqdbffileArr = StringUtils.isEmpty(jqdbffile)? null: jqdbffile.split(";");
			setDbfFileName(jqReportData, jqdbffileArr, 0);

			Long sheetMappingId = sheetMapping.getLong("id");
			Long templateId = sheetMapping.getLong("template.id");
			// Sheets without a loaded cell mapping get an empty entry after the equals sign.
			if (cellMappingMap.containsKey(sheetMappingId)) {
				// 取数单元格信息
				JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getRefData());
				// refData is JSON holding a data array of area mappings and a floatIndexMap keyed
				// by area key.
				JSONArray dataArr = jsonMap.getJSONArray("data");
				if (dataArr == null) {
					// A mapping without a data array ends this sheet with an empty entry.
					sb.append(newSb);
					mergeModel.getNexusMap().put(jqTableNumber, newSb.toString());
					sb.append(sp);
					continue;
				}
				// 附表数据区域信息
				JSONObject floatIndexObj = jsonMap.getJSONObject("floatIndexMap");
				// 数据区域在实际Excel中多出来的行
				Map<Integer, Integer> floatIncRowMap = new LinkedHashMap<>(dataArr.size());

				// The sheet is found by template name; when it is null the INI entries are still
				// written, but no cell values are read.
				Sheet sheet = workbook.getSheet(sheetMapping.getString("template.name"));
				// Examine remarks are keyed by zero-based row#column strings of the template's
				// cells.
				Map<String, List<DBFModel>> examineRemarkMap = reportExamineRemarkMap.getOrDefault(templateId, Collections.emptyMap());

				// 回算公式 Map
				Map<String, DynamicObject> formulaMap = Collections.emptyMap();
				List<DynamicObject> formulaDyObjList = rpaFormulaMap.get(templateId);
				if(CollectionUtils.isNotEmpty(formulaDyObjList)){
					// When examine numbers repeat, the first formula is kept.
					formulaMap = formulaDyObjList.stream().collect(
							Collectors.toMap(k -> k.getString("examine.number"), v -> v,(oldValue, newValue) -> oldValue));
				}

				// 浮动行数据配置
				List<DynamicObject> floatDyObjList = rpaFloatMap.get(templateId);
				if(floatDyObjList == null){
					floatDyObjList = Collections.emptyList();
				}
				// 填报数据项的数据
				for (Object data : dataArr) {
					CellAreaMapping cellAreaMapping = ((JSONObject) data).toJavaObject(CellAreaMapping.class);
					String mappingAreaKey = cellAreaMapping.getArea();// 取数映射的填报配置项的区域
					// Area keys have the form prefix_index, and the part after the first
					// underscore orders the areas, e.g. g_2 gives 2; a key without an underscore
					// throws.
					int dataAreaIndex = Integer.parseInt(mappingAreaKey.split("_")[1]);
					// g_ 开头的区域为非浮动数据
					if (mappingAreaKey.startsWith("g_")) {
						// Fixed area: each mapping yields one {jqRow}{jqCol}={excelRow}{excelCol};
						// entry and one cell value.
						for (Object obj : cellAreaMapping.getMappings()) {
							CellMapping cellMapping;
							if (obj instanceof JSONObject) {
								cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
							} else {
								cellMapping = (CellMapping) obj;
							}
							// ini jq格式
							String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
							// ini行列索引
							String jqIndex = "{" + jqRowCol[0] + "}{" + jqRowCol[1] + "}";
							// A value of "[3,5]" loses its brackets and splits into row 3 and
							// column 5, giving {3}{5}.
							newSb.append(jqIndex).append("=");
							// 填报配置项的数据区域 格式 数字#数字
							String[] excelRowCol = cellMapping.getEbCell().split("#");
							// ebCell is a zero-based row#column, so row 4 becomes Excel row 5
							// before the shift for earlier floating areas; with no earlier area,
							// ebCell 4#2 writes {5}{int2pos(2)}.
							int excelRow = Integer.parseInt(excelRowCol[0]) + 1;
							// 加上前面浮动区域增加的行数后的实际行号
							int realRow = calcFixAreaRealRow(excelRow, floatIncRowMap, dataAreaIndex);
							String excelIndex = "{" + realRow + "}{"
									+ ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1])) + "}";
							newSb.append(excelIndex).append(";");

							//--- 1.赋值jqReportData
							String jqCellKey = null;
							if(org.apache.commons.lang.StringUtils.isNumeric(jqRowCol[0])
									&& Integer.parseInt(jqRowCol[0]) < 0){
								jqCellKey = jqRowCol[1];
							} else if(org.apache.commons.lang.StringUtils.isNumeric(jqRowCol[1])){
								// A numeric JQ column n becomes the letters of n-1 plus the row,
								// padded to two digits when it is one character, e.g. [3,2] gives
								// int2pos(1)+"03"; otherwise the column text is the key.
								jqCellKey = ExcelUtils.int2pos(Integer.parseInt(jqRowCol[1]) - 1) + (jqRowCol[0].length() == 1 ? "0"+jqRowCol[0] : jqRowCol[0]);
							} else {
								jqCellKey = jqRowCol[1];
							}
							if(jqReportData != null){
								if(jqReportData.getCellValues() == null){
									jqReportData.setCellValues(new HashMap<>(16));
								}
								// The key is stored with null first, so each mapped cell appears
								// in cellValues even when its row or cell is absent.
								jqReportData.getCellValues().put(jqCellKey, null);
								// POI rows are zero-based, hence realRow - 1.
								if(sheet != null && sheet.getRow(realRow - 1) != null){
									Row row = sheet.getRow(realRow - 1);
									Cell cell = row == null ? null : row.getCell(Integer.parseInt(excelRowCol[1]));
									if(cell != null){
										Object value = getCellValue(cell);
										jqReportData.getCellValues().put(jqCellKey, value);
									}
								}
							}
							//---

							//设置公式
							String examineRemarkCell = (realRow - 1) + "#" + Integer.parseInt(excelRowCol[1]);
							List<DBFModel> dbfModels = examineRemarkMap.get(examineRemarkCell);
							if (CollectionUtils.isNotEmpty(dbfModels)) {
								// Non-numeric JQ row or column parts fall back to 0.
								int jqRow = 0;
								try {
									jqRow = Integer.parseInt(jqRowCol[0]);
								} catch (Exception ignore) {
								}
								int jqCol = 0;
								try {
									jqCol = Integer.parseInt(jqRowCol[1]);
								} catch (Exception ignore) {
								}
								// A negative row paired with an A1-style column text takes its row
								// and column from that reference instead, row as point.y + 1 and
								// column as point.x.
								if(jqRow < 0 && jqRowCol[1] != null && jqRowCol[1].matches("^[A-Z]+[0-9]\\d*$")){
									Point point = ExcelUtils.pos2Point(jqRowCol[1]);
									jqRow = point.y + 1;
									jqCol = point.x;
								}
								JqServiceHelper.processExamineRemark(dbfModels, formulaMap, jqTableNumber,
										jqRow, jqCol, null, null);
								JqDBFModelHelper.fillDBFModel(jqReportData, dbfModels);
							}
						}
						continue;
					}
					//--- 其它为浮动行数据区域
					JqFloatAreaData jqFloatAreaData = new JqFloatAreaData();
					// Floating area: the float list on jqReportData is created here, and the area
					// inherits the report's DBF name until a DBF slot overrides it.
					if(jqReportData != null){
						if(jqReportData.getFloatAreaDatas() == null){
							jqReportData.setFloatAreaDatas(new ArrayList<>(16));
						}
						jqFloatAreaData.setDbfFileName(jqReportData.getDbfFileName());
					}

					// Stays empty when the area has no mappings; in that case nothing is written
					// for the area.
					String jqRowIndex = ""; // ini行索引
					List<String> jqColList = new ArrayList<>(20);
					List<String> excelColList = new ArrayList<>(20);
					for (Object obj : cellAreaMapping.getMappings()) {
						CellMapping cellMapping;
						if (obj instanceof JSONObject) {
							cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
						} else {
							cellMapping = (CellMapping) obj;
						}

						// ini jq格式
						String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
						// 浮动区按列收集, 行索引取映射中的行
						jqRowIndex = jqRowCol[0];
						// JQ columns and Excel column letters are collected in mapping order,
						// while the JQ row is taken from the last mapping.
						jqColList.add(jqRowCol[1]);

						// 填报配置项的数据区域
						String[] excelRowCol = cellMapping.getEbCell().split("#");
						excelColList.add(ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1])));
					}
					if (org.apache.commons.lang.StringUtils.isNotBlank(jqRowIndex)) {
						// floatIndexObj needs an entry for this area key; its index selects the
						// row range, the floating config and the DBF slot.
						JSONObject jsonObject = floatIndexObj.getJSONObject(mappingAreaKey);
						Integer floatIndex = jsonObject.getInteger("index");
						if (floatIndex != null) {
							// 设置dbf文件名称
							setDbfFileName(jqFloatAreaData, jqdbffileArr, floatIndex + 1);
							// 第一个为行范围, 第二个为列范围
							Map<Integer, Pair<String, String>> floatRowRangeList = floatRowRangeMap.get(templateId);
							// Without a row range for this template and index, the area writes
							// nothing and adds no row shift.
							if (floatRowRangeList != null) {
								Pair<String, String> floatAreaRange = floatRowRangeList.get(floatIndex);
								if (floatAreaRange != null) {
									String floatRowRange = floatAreaRange.getLeft();// 浮动数据行的范围
									String floatColRange = floatAreaRange.getRight();// 浮动数据列的范围（成员列）
									String[] rowSplit = floatRowRange.split("~");
									// Ranges are one-based and inclusive, e.g. 6~8 becomes
									// zero-based rows 5 to 7; the member column range is converted
									// the same way.
									int floatRowStart = Integer.parseInt(rowSplit[0]) - 1;
									int floatRowEnd = Integer.parseInt(rowSplit[1]) - 1;
									String[] colSplit = floatColRange.split("~");
									// 根据范围计算出成员列在excel中的位置
									int floatMemColStart = Integer.parseInt(colSplit[0]) - 1;
									int floatMemColEnd = Integer.parseInt(colSplit[1]) - 1;
									// 行列索引
									newSb.append("{");
									newSb.append(jqRowIndex);
									newSb.append("}{");
									newSb.append(String.join(",", jqColList));
									newSb.append("}={");
									newSb.append(floatRowRange);
									newSb.append("}{");
									newSb.append(String.join(",", excelColList));
									newSb.append("};");
									// 遍历单元数据
									for (int rowIndex = floatRowStart;rowIndex <= floatRowEnd; rowIndex++) {
										if(jqFloatAreaData.getCellValues() == null){
											jqFloatAreaData.setCellValues(new ArrayList<>(10));
										}
										Map<String, Object> cellValue = new HashMap<>(10);
										List<String> floatMemValues = new ArrayList<>(10);
										for (int colIndex = 0; colIndex < jqColList.size(); colIndex++) {
											// Columns beyond the shorter of the two column lists
											// are skipped.
											if (colIndex < excelColList.size()) {
												String colPos = excelColList.get(colIndex);
												String ebCell = rowIndex + "#" + colPos;
												String jqColPos = jqColList.get(colIndex);
												String jqCellKey = jqColPos;
												if(StringUtils.isNumeric(jqColPos)){
													// A numeric JQ column becomes a letter key with the
													// JQ row appended, e.g. column 3 and row 1 give
													// int2pos(2)+"1".
													jqCellKey = ExcelUtils.int2pos(Integer.parseInt(jqColPos) - 1) + jqRowIndex;
												}
												// 列字母加行号组成单元格位置
												String cellPos = colPos + rowIndex;
												// Only the column of this point is used; its x is
												// compared with the zero-based member column range.
												Point cellPoint = ExcelUtils.pos2Point(cellPos);
												// 计算范围
												if (cellPoint.x >= floatMemColStart && cellPoint.x <= floatMemColEnd) {
													// 成员列的范围, 添加成员编码
													if (sheet != null) {
														// Member columns hold text codes and are gathered in
														// column order, so data columns read later in the
														// same row pass them on to the examine-remark
														// processing; columns left of the member range are
														// ignored.
														Row row = sheet.getRow(rowIndex);
														Cell cell = row == null ? null : row.getCell(cellPoint.x);
														if (cell != null) {
															floatMemValues.add(cell.getStringCellValue());
															cellValue.put(jqCellKey, StringUtils.isEmpty(cell.getStringCellValue())? null: cell.getStringCellValue());
														}
													}
												} else if (cellPoint.x > floatMemColEnd) {
													if (sheet != null) {
														Row row = sheet.getRow(rowIndex);
														Cell cell = row == null ? null : row.getCell(cellPoint.x);
														if (cell != null) {
															// Columns right of the member range are data cells,
															// read through getCellValue.
															cellValue.put(jqCellKey, getCellValue(cell));
														}
													}
													String examineRemarkCell = rowIndex + "#" + cellPoint.x;
													List<DBFModel> dbfModels = examineRemarkMap.get(examineRemarkCell);
													// The floating config is picked by area index, and
													// only when the list is long enough to hold it.
													if (CollectionUtils.isNotEmpty(dbfModels) && floatIndex < floatDyObjList.size()) {
														DynamicObject floatDyObj = floatDyObjList.get(floatIndex);
														int jqCol = 0;
														try {
															jqCol = Integer.parseInt(jqColPos);
														} catch (Exception ignore) {
															// A JQ column such as X_5 falls back to the number
															// after the first underscore, here 5; any other text
															// leaves 0.
															if(jqColPos.indexOf("_") > 0){
																try {
																	jqCol = Integer.parseInt(jqColPos.split("_")[1]);
																} catch (Exception ignored) {
																}
															}
														}
														JqServiceHelper.processExamineRemark(dbfModels, formulaMap, jqTableNumber,
																rowIndex, jqCol, floatDyObj, floatMemValues);
														JqDBFModelHelper.fillDBFModel(jqFloatAreaData, dbfModels);
													}
												}
											}
										}
										if(cellValue.values().stream().anyMatch(v -> v != null)){
											jqFloatAreaData.getCellValues().add(cellValue);
										}
									}
									// 计算实际Excel中浮动区域总共多出来的行数
									calcFloatAreaIncRow(floatIncRowMap, dataAreaIndex, jsonObject, floatRowRange);
								}
							}
						}
					}
					// Areas that kept no rows are not added to the report data.
					if(jqFloatAreaData.getCellValues() != null && !jqFloatAreaData.getCellValues().isEmpty()) {
						jqReportData.getFloatAreaDatas().add(jqFloatAreaData);
					}
				}
			}
			// The sheet's entries are written once all its areas are processed, and the same text
			// is stored per table number in the merge model.
			sb.append(newSb);
			mergeModel.getNexusMap().put(jqTableNumber, newSb.toString());
			sb.append(sp);
		}
	}

	/**
	 * Keeps the current name when the target is null or the slot is missing or empty.
	 */
	public static void setDbfFileName(JqReportData jqReportData, String[] jqdbffileArr, int index) {
		if(jqReportData == null){
			return;
		}
		String dbfFileName = getDbfFileName(jqdbffileArr, index);
		if(StringUtils.isNotEmpty(dbfFileName)){
			jqReportData.setDbfFileName(dbfFileName);
		}
	}

	private static String getDbfFileName(String[] jqdbffileArr, int index) {
		if (jqdbffileArr == null || jqdbffileArr.length == 0) {
			return null;
		}
		// An index past the end gives null, e.g. two names and floatIndex 1 ask for slot 2.
		if (index >= jqdbffileArr.length) {
			return null;
		}
		return jqdbffileArr[index];
	}

	/**
	 * Same rule as the report overload, applied to a floating area.
	 */
	public static void setDbfFileName(JqFloatAreaData jqFloatAreaData, String[] jqdbffileArr, int index) {
		if(jqFloatAreaData == null){
			return;
		}
		String dbfFileName = getDbfFileName(jqdbffileArr, index);
		if(StringUtils.isNotEmpty(dbfFileName)){
			jqFloatAreaData.setDbfFileName(dbfFileName);
		}
	}

	@Nullable
	public static Object getCellValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		Object value = null;
		CellType cellType = cell.getCellType();
		// Formula cells are read by the type of their cached result, so the last calculated value
		// is returned rather than the formula.
		if(cellType == CellType.FORMULA){
			cellType = cell.getCachedFormulaResultType();
		}
		try {
			switch (cellType) {
				case NUMERIC:
					value = cell.getNumericCellValue();
					break;
				case STRING:
					value = cell.getStringCellValue();
					// Empty strings and a single full-width space count as no value.
					if(StringUtils.isEmpty((String) value) || "\u3000".equals(value)){
						value = null;
					}
					break;
				case BOOLEAN:
					value = cell.getBooleanCellValue();
					break;
				case BLANK:
					value = null;
					break;
				case ERROR:
					// Errors come back as POI's byte error code.
					value = cell.getErrorCellValue();
					break;
				case FORMULA:
					value = "=" + cell.getCellFormula();
					break;
				default:
					break;
			}
		} catch (Throwable e) {
			// Any failure while reading is logged at debug level and null is returned.
			log.debug("getCellValue", e);
		}
		return value;
	}
	/**
	 * 计算固定区域在实际Excel中的行号
	 */
	private int calcFixAreaRealRow(int excelRow, Map<Integer, Integer> floatIncRowMap, int dataAreaIndex) {
		// Adds value - 1 for each recorded floating area with a smaller index. The map is filled
		// as areas are processed, so only floating areas earlier in the data array count; e.g. one
		// earlier area with increment 2 moves row 10 to 11.
		int realRow = excelRow;
		for (Map.Entry<Integer, Integer> entry : floatIncRowMap.entrySet()) {
			Integer floatDataAreaIndex = entry.getKey();
			if (dataAreaIndex > floatDataAreaIndex) {
				// 只计算比当前数据区域小的附表行
				realRow += entry.getValue() - 1;
			}
		}
		return realRow;
	}

	/**
	 * 计算附表区域在实际Excel中多出来的行数
	 */
	private void calcFloatAreaIncRow(Map<Integer, Integer> floatIncRowMap, int dataAreaIndex, JSONObject floatInfo,
			String floatRowRange) {
		// 根据范围确定数据实际行数 {1}{F/W}={6~8}{D}
		String[] split = floatRowRange.split("~");
		// From range 6~8 there are 3 data rows; a template area whose start and end points are one
		// row apart spans 2 rows, giving an increment of 2 and so a shift of 1 in
		// calcFixAreaRealRow.
		int floatDataRows = Integer.parseInt(split[1]) - Integer.parseInt(split[0]) + 1;
		String floatArea = floatInfo.getString("area");
		String[] floatAreaArr = floatArea.split(":");
		Point startPoint = ExcelUtils.pos2Point(floatAreaArr[0]);
		Point endPoint = ExcelUtils.pos2Point(floatAreaArr[1]);
		// 模板中占用行数
		int floatTemplateRows = endPoint.y - startPoint.y + 1;
		int floatIncRows = 0;
		// Equal counts give an increment of 1, meaning no shift, while fewer data rows than
		// template rows give 0, which shifts later fixed rows by -1.
		if (floatDataRows >= floatTemplateRows) {
			floatIncRows = floatDataRows - floatTemplateRows + 1;
		}
		floatIncRowMap.put(dataAreaIndex, floatIncRows);
	}

	/**
	 * Builds the same concatenated code as the [File] key: the parts in rule order with no
	 * separators, skipping unknown rules.
	 */
	public static String getJqOrgCode(List<String> ruleNumbers, String orgNumber,
									  String reportType, String periodNumber) {
		StringBuilder sb = new StringBuilder();
		for(String rule : ruleNumbers){
			if (RpaIniFileEnum.ENTERPRISECODE.getCode().equals(rule)) {
				sb.append(orgNumber);
			} else if (RpaIniFileEnum.REPORTTYPECODE.getCode().equals(rule)) {
				sb.append(reportType);
			} else if (RpaIniFileEnum.PERIOD.getCode().equals(rule)) {
				sb.append(periodNumber);
			}
		}
		return sb.toString();
	}

}
