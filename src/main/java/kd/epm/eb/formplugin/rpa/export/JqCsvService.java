/*
 * Turns template report data into CSV text for jq tables, and gathers per-report cell values and
 * DBFModel lists into JqReportData for later dbf output. createCsvFile first clears every
 * JQTable's data. buildCellMapping then reads each sheet's cell-mapping JSON and fills the tables'
 * fixed map, float row list and DBFModel list. Each sheet mapping is then written line by line
 * through newLine, getData, addData and endLine into builders that getFile shares by table code.
 * Float areas can grow the sheet, so calcFloatAreaIncRow records row increments per area and
 * calcFixAreaRealRow shifts later fixed areas by them, which makes the order of the data array
 * matter. The service keeps no per-call state; everything flows through the passed maps and
 * JQTable objects.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqFloatAreaData;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqReportData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * jq csv 文件处理
 */
public class JqCsvService {
	private static final Log log = LogFactory.getLog(JqCsvService.class);

	/**
	 * Holder class: the JVM creates INSTANCE once, when getInstance first touches this class.
	 */
	private static class InnerClass {
		private static final JqCsvService INSTANCE = new JqCsvService();
	}

	public static JqCsvService getInstance() {
		return JqCsvService.InnerClass.INSTANCE;
	}

	private JqCsvService() {
	}

	/**
	 * 行分隔的换行符
	 * 取系统的 line.separator，缺省为\n
	 */
	private final String lineSeparator = System.getProperty("line.separator", "\n");

	/**
	 * 填报表，构建数据到csv file
	 *
	 * @param orgCode               组织的编码，unit的orgnumber
	 * @param entityRef             生成行首字段用的对象，取number和reporttype
	 * @param sheetMappings         jq的sheet映射定义
	 * @param cellMappingList       excel单元格映射jq表格的行明细数据
	 * @param jqReportMap           jq的表集合
	 * @param csvFileMap            ebcode-csv StringBuilder
	 * @param reportDataMap         模板的数据
	 * @param postfix               文件名后缀
	 * @param floatRowRangeMap      浮动区区域及行列范围{areaTag ,left: rows，right：columns}
	 * @param reportExamineRemarkMap 披露信息
	 * @param rpaFormulaMap         rpa公式
	 * @param rpaFloatMap           rpa浮动区
	 * @param jqDownloadParam       用于存储不属于ini,dbf,unit.dbf的其他附件，如rpa的批注
	 */
	public void createCsvFile(String orgCode,DynamicObject entityRef,
							  DynamicObjectCollection sheetMappings,
							  List<RpaIntegrationCell> cellMappingList,
							  Map<String, JQReport> jqReportMap,
							  Map<String, Pair<String, StringBuilder>> csvFileMap,
							  Map<Long, Map<String, Object>> reportDataMap,
							  String postfix,
							  Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
							  Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
							  Map<Long,List<DynamicObject>> rpaFormulaMap,
							  Map<Long, List<DynamicObject>> rpaFloatMap,
							  JqDownloadParam jqDownloadParam
	) {
		//生成前，jqreport内的table之前有可能被赋值，要设空
		jqReportMap.values().forEach(jqReport -> jqReport.getTables().values().forEach(jqTable -> {
			// Tables that buildCellMapping never reaches keep these empty values, so they write no
			// stale data. The DBFModel list must be a mutable ArrayList because buildCellMapping
			// may addAll into a float table's existing list.
			jqTable.setFixDataMap(Collections.emptyMap());
			jqTable.setFloatDataList(Collections.emptyList());
			jqTable.setDbfModelList(new ArrayList<>());
		}));
		// 映射处理，得到jqTable的fixDataMap{fieldFlag=>value}和floatDataList:List<Map<fieldFlag,value>>
		buildCellMapping(jqReportMap, sheetMappings, cellMappingList, floatRowRangeMap
				, reportDataMap, reportExamineRemarkMap, rpaFormulaMap, rpaFloatMap,jqDownloadParam);

		//sheetMappings是每个jq表格的映射配置数据
		sheetMappings.forEach(dyn -> {
			// jqNumber is lowercased below to look up the report and, for unitcat, its table, so
			// it must be non-null here.
			String jqNumber = dyn.getString("number");
			String enumField = dyn.getString("enumfield");
			
			//jq表格配置的dbf文件，多个以;分隔
			String jqdbfile = dyn.getString("jqdbffile");
			// A null array stands for no configured dbf files; index 0 goes to the report and the
			// table counter's value goes to each float table.
			String[] jqdbfFiles = StringUtils.isEmpty(jqdbfile) ? null : jqdbfile.split(";");
			//枚举处理
			Set<String> enumFieldSet;
			if (org.apache.commons.lang.StringUtils.isNotBlank(enumField)) {
				// Values of these fields are cut at the first "|" in getData.
				enumFieldSet = Arrays.stream(enumField.split(",")).collect(Collectors.toSet());
			} else {
				enumFieldSet = Collections.emptySet();
			}

			JQReport jqReport = jqReportMap.get(jqNumber.toLowerCase());
			if (jqReport == null){
				return;
			}
			// 记录映射到dbf的数据结构，给后续的生成dbf用
			JqReportData jqReportData = new JqReportData();
			// The dbf name starts as the sheet number, and the first configured dbf entry is
			// offered to JqIniService.setDbfFileName.
			jqReportData.setDbfFileName(jqNumber);
			JqIniService.setDbfFileName(jqReportData,jqdbfFiles,0);
			jqReportData.setReportCode(jqReport.getCode());
			//报表编码取编号中空格前的部分
			if (jqNumber != null){
				jqReportData.setReportCode(jqNumber);
				// The report code keeps only the part before the first space, e.g. "A01 balance"
				// gives "A01"; a leading space (index 0) leaves the code whole.
				if (jqReportData.getReportCode() != null && jqReportData.getReportCode().indexOf(" ") > 0){
					jqReportData.setReportCode(jqReportData.getReportCode().substring(0,jqReportData.getReportCode().indexOf(" ")));
				}
			}
			if (jqDownloadParam != null){
				if (jqDownloadParam.getReportDatas() == null){
					jqDownloadParam.setReportDatas(new ArrayList<>());
				}
				// The object is added before it is filled, so the cell values and float areas
				// added below are still seen through jqDownloadParam.
				jqDownloadParam.getReportDatas().add(jqReportData);
			}
			// A unitcat report writes one line from the table keyed by the sheet number, with the
			// row-head uuid repeated in the second column.
			if ("unitcat".equals(jqReport.getName())) {
				JQTable jqTable = jqReport.getTables().get(jqNumber.toLowerCase());
				//获取csv文件的内容
				String tableCode = jqTable.getCode();
				StringBuilder csvSb = getFile(tableCode, postfix, csvFileMap);
				//jq unitcat表格csv生成
				StringBuilder sb = newLine(entityRef, true);
				jqTable.getFields().forEach(field -> {
					addData(sb, getData(field, jqTable.getFixDataMap(), enumFieldSet, jqReportData));
				});
				csvSb.append(endLine(sb));
			} else {
				// Counts every table visited, fixed ones included, since addOne runs after each.
				// With tables [fixed, float1, float2], float1 gets dbf index 1 and float2 index 2.
				Counter floatindex = new Counter();
				jqReport.getTables().values().forEach(table -> {
					String tableCode1 = table.getCode();
					//获取csv对应的内容
					StringBuilder csvSb1 = getFile(tableCode1, postfix, csvFileMap);

					if (!table.isFloat()) {
						StringBuilder sb = newLine(entityRef, false);
						table.getFields().forEach(field -> addData(sb, getData(field,  table.getFixDataMap(), enumFieldSet, jqReportData)));
						csvSb1.append(endLine(sb));
					} else {
						JqFloatAreaData jqFloatAreaData = new JqFloatAreaData();
						jqFloatAreaData.setCellValues(new ArrayList<>(1));
						// 按顺序取
						jqFloatAreaData.setDbfFileName(jqReportData.getDbfFileName());
						JqIniService.setDbfFileName(jqFloatAreaData,jqdbfFiles,floatindex.getSize());

						table.getFloatDataList().forEach(floatData -> {
							// csv
							Map<String, Object> floatDataMap = new HashMap<>(16);
							StringBuilder sb = newLine(entityRef, false);
							// Each float row gets its own value map. The CSV line is always
							// written, but the row joins the area data only if at least one field
							// value is non-null.
							table.getFields().forEach(field -> addData(sb, getData(field, floatData, enumFieldSet,floatDataMap)));
							csvSb1.append(endLine(sb));
							if (floatDataMap.values().stream().anyMatch(f -> f != null)){
								jqFloatAreaData.getCellValues().add(floatDataMap);
							}
						});
						// An area with no kept rows is not attached to the report data.
						if (!jqFloatAreaData.getCellValues().isEmpty()) {
							if (jqReportData.getFloatAreaDatas() == null){
								jqReportData.setFloatAreaDatas(new ArrayList<>(16));
							}
							jqReportData.getFloatAreaDatas().add(jqFloatAreaData);
						}
						JqDBFModelHelper.fillDBFModel(jqFloatAreaData,table.getDbfModelList());
					}
					floatindex.addOne();
					List<DBFModel> dbfModelList = table.getDbfModelList();
					if (CollectionUtils.isNotEmpty(dbfModelList)) {
						// The org code is set on every model of this table before the models are
						// passed to the report data.
						dbfModelList.forEach(m -> m.setOrgNumber(orgCode));
					}
					JqDBFModelHelper.fillDBFModel(jqReportData,dbfModelList);
				});
			}

		});
	}

	/**
	 * 根据枚举结果返回值
	 * @param field 字段
	 * @param dataMap 值map
	 * @param enumFieldSet 枚举字段set
	 * @param jqReportData jqReportData
	 * @return Object
	 */
	private Object getData(String field,Map<String,Object> dataMap,Set<String> enumFieldSet,JqReportData jqReportData){
		// One cell-value map per report, created on first use; fixed tables sharing a field name
		// overwrite each other's value.
		if (jqReportData.getCellValues() == null){
			jqReportData.setCellValues(new HashMap<>(16));
		}
		return getData(field,dataMap,enumFieldSet, jqReportData.getCellValues());
	}
	/**
	 * 根据枚举结果返回值
	 * @param field 字段
	 * @param dataMap 值map
	 * @param enumFieldSet 枚举字段set
	 * @param cellvalues 写入map
	 * @return Object
	 */
	private Object getData(String field,Map<String,Object> dataMap,Set<String> enumFieldSet,Map<String,Object> cellvalues){
		// Missing fields are recorded as null and written as an empty quoted value.
		Object data = dataMap.get(field);
		if (data == null){
			addCellValue(cellvalues,field,data);
			return null;
		}
		if (!enumFieldSet.contains(field)){
			addCellValue(cellvalues,field,data);
			return data;
		}
		// For enum fields only the code before "|" is kept, e.g. "01 |Cash" gives "01". With no
		// "|", or "|" at index 0, the whole string is returned while the original object is
		// recorded.
		String s = data.toString();
		int i = s.indexOf("|");
		if (i>0){
			s = s.substring(0,i).trim();
			addCellValue(cellvalues,field, s);
			return s;
		}
		addCellValue(cellvalues,field,data);
		return s;
	}

	/**
	 * 记录字段值
	 * @param cellvalues
	 * @param field
	 * @param value
	 */
	private void addCellValue(Map<String,Object> cellvalues, String field,Object value){
		// A null target map records nothing; the value is still returned by the caller.
		if (cellvalues == null){
			return;
		}
		cellvalues.put(field, value);
	}

	/**
	 * 开始写一行，先写入行首的两个字段
	 *
	 * @param unitcat
	 * @return
	 */
	private StringBuilder newLine(DynamicObject unitcat, boolean isUnitcat) {
		// The row key joins number and reporttype, e.g. "U01" and "Y" give "U01Y". Non-unitcat
		// rows write "1" as the second column.
		String uuid = unitcat.getString("number") + unitcat.getString("reporttype");
		StringBuilder sb = new StringBuilder();
		this.addData(sb, uuid);
		this.addData(sb, isUnitcat ? uuid : "1");
		return sb;
	}

	/**
	 * 结束一行,除去最后的分隔
	 * @param sb
	 */
	private String endLine(StringBuilder sb) {
		// Drops the trailing comma that addData leaves after the last field, e.g. "\"a\",\"b\","
		// becomes "\"a\",\"b\"" plus the separator. newLine always writes two fields, so the
		// builder is never empty.
		int endIndex = sb.length() - 1;
		return sb.substring(0, endIndex) + lineSeparator;
	}

	/**
	 * 添加一个字段，最后添加一个（字段分隔符），不管内容是否null
	 *
	 * @param sb
	 * @param data
	 */
	private void addData(StringBuilder sb, Object data) {
		// Null is written as an empty quoted string. Values are quoted, and a quote inside a value
		// is doubled.
		if (Objects.isNull(data)) {
			//jq认为""是null，不占存储
			sb.append("\"\"");
		} else {
			sb.append("\"");
			sb.append(data.toString().replace("\"", "\"\""));
			sb.append("\"");
		}
		sb.append(",");
	}

	/**
	 * 返回jq表格的csv文件，不存在，就创建，文件名是 -ebcode-postfix
	 * @param code          ebcode
	 * @param postfix       后缀
	 * @param csvFileMap    ebcode-csv的StringBuilder
	 * @return 表格的csv文件
	 */
	private StringBuilder getFile(String code, String postfix,
								  Map<String, Pair<String, StringBuilder>> csvFileMap) {
		// The name is "-" + code + "-" + postfix, e.g. code T1 and postfix x.csv give "-T1-x.csv".
		// Tables with the same code append to the same builder.
		Pair<String, StringBuilder> pair = csvFileMap.get(code);
		if (pair == null) {
			//当前映射的表，之前没创建csv文件，新创建
			String fileName = "-" + code + "-" + postfix;
			StringBuilder sb = new StringBuilder();
			csvFileMap.put(code, Pair.of(fileName, sb));
			return sb;
		}
		return pair.getRight();
	}

	/**
	 * 数据映射处理，得到jqTable的fixDataMap和floatDataList
	 * 1. 遍历sheetMappings，根据template.id取模板数据，根据id取单元格映射
	 * 2. 遍历cellMapping的data数据
	 * 3. g_开头的分区按固定区映射，取对应单元格的值，并按前面浮动区的增量行修正行号
	 * 4. 其他分区按浮动区映射，逐行取值
	 *
	 * @param jqReportMap            jq里面的表
	 * @param sheetMappings          jq的sheet映射定义
	 * @param cellMappingList        单元格映射
	 * @param floatRowRangeMap       浮动区域{template,{areatag,left,right}}
	 * @param reportExamineRemarkMap 披露信息{templateId，{ebcell,list<DBFModel>}}
	 * @param jqDownloadParam        下载参数
	 */
	private void buildCellMapping(Map<String, JQReport> jqReportMap,
								  DynamicObjectCollection sheetMappings,
								  List<RpaIntegrationCell> cellMappingList,
								  Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
								  Map<Long, Map<String, Object>> reportDataMap,
								  Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
								  Map<Long, List<DynamicObject>> rpaFormulaMap,
								  Map<Long,List<DynamicObject>> rpaFloatMap,
								  JqDownloadParam jqDownloadParam
	) {

		// sheetMapping.template对应reportDataMap的key
		// sheetMapping.id对应cellMappingList的key，1对1
		HashMap<Long, RpaIntegrationCell> cellMappingMap = new HashMap<>(cellMappingList.size());
		// Keyed by sheet id; when two mappings share an id, the later one wins.
		cellMappingList.forEach(cellMapping -> {
			RpaIntegrationCell data = cellMappingMap.put(cellMapping.getSheetId(), cellMapping);
		});
		for (DynamicObject sheetMapping : sheetMappings) {
			// sheetMapping 主键
			Long sheetMappingId = sheetMapping.getLong("id");
			// 模板主键
			Long templateId = sheetMapping.getLong("template.id");
			// Sheets with no cell mapping or no template data leave their tables with the reset
			// empty values.
			if (!cellMappingMap.containsKey(sheetMappingId)) {
				continue;
			}

			//第一步,获取模板的数据的Map
			Map<String, Object> reportData = reportDataMap.get(templateId);
			if (MapUtils.isEmpty(reportData)) {
				continue;
			}

			//获取披露信息
			Map<String,List<DBFModel>> examineRemarkMap = reportExamineRemarkMap.getOrDefault(templateId,Collections.emptyMap());

			//获取RPA公式信息
			Map<String, DynamicObject> formulaMap = Collections.emptyMap();
			List<DynamicObject> formulaDyObjList = rpaFormulaMap.get(templateId);
			if (CollectionUtils.isNotEmpty(formulaDyObjList)){
				// Formulas are keyed by examine.number; for duplicate numbers the first one is
				// kept.
				formulaMap = formulaDyObjList.stream().collect(Collectors.toMap(k -> k.getString("examine.number"), v -> v, (o1, o2) -> o1));
			}
			List<DynamicObject> floatDyObjList = rpaFloatMap.get(templateId);
			if (floatDyObjList == null)
				floatDyObjList = Collections.emptyList();
			//第二步，创建固定区的value和DBFModel存储
			Map<String, Object> fixDataMap = new HashMap<>(100);
			List<DBFModel> dbfModelList = new ArrayList<>(100);

			// 第三步获取映射的表
			JQReport jqReport = jqReportMap.get(sheetMapping.getString("number").toLowerCase());
			if (jqReport == null) {
				continue;
			}
			// 这个jqtable可能是null
			JQTable fixTable = findFixTable(jqReport);
			if (fixTable != null) {
				fixTable.setFixDataMap(fixDataMap);
				fixTable.setDbfModelList(dbfModelList);
			}

			//第四步获取cellMapping的data信息
			JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getRefData());
			JSONArray dataArr = jsonMap.getJSONArray("data");
			if (dataArr == null) {
				continue;
			}
			JSONObject floatIndexObj = jsonMap.getJSONObject("floatIndexMap");
			// Maps area index to row increment, in the order the float areas are met.
			Map<Integer,Integer> floatIncRowMap = new LinkedHashMap<>(dataArr.size());
			for (Object data : dataArr) {
				// 第五步，按分区处理，分区key形如 xx_序号
				CellAreaMapping cellAreaMapping = ((JSONObject) data).toJavaObject(CellAreaMapping.class);
				String mappingAreaKey = cellAreaMapping.getArea();
				// Area keys look like "g_2"; the number after the first underscore is the area's
				// position, and a key without an underscore fails to parse.
				int dataAreaIndex = Integer.parseInt(mappingAreaKey.split("_")[1]);
				//g_开头的按固定区映射
				if (mappingAreaKey.startsWith("g_")) {
					for (Object obj : cellAreaMapping.getMappings()) {
						CellMapping cellMapping;
						if (obj instanceof JSONObject) {
							//映射可能是JSONObject，也可能是CellMapping
							cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
						} else {
							cellMapping = (CellMapping) obj;
						}

						//jq表格列名字段
						String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
						//单元格在excel的编码，行#列
						String[] excelRowCol = cellMapping.getEbCell().split("#");
						// The eb row is zero-based, so it is made one-based, shifted for earlier
						// float areas, then made zero-based again. Example: "4#2" with one earlier
						// area holding increment 3 gives excelRow 5, realRow 7 and data key row 6.
						int excelRow = Integer.parseInt(excelRowCol[0]) + 1;
						int realRow = calcFixAreaRealRow(excelRow,floatIncRowMap,dataAreaIndex);
						//实际的单元格的位置
						String ebCell = realRow-1 + "#" + ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1]));
						Object cellVal = reportData.get(ebCell);
						// Null cells are left out, so getData later yields null for that field.
						if (Objects.nonNull(cellVal))
							fixDataMap.put(jqRowCol[1], cellVal);
						//披露信息，cell用的是从0开始的下标
						String examineRemarkCell = (realRow - 1) + "#" + Integer.parseInt(excelRowCol[1]);
						List<DBFModel> dbfModels = examineRemarkMap.get(examineRemarkCell);
						if (CollectionUtils.isNotEmpty(dbfModels)){
							int[] pos = JqServiceHelper.parseJQCellCoordinate(jqRowCol[1]);
							//解析不到坐标时默认0
							int jqRow = pos == null ? 0 : pos[0];
							int jqCol = pos == null ? 0 : pos[1];
							// When the parsed row is negative and the flag looks like a cell
							// reference such as "B12", the row and column come from pos2Point,
							// with the row made one-based.
							if (jqRow < 0 && jqRowCol[1] != null && jqRowCol[1].matches("^[A-Z]+[0-9]\\d*$")){
								Point point = ExcelUtils.pos2Point(jqRowCol[1]);
								jqRow = point.y+1;
								jqCol = point.x;
							}
							List<DBFModel> list = JqServiceHelper.processExamineRemark(dbfModels, formulaMap, jqReport.getCode(), jqRow, jqCol,null,null);
							dbfModelList.addAll(list);
						}
					}
					// Fixed areas skip all float handling below.
					continue;
				}
				//======================浮动区================================
				//浮动区的映射是一列一列的,dataList的map就是每行对应的值
				String jqRowIndex = "";
				List<String> jqCellFlagList = new ArrayList<>(20);
				List<String> ebColList = new ArrayList<>(20);
				List<Map<String, Object>> dataList = new ArrayList<>(50);
				JQTable jqTable = null;
				// In a float area each mapping is one column. jqRowIndex ends up holding the last
				// mapping's row part and is only checked for being non-blank.
				for (Object obj : cellAreaMapping.getMappings()) {
					CellMapping cellMapping;
					if (obj instanceof JSONObject) {
						//映射可能是JSONObject，也可能是CellMapping
						cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
					} else {
						cellMapping = (CellMapping) obj;
					}

					//jq表格列名字段
					String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
					jqRowIndex = jqRowCol[0];
					jqCellFlagList.add(jqRowCol[1]);
					if (jqTable == null) {
						//一个浮动区对应同一个jqTable
						jqTable = findFloatTable(jqRowCol[1], jqReport);
						if (jqTable != null) {
							jqTable.setFloatDataList(dataList);
						}
					}
					//单元格在excel的编码
					String[] excelRowCol = cellMapping.getEbCell().split("#");
					ebColList.add(ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1])));
				}
				if (jqTable == null || !org.apache.commons.lang.StringUtils.isNotBlank(jqRowIndex)) {
					continue;
				}
				// The area's floatIndexMap entry must exist; it gives the float "index" and the
				// template "area" used for increments.
				JSONObject jsonObject = floatIndexObj.getJSONObject(mappingAreaKey);
				//浮动区序号从0开始
				Integer floatIndex = jsonObject.getInteger("index");
				if (floatIndex == null) {
					continue;
				}
				Map<Integer, Pair<String, String>> floatRowRangeList = floatRowRangeMap.get(templateId);
				if (floatRowRangeList == null){
					continue;
				}
				Pair<String, String> floatAreaRange = floatRowRangeList.get(floatIndex);
				if (floatAreaRange == null){
					continue;
				}
				String floatRowRange = floatAreaRange.getLeft();
				String floatColRange = floatAreaRange.getRight();
				String[] rowSplit = floatRowRange.split("~");
				// Ranges are "start~end", one-based, turned zero-based, e.g. "5~8" gives rows 4 to
				// 7.
				int floatRowStart = Integer.parseInt(rowSplit[0]) - 1;
				int floatRowEnd = Integer.parseInt(rowSplit[1]) -1;
				String[] colSplit = floatColRange.split("~");
				int floatMemColStart = Integer.parseInt(colSplit[0]) - 1;
				int floatMemColEnd = Integer.parseInt(colSplit[1]) - 1;

				for (int rowIndex = floatRowStart; rowIndex <= floatRowEnd; rowIndex++) {
					//一行表体的数据
					Map<String, Object> rowDataMap = new HashMap<>(50);
					List<String> floatMemValues = new ArrayList<>(10);
					//标记是否为空行
					boolean empty = true;
					for (int colIndex = 0; colIndex < jqCellFlagList.size(); colIndex++) {
						if (colIndex < ebColList.size()) {
							String colPos = ebColList.get(colIndex);
							// 实际的单元格的位置
							String ebCell =rowIndex+ "#"+colPos ;
							Object cellVal = reportData.get(ebCell);
							String jqCellFlag = jqCellFlagList.get(colIndex);
							if (Objects.nonNull(cellVal)) {
								rowDataMap.put(jqCellFlag, cellVal);
								//不为空，置为false,写一行
								empty = false;
							}
							// pos2Point is only used here for the column number x.
							String cellPos = colPos+rowIndex;
							Point cellPoint = ExcelUtils.pos2Point(cellPos);
							// Columns inside the member column range add their text, or "" for
							// null, to floatMemValues. Columns past the range carry remarks, which
							// see only the member values already gathered in this row. Columns
							// before the range are used for data only.
							if(cellPoint.x >= floatMemColStart && cellPoint.x <= floatMemColEnd){
								floatMemValues.add(Objects.nonNull(cellVal) ? cellVal.toString() : "");
							}else if(cellPoint.x > floatMemColEnd){
								//记录披露信息
								String examineRemarkCell = rowIndex + "#" + cellPoint.x;
								List<DBFModel> dbfModels = examineRemarkMap.get(examineRemarkCell);
								if (CollectionUtils.isNotEmpty(dbfModels)){
									// Remarks are handled only when the template has a float
									// object at this area's index.
									if(floatIndex < floatDyObjList.size()){
										DynamicObject floatDyObj = floatDyObjList.get(floatIndex);
										int[] pos = JqServiceHelper.parseJQCellCoordinate(jqCellFlag);
										//解析不到坐标时默认0
										int jqRow = pos == null ? 0 : pos[0];
										int jqCol = pos == null ? 0 : pos[1];
										// Fallback for flags like "F3_5": row 3 after removing "F"
										// (0 if not a number) and column 5.
										if (pos == null && jqCellFlag.indexOf("_") > 0){
											String[] jqCellFlagArr = jqCellFlag.split("_");
											jqRow = Convert.toInt(jqCellFlagArr[0].replaceAll("F",""),0);
											jqCol = Integer.parseInt(jqCellFlagArr[1]);
										}
										List<DBFModel> list = JqServiceHelper.processExamineRemark(dbfModels, formulaMap, jqReport.getCode(), jqRow, jqCol,floatDyObj,floatMemValues);
										// With no download parameter, float remarks join the
										// sheet's fixed-table list. With one, they go to the float
										// table's own list, stamped with the parameter's org code.
										if (jqDownloadParam == null){
											dbfModelList.addAll(list);
										}else if (list != null && list.size() > 0){
											if (jqTable.getDbfModelList() == null){
												jqTable.setDbfModelList(new ArrayList<>(16));
											}
											for (DBFModel dbfModel : list) {
												dbfModel.setOrgNumber(jqDownloadParam.getOrgCode());
											}
											jqTable.getDbfModelList().addAll(list);
										}
									}
								}

							}
						}
					}
					// Rows with no non-null cell are not kept, so floatDataList holds only filled
					// rows.
					if (!empty) {
						dataList.add(rowDataMap);
					}
				}
				//计算浮动区模板最大行增量，后面的固定区根据这些增量重新分布取值区域（单元格坐标）
				calcFloatAreaIncRow(floatIncRowMap,dataAreaIndex,jsonObject,floatRowRange);

			}
		}
	}

	/**
	 * jqCell的字段在哪个浮动table里
	 *
	 * @param jqCell 字段id
	 * @return jqTable
	 */
	private JQTable findFloatTable(String jqCell, JQReport jqReport) {
		// Returns the first float table, in the tables map's order, whose fields contain jqCell,
		// or null if there is none.
		Optional<JQTable> optional = jqReport.getTables().values().stream()
				.filter(JQTable::isFloat)
				.filter(table -> table.getFields().contains(jqCell))
				.findFirst();
		return optional.orElse(null);
	}

	/**
	 * 找到固定区table
	 */
	private JQTable findFixTable(JQReport jqReport) {
		// Returns the first non-float table in the tables map's order, or null when every table
		// floats.
		Optional<JQTable> optional = jqReport.getTables().values().stream()
				.filter(table -> !table.isFloat())
				.findFirst();
		return optional.orElse(null);
	}

	public Boolean isFloat(String jqCell, JQReport jqReport) {
		Optional<JQTable> optional = jqReport.getTables().values().stream()
				.filter(table -> table.getFields().contains(jqCell))
				.findFirst();
		// Gives true or false from the first table holding the field, and null when no table holds
		// it.
		return optional.isPresent() ? optional.get().isFloat() : null;
	}

	/**
	 * 根据浮动区增量行，计算固定区单元格的位置
	 * @param excelRow      真实Excel行
	 * @param floatIncRowMap  浮动区域增量行Map
	 * @param dataAreaIndex 当前固定区索引
	 * @return int 计算后的行
	 */
	private int calcFixAreaRealRow(int excelRow,Map<Integer,Integer> floatIncRowMap,int dataAreaIndex){
		// Adds increment minus one for each float area whose index is lower than this fixed
		// area's. An area whose data rows equal its template rows stores 1 and adds nothing. One
		// with fewer data rows stores 0, which takes away one row.
		int realRow = excelRow;
		for (Map.Entry<Integer, Integer> entry : floatIncRowMap.entrySet()) {
			Integer floatDataAreaIndex = entry.getKey();
			if(dataAreaIndex > floatDataAreaIndex){
				realRow += (entry.getValue() - 1);
			}
		}
		return realRow;
	}

	/**
	 * 计算浮动区域模板最大行增量，后面的固定区根据这些增量重新分布取值区域（单元格坐标）
	 * @param floatIncRowMap  增量row
	 * @param dataAreaIndex 模板中序号
	 * @param floatInfo     浮动区信息，含area
	 * @param floatRowRange row 范围
	 */
	private void calcFloatAreaIncRow(Map<Integer,Integer> floatIncRowMap,int dataAreaIndex,JSONObject floatInfo,String floatRowRange){
		String[] split = floatRowRange.split("~");
		// Example: range "5~10" gives 6 data rows; area "A5:D8" gives 4 template rows, so the
		// stored increment is 6 - 4 + 1 = 3, which later shifts rows by 2.
		int floatDataRows = Integer.parseInt(split[1]) - Integer.parseInt(split[0]) + 1;
		// 浮动区域在模板中的行列
		String floatArea = floatInfo.getString("area");
		String[] floatAreaArr = floatArea.split(":");
		Point startPoint = ExcelUtils.pos2Point(floatAreaArr[0]);
		Point endPoint = ExcelUtils.pos2Point(floatAreaArr[1]);
		int floatTemplateRows = endPoint.y - startPoint.y + 1;
		int floatIncRows = 0;
		if(floatDataRows >= floatTemplateRows){
			floatIncRows = (floatDataRows - floatTemplateRows) + 1;
		}
		floatIncRowMap.put(dataAreaIndex,floatIncRows);
	}

}
