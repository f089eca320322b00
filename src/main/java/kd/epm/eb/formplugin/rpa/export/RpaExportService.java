/*
 * Builds the RPA export package for a scheme, choosing between two modes by the integration type.
 * The workbook mode builds one workbook per organization, with its ini text and annotation JSON.
 * The CSV mode appends every organization's data into shared CSV buffers and adds an XML
 * descriptor. Both modes first derive one file name per entity, load the default formula scheme's
 * formula and float rules grouped by template id, and collect report process ids per organization
 * code for attachments. They then either zip everything in memory and store it in the temp file
 * cache, returning the name and URL, or, when a download-parameter map is given, fill that map and
 * return null.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.epm.eb.business.regularreport.dao.EbRegRptIntegrationDao;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.RpaXmlOperatorHelper;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaFloatDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.entity.RpaMergeIniFileModel;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.regularreport.enums.RpaIniFileEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqReportData;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds only static final fields; all working state of an export lives in the locals of each call.
 */
public class RpaExportService {
	private static final Log log = LogFactory.getLog(RpaExportService.class);

	private static final String LOG_PREFIX = "RPA-EXPORT";

	public static final String QYDM = "QYDM";
	public static final String BBLX = "BBLX";
	/**
	 * The workbook path compares report codes with the literal "FMDM" rather than with this
	 * constant.
	 */
	public static final String FMDM = "FMDM";

	/**
	 * Holder-class idiom: class initialization creates the single instance on the first
	 * getInstance call.
	 */
	private static class InnerClass {
		private static final RpaExportService instance = new RpaExportService();
	}

	public static RpaExportService getInstance() {
		return RpaExportService.InnerClass.instance;
	}

	private RpaExportService() {
	}

	/**
	 * 获取导出的文件路径
	 * 
	 * @param rpaScheme 导出的RPA方案
	 * @param formView
	 * @return
	 */
	public  Pair<String, String> getExportUrl(DynamicObject rpaScheme,IFormView formView) {
		// A null parameter map selects the zip path, so the result is a name/URL pair, or null
		// after a tip is shown on the view.
		return getExportUrl(rpaScheme,formView,null);
	}

	/**
	 * 导出参数
	 * @param rpaScheme
	 * @return
	 */
	public  List<JqDownloadParam> getExportUrl(DynamicObject rpaScheme) {
		// Keyed by organization code and kept in insertion order, so the returned list follows the
		// order in which codes were first met. Entities that share a code also share one parameter
		// object.
		LinkedHashMap<String,JqDownloadParam> downloadParamMap = new LinkedHashMap<>(16);
		// A null view means no tips and no page-cache writes; the non-null map means no zip is
		// built.
		getExportUrl(rpaScheme,null,downloadParamMap);
		return new ArrayList<>(downloadParamMap.values());
	}


	private  Pair<String, String> getExportUrl(DynamicObject rpaScheme,IFormView formView,   LinkedHashMap<String,JqDownloadParam> downloadParamMap) {
		Map<Long, String> orgAndFileName = getOrgAndFileName(rpaScheme);
		Map<Long, Long> entityViewId = getEntityViewId(rpaScheme);
		// Only the ZIP export type takes the CSV path; any other value, including a missing type,
		// takes the workbook path.
		if (RpaConstants.ExportType.ZIP.getValue().equals(rpaScheme.getString("rpaintegration.type"))) {
			// 集团简易
			return exportCsv(rpaScheme, orgAndFileName, entityViewId,formView,downloadParamMap);
		} else {
			return exportXls(rpaScheme, orgAndFileName, entityViewId,formView,downloadParamMap);
		}
	}

	/**
	 * 集团完整
	 * 
	 * @param rpaScheme
	 * @param orgAndFileName 组织ID->文件名
	 * @return
	 */
	private  Pair<String, String>  exportXls(DynamicObject rpaScheme, Map<Long, String> orgAndFileName, Map<Long, Long> entityViewId,IFormView formView,   LinkedHashMap<String,JqDownloadParam> downloadParamMap) {
		// With a non-null parameter map, the per-organization results go into that map instead of
		// into zip entries.
		long modelId = rpaScheme.getLong("model.id");
		long integrationId = rpaScheme.getLong("rpaintegration.id");

		// Millisecond timestamp used as the zip name and the merged ini name, and handed to every
		// createINIFile call.
		String downloadFileName = getDownloadFileName();

		// 文件名->流
		Map<String, Workbook> workbookMap = new HashMap<>(orgAndFileName.size());
		// 文件名->ini内容
		Map<String, String> iniFileMap = new HashMap<>(orgAndFileName.size());

		// Filled by createINIFile across all organizations; it is read only when the ini files are
		// merged.
		RpaMergeIniFileModel mergeModel = new RpaMergeIniFileModel();
		// 是否合并ini文件
		boolean mergeIni = false;
		// 是否导出单元格批注
		boolean exportAnnotation = true;
		// 是否导出附件
		boolean exportAttachment = true;
		// Default ini dimension codes; they are replaced only by a non-blank cacheini from a
		// regular-report integration.
		List<String> jqIniNumberList = RpaIniFileEnum.getDefaultList();
		String periodNumber = rpaScheme.getString("period.number");
		// 定期报告数据源  获取是否合并 ini文件
		if ("regularreport".equals(rpaScheme.getString("rpaintegration.datasource"))) {
			// Only regular-report integrations override the merge, ini-dimension, annotation and
			// attachment settings. Other data sources keep the defaults above: no merge, and both
			// annotations and attachments exported.
			DynamicObject dynamicObject = EbRegRptIntegrationDao.getInstance().loadSingle(rpaScheme.getLong("rpaintegration.id"));
			mergeIni = dynamicObject.getBoolean("mergeinifile");
			// ini 文件维度
			String cacheini = dynamicObject.getString("cacheini");
			if(StringUtils.isNotBlank(cacheini)) {
				// 配置的ini编码
				jqIniNumberList = SerializationUtils.fromJsonStringToList(cacheini, String.class);
				if (jqIniNumberList.contains(RpaIniFileEnum.PERIOD.getCode())){
					// 期间维度 获取实际期间
					periodNumber = buildPeriodNumber(rpaScheme.getDynamicObject("period"), dynamicObject);
				}
			}
			exportAnnotation = dynamicObject.getBoolean("isimportannotation");
			exportAttachment = dynamicObject.getBoolean("isimportattachment");
		}
		// 组织name集合
		List<String> fileNames = new ArrayList<>(orgAndFileName.size());
		// 组织json
		Map<String, String> dbfModelFileMap = new HashMap<>(orgAndFileName.size());
		// 文件名->流程ID集合
		Map<String,List<Long>> attachmentMap = new HashMap<>(orgAndFileName.size());
		String formulaSchemeName = "";
		Map<Long, List<DynamicObject>> rpaFormulaMap = Collections.emptyMap();
		Map<Long, List<DynamicObject>> rpaFloatMap = Collections.emptyMap();
		// Rules are loaded only when a default formula scheme exists. Otherwise both maps stay
		// immutable empty maps and the formula scheme name stays empty.
		DynamicObject defaultFormulaScheme = RpaFormulaSchemeDao.getInstance().getDefaultScheme(modelId, integrationId);
		if (defaultFormulaScheme != null) {
			formulaSchemeName = defaultFormulaScheme.getString("name");
			//加载报表公式
			DynamicObject[] rpaFormulaList = RpaFormulaDao.getInstance().load(modelId, integrationId, 0l,
							defaultFormulaScheme.getLong("id"));
			if (rpaFormulaList!=null) {
				rpaFormulaMap = new HashMap<>(rpaFormulaList.length);
				for (DynamicObject dyObj : rpaFormulaList) {
					// Groups rules by template id. For example, three rules with template ids 7, 7
					// and 9 give {7: [r1, r2], 9: [r3]}.
					List<DynamicObject> list = rpaFormulaMap.computeIfAbsent(dyObj.getLong("template.id"), k -> new ArrayList<>(8));
					list.add(dyObj);
				}
			}
			// 浮动行规则
			DynamicObject[] rpaFloatList = RpaFloatDao.getInstance().load(modelId, integrationId,
					"regularreport".equals(rpaScheme.getString("rpaintegration.datasource")));
			if (rpaFloatList!=null) {
				rpaFloatMap = new HashMap<>(rpaFloatList.length);
				for (DynamicObject dyObj : rpaFloatList) {
					List<DynamicObject> list = rpaFloatMap.computeIfAbsent(dyObj.getLong("template.id"), k -> new ArrayList<>(8));
					list.add(dyObj);
				}
			}
		}


		// Declared outside the loop and assigned only when a parameter map exists; otherwise
		// createINIFile receives null.
		JqDownloadParam jqDownloadParam = null;
		for (Map.Entry<Long, String> entry : orgAndFileName.entrySet()) {
			Long entityId = entry.getKey();
			// 用于文件名
			String fileName = entry.getValue();
			Stopwatch stepStopwatch = Stopwatch.createStarted();
			// 用于INI文件名
			DynamicObject entityRef = RpaEntityRefDao.getInstance().load(entityId, integrationId);
			String orgCode = JqIniService.getJqOrgCode(jqIniNumberList, entityRef.getString("number"),
					entityRef.getString("reporttype"), periodNumber);
			if (downloadParamMap!=null){
				// 按组织收集下载参数
				jqDownloadParam =downloadParamMap.get(orgCode);
				if (jqDownloadParam==null){
					jqDownloadParam = new JqDownloadParam();
					downloadParamMap.put(orgCode, jqDownloadParam);
				}
				jqDownloadParam.setOrgCode(orgCode);
				jqDownloadParam.setEntityNumber(entityRef.getString("entity.number"));
			}

			Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap = new HashMap<>(16);
			Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap = new HashMap<>(16);
			// 流程id集合
			List<Long> reportProcessIds = new ArrayList<>(16);
			// createWorkbook fills three out-parameters: float row ranges, annotation models and
			// process ids. A null workbook makes the rest of the loop body skip this entity.
			Workbook workbook = EbReportDataService.getInstance().createWorkbook(rpaScheme, entityId,
					IDUtils.toLong(entityViewId.get(entityId)), fileName,floatRowRangeMap,reportExamineRemarkMap,reportProcessIds);
			// Recorded even when no workbook is built. A later entity with the same organization
			// code replaces the earlier list.
			attachmentMap.put(orgCode,reportProcessIds);
			log.info("{} createWorkbook fileName:{} cost:{}ms", LOG_PREFIX, fileName,
					stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
			stepStopwatch.reset();
			if (workbook != null) {
				XSSFWorkbook xssfWorkbook;
				// SXSSF 转为 XSSF 以便读取
				if(workbook instanceof SXSSFWorkbook) {
					xssfWorkbook = ExcelUtils.sxssf2Xssf((SXSSFWorkbook)workbook);
				}else {
					xssfWorkbook = (XSSFWorkbook)workbook;
				}
				log.info("{} sxssf2Xssf cost:{}ms", LOG_PREFIX,stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
				// The file name is the shared key for the workbook, ini, annotation and zip-folder
				// lookups.
				workbookMap.put(fileName, xssfWorkbook);

				// Besides returning this organization's ini text, the call receives mergeModel and
				// the download parameter.
				String iniContent = JqIniService.getInstance().createINIFile(orgCode, rpaScheme, entityId, fileName,   downloadFileName, floatRowRangeMap,
								reportExamineRemarkMap, rpaFormulaMap, rpaFloatMap,xssfWorkbook, mergeModel, jqIniNumberList, periodNumber,jqDownloadParam);
				
				
				log.info("{} createINIFile fileName:{} cost:{}ms", LOG_PREFIX, fileName,
						stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
				iniFileMap.put(fileName, iniContent);
				fileNames.add(fileName);
				// 构建完数据 构建dbf数据
				if (exportAnnotation) {
					// Annotations are stamped with the organization code before filtering, because
					// filterDBFModel drops models whose organization number is blank.
					reportExamineRemarkMap.values().forEach(map -> map.values().forEach(models -> models.forEach(m -> m.setOrgNumber(orgCode))));
					List<DBFModel> dbfModelList = new ArrayList<>(100);
					filterDBFModel(formulaSchemeName, dbfModelList, reportExamineRemarkMap);
					// One JSON array per file. WriteNullStringAsEmpty writes null string fields as
					// "".
					dbfModelFileMap.put(fileName, JSON.toJSONString(dbfModelList,
							SerializerFeature.WriteNullStringAsEmpty));
				}
			}
			//处理插入数据为空 移除 FMDM
			if (jqDownloadParam!=null && jqDownloadParam.getReportDatas()!=null && jqDownloadParam.getReportDatas().size()>0){
				Iterator<JqReportData> iterator = jqDownloadParam.getReportDatas().iterator();
				while (iterator.hasNext()){
					JqReportData jqReportData = iterator.next();
					if (jqReportData!=null && jqReportData.getReportCode().equals("FMDM") && jqReportData.getCellValues()!=null && !jqReportData.getCellValues().values().stream().anyMatch(f->f!=null)){
						iterator.remove();
					}
				}
			}
		}

		if (formView!=null) {
			// Stores the names of the files that got a workbook as a JSON array under the
			// page-cache key exportFileNames.
			formView.getPageCache().put("exportFileNames", JSONObject.toJSONString(fileNames));
		}
		// The map is empty when every entity's workbook came back null.
		if (MapUtils.isEmpty(workbookMap)) {
			if (formView!=null) {
				formView.showTipNotification(ResManager.loadKDString("导出数据空，请检查映射关系是否启用及报表是否有数据。","RpaSchemeListPlugin_23","epm-eb-formplugin", new Object[0]));
			}
			return null;
		}

		if(!exportAttachment) {
			// Clearing here suppresses attachments on both the parameter path and the zip path.
			attachmentMap.clear();
		}
		if(downloadParamMap!=null){
			// 附件写入下载参数
			RpaAttachmentHelper.writeAttachment(modelId,null,attachmentMap,downloadParamMap);
			return null;
		}else {
			Pair<String, String> zipFile = createXlsZipFile(rpaScheme, workbookMap, iniFileMap, dbfModelFileMap,fileNames, downloadFileName, mergeModel, mergeIni, attachmentMap);
			if(zipFile ==null && formView!=null) {
				formView.showTipNotification(ResManager.loadKDString("导出的内容为空，请配置模板和组织。","RpaSchemeListPlugin_21","epm-eb-formplugin", new Object[0]));
			}
			return zipFile;
		}
	}

	/**
	 * Returns the srcperiod of the first periodentity row whose period_id equals the scheme
	 * period's id. With no rows or no match it falls back to the period number. For example, a
	 * period with id 100 and number P1, and a row {period_id: 100, srcperiod: S1}, give S1.
	 */
	private String buildPeriodNumber(DynamicObject period, DynamicObject dynamicObject) {
		DynamicObjectCollection periodentity = dynamicObject.getDynamicObjectCollection("periodentity");
		if(CollectionUtils.isEmpty(periodentity)) {
			return period.getString("number");
		}
		Optional<DynamicObject> first = periodentity.stream().filter(dy -> dy.get("period_id").equals(period.getLong("id"))).findFirst();
		if(first.isPresent()) {
			return first.get().getString("srcperiod");
		}
		return period.getString("number");
	}

	/**
	 * 集团简易
	 *
	 * @param rpaScheme
	 * @return
	 */
	private Pair<String, String> exportCsv(DynamicObject rpaScheme, Map<Long, String> orgAndFileName, Map<Long, Long> entityViewId,IFormView formView,  LinkedHashMap<String,JqDownloadParam> downloadParamMap) {
		// The CSV mode reads the same regular-report settings as the workbook mode, except the ini
		// merge flag.
		long modelId = rpaScheme.getLong("model.id");
		long integrationId = rpaScheme.getLong("rpaintegration.id");
		// 是否导出单元格批注
		boolean exportAnnotation = true;
		// 是否导出附件
		boolean exportAttachment = true;
		List<String> jqIniNumberList = RpaIniFileEnum.getDefaultList();
		String periodNumber = rpaScheme.getString("period.number");
		// 定期报告数据源  读取ini配置
		if ("regularreport".equals(rpaScheme.getString("rpaintegration.datasource"))) {
			DynamicObject dynamicObject = EbRegRptIntegrationDao.getInstance().loadSingle(rpaScheme.getLong("rpaintegration.id"));
			// ini 文件维度
			String cacheini = dynamicObject.getString("cacheini");
			if(StringUtils.isNotBlank(cacheini)) {
				// 配置的ini编码
				jqIniNumberList = SerializationUtils.fromJsonStringToList(cacheini, String.class);
				if (jqIniNumberList.contains(RpaIniFileEnum.PERIOD.getCode())){
					// 期间维度 获取实际期间
					periodNumber = buildPeriodNumber(rpaScheme.getDynamicObject("period"), dynamicObject);
				}
			}
			exportAnnotation = dynamicObject.getBoolean("isimportannotation");
			exportAttachment = dynamicObject.getBoolean("isimportattachment");
		}

		// 表头信息
		DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
		// Sheet mappings are looked up for the templates listed on the scheme. Cell mappings are
		// then loaded with one DAO call per sheet mapping, in sheet-mapping order.
		Set<Long> templateIds = templateList.stream().map(dy -> dy.getLong("template.id")).collect(Collectors.toSet());
		DynamicObjectCollection sheetMappings = RpaIntegrationSheetDao.getInstance().query(integrationId, templateIds);
		List<Long> sheetMappingIds = sheetMappings.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

		List<RpaIntegrationCell> cellMappingList = sheetMappingIds.stream()
				.map(sheetId -> RpaIntegrationCellDao.getInstance().load(integrationId, sheetId))
				.collect(Collectors.toList());
		// Report definitions for the integration, passed to every createCsvFile call.
		Map<String, JQReport> jqReportMap = RpaXmlOperatorHelper.getReport(integrationId);

		String formulaSchemeName = "";
		Map<Long, List<DynamicObject>> rpaFormulaMap = Collections.emptyMap();
		Map<Long, List<DynamicObject>> rpaFloatMap = Collections.emptyMap();
		DynamicObject defaultFormulaScheme = RpaFormulaSchemeDao.getInstance().getDefaultScheme(modelId, integrationId);
		// 文件名->流程ID集合
		Map<String,List<Long>> attachmentMap = new HashMap<>(orgAndFileName.size());
		if (defaultFormulaScheme != null) {
			formulaSchemeName = defaultFormulaScheme.getString("name");
			//加载报表公式
			DynamicObject[] rpaFormulaList = RpaFormulaDao.getInstance().load(modelId, integrationId, 0l,defaultFormulaScheme.getLong("id"));
			if (rpaFormulaList!=null) {
				rpaFormulaMap = new HashMap<>(rpaFormulaList.length);
				for (DynamicObject dyObj : rpaFormulaList) {
					List<DynamicObject> list = rpaFormulaMap.computeIfAbsent(dyObj.getLong("template.id"), k -> new ArrayList<>(8));
					list.add(dyObj);
				}
			}
			// 浮动行规则
			DynamicObject[] rpaFloatList = RpaFloatDao.getInstance().load(modelId, integrationId,"regularreport".equals(rpaScheme.getString("rpaintegration.datasource")));
			if (rpaFloatList!=null) {
				rpaFloatMap = new HashMap<>(rpaFloatList.length);
				for (DynamicObject dyObj : rpaFloatList) {
					List<DynamicObject> list = rpaFloatMap.computeIfAbsent(dyObj.getLong("template.id"), k -> new ArrayList<>(8));
					list.add(dyObj);
				}
			}
		}

		// csv文件数据，用于zip包
		Map<String, Pair<String, StringBuilder>> csvFileMap = new LinkedHashMap<>(sheetMappings.size());
		// Unlike the workbook mode, annotations from every organization gather in this one list
		// and become a single JSON entry.
		List<DBFModel> dbfModelList = new ArrayList<>(100);
		// Second-precision timestamp shared by the CSV building, the XML entry name, the
		// annotation entry name and the zip name.
		String postfix = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		JqDownloadParam jqDownloadParam = null;
		for (Map.Entry<Long, String> entry : orgAndFileName.entrySet()) {
			Long entityId = entry.getKey();
			String fileName = entry.getValue();
			Stopwatch stepStopwatch = Stopwatch.createStarted();
			DynamicObject entityRef = RpaEntityRefDao.getInstance().load(entityId, integrationId);
			String orgCode = JqIniService.getJqOrgCode(jqIniNumberList, entityRef.getString("number"),entityRef.getString("reporttype"), periodNumber);
			if (downloadParamMap!=null){
				// 按组织收集下载参数
				jqDownloadParam = downloadParamMap.get(orgCode);
				if (jqDownloadParam==null){
					jqDownloadParam = new JqDownloadParam();
					downloadParamMap.put(orgCode, jqDownloadParam);
				}
				jqDownloadParam.setOrgCode(orgCode);
				jqDownloadParam.setEntityNumber(entityRef.getString("entity.number"));
			}

			Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap = new HashMap<>(16);
			Map<Long, Map<String, Object>> reportDataMap = new HashMap<>(16);
			Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap = new HashMap<>(16);
			// 流程id集合
			List<Long> reportProcessIds = new ArrayList<>(16);
			EbReportDataService.getInstance().getReportData(rpaScheme, entityId, IDUtils.toLong(entityViewId.get(entityId)),
							fileName, floatRowRangeMap,reportDataMap,reportExamineRemarkMap,reportProcessIds);
			// Process ids are recorded before the empty-data check, so entities without report
			// data still contribute attachments.
			attachmentMap.put(orgCode,reportProcessIds);
			// An entity with no report data adds no CSV content and no annotations.
			if(MapUtils.isEmpty(reportDataMap)) {
				continue;
			}
			log.info("{} getReportData fileName:{} cost:{}ms", LOG_PREFIX, fileName,
					stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
			stepStopwatch.reset();
			
			JqCsvService.getInstance().createCsvFile(orgCode, entityRef, sheetMappings, cellMappingList,
							jqReportMap, csvFileMap, reportDataMap, postfix,floatRowRangeMap,reportExamineRemarkMap,rpaFormulaMap,rpaFloatMap,jqDownloadParam);


			// 构建完数据 构建dbf数据
			if(exportAnnotation) {
				// No organization number is stamped here, so the filter keeps only models that
				// already have both an organization and a table number.
				filterDBFModel(formulaSchemeName,dbfModelList, reportExamineRemarkMap);
			}
			
			log.info("{} createCsvFile fileName:{} cost:{}ms", LOG_PREFIX, fileName,
					stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
		}
		
		if (MapUtils.isEmpty(csvFileMap)) {
			if (formView!=null) {
				formView.showTipNotification(ResManager.loadKDString("导出数据空，请检查映射关系是否启用及报表是否有数据。","RpaSchemeListPlugin_23","epm-eb-formplugin", new Object[0]));
			}
			return null;
		}

		// Built once, after every organization has been appended, from the complete CSV map.
		String xmlContent = RpaXmlOperatorHelper.createXML(integrationId, csvFileMap);

		if(!exportAttachment) {
			attachmentMap.clear();
		}
		if(downloadParamMap!=null){
			// 附件写入下载参数
			RpaAttachmentHelper.writeAttachment(modelId,null,attachmentMap,downloadParamMap);
			return null;
		}else {
			// The model id is passed so that the attachments can be written into the zip.
			return createCsvZipFile(modelId,postfix, xmlContent, csvFileMap,dbfModelList,attachmentMap);
		}
	}

	/**
	 * Appends to the caller's list. When the scheme name differs from the localized default scheme
	 * name, every model, kept or not, gets that name; otherwise the models keep their own formula
	 * scheme values.
	 */
	private void filterDBFModel(String formulaSchemeName, List<DBFModel> dbfModelList, Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap) {
		if(MapUtils.isNotEmpty(reportExamineRemarkMap)) {
			// 默认方案特殊处理
			String defaultFormulaSchemeName = ResManager.loadKDString("默认公式方案","RpaSchemeListPlugin_29","epm-eb-formplugin", new Object[0]);
			reportExamineRemarkMap.values().forEach(map->{
				map.values().forEach(models->{
					if(!defaultFormulaSchemeName.equals(formulaSchemeName)) {
						models.forEach(model-> model.setFormulaScheme(formulaSchemeName));
					}
					List<DBFModel> collect = models.stream().filter(m -> 
							StringUtils.isNotBlank(m.getOrgNumber()) &&
							StringUtils.isNotBlank(m.getTableNumber())
					).collect(Collectors.toList());
					if (CollectionUtils.isNotEmpty(collect)) {
						dbfModelList.addAll(collect);
					}
				});
			});
			
		}
	}





	/**
	 * 返回下载文件名
	 * 
	 * @return
	 */
	private  String getDownloadFileName() {
		// Millisecond precision keeps names from exports started within the same second apart.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * For each entity row, joins the selected name fields in their configured order, using the
	 * joiner's sign. For example, fields [entity.number, fixvalue] with fixed value RPT, entity
	 * LS001 and a joiner whose sign is "_" give LS001_RPT. An unknown field number contributes an
	 * empty string.
	 */
	public Map<Long, String> getOrgAndFileName(DynamicObject rpaScheme) {
		Map<Long, String> entityToFileNames = new HashMap<>(16);
		DynamicObjectCollection entityList = (DynamicObjectCollection) rpaScheme.get("entryentity");
		Map<String, Object> nameFormat = getNameFormat(rpaScheme.getString("filename"));
		List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
		String joiner = (String) nameFormat.get("joiner");
		String fixValue = (String) nameFormat.get("fixvalue");

		String periodNumber = rpaScheme.getString("period.number");
		String periodName = rpaScheme.getString("period.name");
		String datatypeNumber = rpaScheme.getString("datatype.number");
		String datatypeName = rpaScheme.getString("datatype.name");
		String versionNumber = rpaScheme.getString("version.number");
		String versionName = rpaScheme.getString("version.name");

		for (DynamicObject entity : entityList) {
			String entityNumber = entity.getString("entity.number");
			String entityName = entity.getString("entity.name");
			List<String> names = new ArrayList<>(10);
			for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
				String filedNumber = filedMember.getFiledNumber();
				String filedName = "";
				if ("fixvalue".equals(filedNumber)) {
					filedName = fixValue;
				} else if ("entity.number".equals(filedNumber)) {
					filedName = entityNumber;
				} else if ("entity.name".equals(filedNumber)) {
					filedName = entityName;
				} else if ("period.number".equals(filedNumber)) {
					filedName = periodNumber;
				} else if ("period.name".equals(filedNumber)) {
					filedName = periodName;
				}else if ("datatype.number".equals(filedNumber)) {
					filedName = datatypeNumber;
				}else if ("datatype.name".equals(filedNumber)) {
					filedName = datatypeName;
				}else if ("version.number".equals(filedNumber)) {
					filedName = versionNumber;
				}else if ("version.name".equals(filedNumber)) {
					filedName = versionName;
				}
				names.add(filedName);
			}
			// Keyed by entity id in a HashMap, so the export loops do not follow row order, and a
			// repeated entity id keeps only its last name.
			entityToFileNames.put(entity.getLong("entity.id"), StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner)));
		}
		return entityToFileNames;
	}

	/**
	 * 导出实体ID与 组织单元ID
	 *
	 * @param rpaScheme
	 * @return
	 */
	private Map<Long, Long> getEntityViewId(DynamicObject rpaScheme) {
		// Maps each scheme entity id to the view id used when reading its report data.
		DynamicObjectCollection entityList = (DynamicObjectCollection) rpaScheme.get("entryentity");
		List<Long> entityIds = entityList.stream().map(e -> e.getLong("entity.id")).collect(Collectors.toList());
		Long integration = rpaScheme.getLong("rpaintegration.id");
		return RpaEntityRefDao.getInstance().loadEntityView(integration, entityIds);
	}


	/**
	 * 文件名配置
	 *
	 * @param nameFormatInfo
	 * @return
	 */
	private  Map<String, Object> getNameFormat(String nameFormatInfo) {
		// The format is a base64-serialized map. Any exception falls back to organization name
		// only, with joiner index "2" and an empty fixed value.
		try {
			return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Map<String, Object> rpaFile = new HashMap<>(4);
			List<BgmReportExportFileRulePlugin.FiledMember> fileFiled = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember("entity.name",ResManager.loadKDString("组织名称",
					"BgmReportExportFileRulePlugin_04", "epm-eb-formplugin",
					new Object[0]), true));

			rpaFile.put("selectedFiled", fileFiled);
			rpaFile.put("joiner", "2");
			rpaFile.put("fixvalue", "");
			rpaFile.put("namesource", "filename");
			return rpaFile;
		}
	}

	/**
	 * 生成集团完整下载包，压缩包具体结构如下：
	 * ---LS001/LS001.xlsx,LS001/LS001.ini,LS001/LS001.json
	 * ---LS002/LS002.xlsx,LS002/LS002.ini,LS002/LS002.json
	 * 
	 * @param rpaScheme
	 * @param workbookMap  文件名->工作簿
	 * @param iniFileMap   文件名->ini文件
	 * @param orgNameList  组织name集合
	 * @param downloadFileName
	 * @param mergeModel
	 * @param mergeIni
	 * @param attachmentMap
	 * @return
	 */
	private  Pair<String, String> createXlsZipFile(DynamicObject rpaScheme, Map<String, Workbook> workbookMap,
			Map<String, String> iniFileMap, Map<String, String> dbfModelFileMap, List<String> orgNameList, String downloadFileName,
			RpaMergeIniFileModel mergeModel, boolean mergeIni,Map<String, List<Long>> attachmentMap) {
		// Returns null only when there are no file names; otherwise it returns a pair or throws.
		if (CollectionUtils.isEmpty(orgNameList)) {
			return null;
		}
		Stopwatch totalStopwatch = Stopwatch.createStarted();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// 条目名使用UTF-8编码
		ZipOutputStream zipOut = new ZipOutputStream(outStream, StandardCharsets.UTF_8);

		try {
			// Follows fileNames, which is the order in which organizations were processed.
			for (String orgName : orgNameList) {
				Stopwatch stepStopwatch = Stopwatch.createStarted();
				Workbook xssfWb = workbookMap.get(orgName);

				// 判断组织是否存在模板
				if (xssfWb != null) {
					// An XLS file type converts each workbook to HSSF before writing; any other
					// value writes xlsx.
					String excelExtension = RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getString("filetype"))
							? ".xls"
							: ".xlsx";

					String iniContent = iniFileMap.get(orgName);
					// Organizations without ini text get no zip entries at all.
					if (iniContent == null) {
						continue;
					}
					String dbfContent = dbfModelFileMap.get(orgName);
					// excel文件名
					String excelName = orgName + File.separator + orgName + excelExtension;
					// ini文件名
					String iniFileName = orgName + File.separator + orgName + ".ini";
					//dbf 文件名称
					String dbfFileName = orgName + File.separator + orgName + ".json";
					// A failure for one organization is logged, and the loop continues with the
					// next one.
					try {
						// putNextEntry closes the previous open entry, so the directory entry
						// needs no explicit closeEntry.
						zipOut.putNextEntry(new ZipEntry(orgName + "/"));

						zipOut.putNextEntry(new ZipEntry(excelName));

						ByteArrayOutputStream excelOutput = new ByteArrayOutputStream();
						if (RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getString("filetype"))) {
							// With false, WorkbookFactory.create builds an HSSFWorkbook, which the
							// casts below rely on.
							Workbook hssfWb = WorkbookFactory.create(false);
							if (xssfWb instanceof XSSFWorkbook) {
								ExcelUtils.xlsx2xls((XSSFWorkbook) xssfWb, (HSSFWorkbook) hssfWb);
							}
							if(xssfWb instanceof SXSSFWorkbook) {
								ExcelUtils.xlsx2xls((SXSSFWorkbook) xssfWb, (HSSFWorkbook) hssfWb);
							}
							log.info("{} xlsx2xls cost:{}ms", LOG_PREFIX,stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
							hssfWb.write(excelOutput);
						} else {
							xssfWb.write(excelOutput);
						}
						excelOutput.flush();

						// 读取ByteArrayOutputStream流 循环写入到ZipOutputStream
						int readLen;
						byte[] buf = new byte[1024];
						// Copies the serialized workbook into the zip in 1024-byte chunks.
						ByteArrayInputStream excelInput = new ByteArrayInputStream(excelOutput.toByteArray());

						while ((readLen = excelInput.read(buf)) != -1) {
							zipOut.write(buf, 0, readLen);
						}
						zipOut.closeEntry();
						excelInput.close();

						// Per-organization ini files are written only when the scheme asks for
						// them and merging is off. When merging, a single combined ini goes to the
						// zip root instead.
						if (rpaScheme.getBoolean("createini") && !mergeIni) {
							zipOut.putNextEntry(new ZipEntry(iniFileName));

							// 读取ByteArrayOutputStream流 循环写入到ZipOutputStream
							byte[] buf2 = new byte[1024];
							ByteArrayInputStream iniInput = new ByteArrayInputStream(
									iniContent.getBytes(Charset.forName("GBK")));
							while ((readLen = iniInput.read(buf2)) != -1) {
								zipOut.write(buf2, 0, readLen);
							}
							zipOut.closeEntry();
							iniInput.close();
						}
						
						if(StringUtils.isNotBlank(dbfContent)) {
							zipOut.putNextEntry(new ZipEntry(dbfFileName));

							// 读取ByteArrayOutputStream流 循环写入到ZipOutputStream
							byte[] buf4 = new byte[1024];
							ByteArrayInputStream dbfInput = new ByteArrayInputStream(
									dbfContent.getBytes(StandardCharsets.UTF_8));
							while ((readLen = dbfInput.read(buf4)) != -1) {
								zipOut.write(buf4, 0, readLen);
							}
							zipOut.closeEntry();
							dbfInput.close();
						}

					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}

			// 合并ini文件时，在根目录下加上合并后的ini文件
			if (mergeIni) {
				// The merged ini takes the download timestamp as its name and sits at the archive
				// root.
				zipOut.putNextEntry(new ZipEntry(downloadFileName + ".ini"));

				// The scheme's exportpath becomes the Dir value of the merged ini.
				String mergeContent = mergeINIContent(mergeModel, rpaScheme.getString("exportpath"));
				// 读取ByteArrayOutputStream流 循环写入到ZipOutputStream
				int readLen;
				byte[] buf2 = new byte[1024];
				ByteArrayInputStream iniInput = new ByteArrayInputStream(mergeContent.getBytes(Charset.forName("GBK")));
				while ((readLen = iniInput.read(buf2)) != -1) {
					zipOut.write(buf2, 0, readLen);
				}
				zipOut.closeEntry();
				iniInput.close();
			}
			// 写入附件
			RpaAttachmentHelper.writeAttachment(rpaScheme.getLong("model.id"),zipOut,attachmentMap,null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure outside the per-organization blocks aborts the whole export with a
			// business exception.
			throw new KDBizException("system is error, please call manager." + e.getMessage());
		} finally {
			try {
				// Closing zipOut finishes the archive. Closing a ByteArrayOutputStream has no
				// effect, so those final writes and toByteArray still work.
				outStream.close();
				zipOut.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		// The whole archive is held in memory and stored in the temp file cache. The left side of
		// the pair is the name without ".zip".
		ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(downloadFileName + ".zip", inStream, 10000);
		log.info("{} XlsZipFile cost:{}ms", LOG_PREFIX,totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
		return Pair.of(downloadFileName, url);
	}


	/**
	 * 生成INI文件内容
	 * 
	 * @param mergeModel  合并ini文件对象
	 * @param fileAddress 文件地址
	 * @return
	 */
	private  String mergeINIContent(RpaMergeIniFileModel mergeModel, String fileAddress) {
		// Produces the [Set], [File], [Sheet] and [Nexus] sections, with a blank line before each
		// section after the first. For example, a file list [a.xlsx] and a sheet entry s1=t1 give
		// "[Set]", "Dir=path", "", "[File]", "a.xlsx", "", "[Sheet]", "s1=t1", "", "[Nexus]".
		StringBuilder sb = new StringBuilder();
		// 操作系统换行符
		String sp = ConfigurationUtil.getString("line.separator", "\n");
		sb.append("[Set]").append(sp);
		sb.append("Dir=").append(fileAddress).append(sp);
		sb.append(sp).append("[File]").append(sp);
		mergeModel.getFileList().forEach(k -> sb.append(k).append(sp));
		sb.append(sp).append("[Sheet]").append(sp);
		for (Map.Entry<String, String> entry : mergeModel.getSheetMap().entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append(sp);
		}
	    sb.append(sp).append("[Nexus]").append(sp);
	    for (Map.Entry<String, String> entry : mergeModel.getNexusMap().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            sb.append(sp);
	    }
		return sb.toString();
	}


	/**
	 * 生成集团简易下载包， 压缩包具体结构如下：
	 * 
	 * --yyyyMMddHHmmss.xml
	 * ---LS001.csv
	 * ---LS002.csv
	 * ...
	 * ---annotation-yyyyMMddHHmmss.json
	 * 
	 * @param xmlContent
	 * @param csvFileMap
	 * @param dbfModelList 
	 * @param attachmentMap
	 * @return
	 */
	private  Pair<String, String> createCsvZipFile(Long model,String postfix,String xmlContent,
			Map<String, Pair<String, StringBuilder>> csvFileMap,List<DBFModel> dbfModelList,Map<String, List<Long>> attachmentMap) {

		// Each CSV, XML and annotation entry has its own try block, so one failed entry is logged
		// without stopping the rest of the archive.
		Stopwatch totalStopwatch = Stopwatch.createStarted();

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// 条目名使用UTF-8编码
		ZipOutputStream zipOut = new ZipOutputStream(outStream, StandardCharsets.UTF_8);

		try {
			// Entries are named by the file name inside each pair, not by the map key, and entries
			// with empty content are skipped.
			for (Map.Entry<String, Pair<String, StringBuilder>> entry : csvFileMap.entrySet()) {
				String fileName = entry.getValue().getLeft();
				// csv文件名
				String csvFileName = fileName + ".csv";
				String csvContent = entry.getValue().getRight().toString();
				if(StringUtils.isEmpty(csvContent)) {
					continue;
				}

				try {

					zipOut.putNextEntry(new ZipEntry(csvFileName));

					// 读取ByteArrayOutputStream流 循环写入到ZipOutputStream
					int readLen;
					byte[] buf2 = new byte[1024];
					ByteArrayInputStream iniInput = new ByteArrayInputStream(
							csvContent.getBytes(Charset.forName("GBK")));
					while ((readLen = iniInput.read(buf2)) != -1) {
						zipOut.write(buf2, 0, readLen);
					}
					zipOut.closeEntry();
					iniInput.close();

				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}

			try {
				// The XML descriptor shares the "--" prefix and the timestamp with the zip name
				// set below.
				String xmlFileName = "--" + postfix + ".xml";
				zipOut.putNextEntry(new ZipEntry(xmlFileName));
				// 读取ByteArrayOutputStream流 循环写入到ZipOutputStream
				int readLen;
				byte[] buf2 = new byte[1024];
				ByteArrayInputStream iniInput = new ByteArrayInputStream(xmlContent.getBytes(Charset.forName("GBK")));
				while ((readLen = iniInput.read(buf2)) != -1) {
					zipOut.write(buf2, 0, readLen);
				}
				zipOut.closeEntry();
				iniInput.close();

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			try {
				// A single annotation file covers every organization, and it is written only when
				// at least one model passed the filter.
				if(CollectionUtils.isNotEmpty(dbfModelList)) {
					String examineRemarkFileName = "annotation-" + postfix + ".json";
					zipOut.putNextEntry(new ZipEntry(examineRemarkFileName));
					// 读取ByteArrayOutputStream流 循环写入到ZipOutputStream
					int readLen;
					byte[] buf2 = new byte[1024];
					ByteArrayInputStream iniInput = new ByteArrayInputStream(JSON.toJSONString(dbfModelList,
							SerializerFeature.WriteNullStringAsEmpty).getBytes(StandardCharsets.UTF_8));
					while ((readLen = iniInput.read(buf2)) != -1) {
						zipOut.write(buf2, 0, readLen);
					}
					zipOut.closeEntry();
					iniInput.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			// 写入附件
			RpaAttachmentHelper.writeAttachment(model,zipOut,attachmentMap,null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new KDBizException("system is error, please call manager." + e.getMessage());
		} finally {
			try {
				outStream.close();
				zipOut.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}

		// The returned name has no ".zip"; the extension is added only for the cached file.
		String downloadFileName = "--" + postfix;

		ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(downloadFileName + ".zip", inStream, 10000);

		log.info("{} CsvZipFile cost:{}ms", LOG_PREFIX,totalStopwatch.elapsed(TimeUnit.MILLISECONDS));

		return Pair.of(downloadFileName, url);
	}

}
