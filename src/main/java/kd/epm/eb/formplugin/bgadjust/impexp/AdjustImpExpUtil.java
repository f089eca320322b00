/*
 * Static helpers for importing and exporting adjustment bills, shared by the import plugins. They
 * supply the column lists for import, find the custom dimensions of a model or business model, and
 * build filters for base-data lookups by model type. They also group imported detail rows into
 * logical rows by dimension combination and write per-row error messages back into the uploaded
 * workbook for download. The custom-dimension map from getCustomDimMap or getCustomDimsByModel is
 * keyed "customdimN". Both setHiddenEntryData and getRowCustomDim read detail fields under those
 * same keys, so callers should pass the map built for the same model.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 调整单导入导出工具类
 */
public class AdjustImpExpUtil {

	/**
	 * 调整类型-调整
	 */
	public static final String BILL_TYPE_ADJUST = "1";
	/**
	 * 调整类型-调整后过账
	 */
	public static final String BILL_TYPE_ADJPST = "2";

	/**
	 * Upper bound in characters on the joined error text for one sheet row in writeLog2Sheet;
	 * longer text is cut at this length.
	 */
	private static final int maxInfoSize = 1000;//每行最大信息长度

	/**
	 * Column keys for a non-budget model import. The list covers entity, account, period, the
	 * adjustment amount and custom dimensions one to six. Each call returns a new list, so a
	 * caller may change it freely.
	 */
	public static List<String> getMustInputColumns(){
		List<String> mustInputColumns = new ArrayList<>(4);
		mustInputColumns.add("entity.number");
		mustInputColumns.add("account.number");
		mustInputColumns.add("period.number");
		mustInputColumns.add("adjustdata");
		mustInputColumns.add("customdim1.number");
		mustInputColumns.add("customdim2.number");
		mustInputColumns.add("customdim3.number");
		mustInputColumns.add("customdim4.number");
		mustInputColumns.add("customdim5.number");
		mustInputColumns.add("customdim6.number");
		return mustInputColumns;
	}

	/**
	 * Column keys for a budget model import. It swaps period for budget period, adds metric and
	 * lists no custom dimensions. Each call returns a new list.
	 */
	public static List<String> getBgmMustInputColumns(){
		List<String> mustInputColumns = new ArrayList<>(5);
		mustInputColumns.add("entity.number");
		mustInputColumns.add("account.number");
		mustInputColumns.add("metric.number");
		mustInputColumns.add("budgetperiod.number");
		mustInputColumns.add("adjustdata");
		return mustInputColumns;
	}

	/**
	 * Header fields for a non-budget model import, as a fresh list on each call.
	 */
	public static List<String> getHeadHiddenColumns(){
		List<String> headHiddenColumns = new ArrayList<>(16);
		headHiddenColumns.add("applier");
		headHiddenColumns.add("company");
		headHiddenColumns.add("department");
		headHiddenColumns.add("position");
		headHiddenColumns.add("billno");
		headHiddenColumns.add("billstatus");
		headHiddenColumns.add("billtype");
		headHiddenColumns.add("applydate");
		headHiddenColumns.add("model");
		headHiddenColumns.add("bizmodel");
		headHiddenColumns.add("budgetperiods");
		headHiddenColumns.add("multperiod");
		headHiddenColumns.add("handler");
		headHiddenColumns.add("dealdate");
		headHiddenColumns.add("bgmcontroldim");
		headHiddenColumns.add("adjustrule");
		headHiddenColumns.add("dataset");
		headHiddenColumns.add("datatype");
		headHiddenColumns.add("changetype");
		headHiddenColumns.add("budgetbalance");
		headHiddenColumns.add("limitbalance");
		headHiddenColumns.add("limitbalanceshow");
		headHiddenColumns.add("beyond");
		return headHiddenColumns;
	}

	/**
	 * Detail-entry fields for a non-budget model import. It includes ordersign, finaldata and
	 * budgetdata, which setHiddenEntryData fills in after import.
	 */
	public static List<String> getDetailHiddenColumns(){
		List<String> detailHiddenColumns = new ArrayList<>(16);
		detailHiddenColumns.add("metric");
		detailHiddenColumns.add("ordersign");
		detailHiddenColumns.add("adjexplain");
		detailHiddenColumns.add("budgetdata");
		detailHiddenColumns.add("finaldata");
		detailHiddenColumns.add("submitvalue");
		detailHiddenColumns.add("budgetperiod");
		detailHiddenColumns.add("budgetbalance");
		detailHiddenColumns.add("limitbalance");
		detailHiddenColumns.add("limitbalanceshow");
		detailHiddenColumns.add("beyond");
		detailHiddenColumns.add("defaultbailorg");
		return detailHiddenColumns;
	}

	/**
	 * Header fields for a budget model import. Unlike the non-budget list, it adds year and leaves
	 * out bizmodel, adjustrule and the balance fields.
	 */
	public static List<String> getBgmHeadHiddenColumns(){
		List<String> headHiddenColumns = new ArrayList<>(16);
		headHiddenColumns.add("applier");
		headHiddenColumns.add("company");
		headHiddenColumns.add("department");
		headHiddenColumns.add("position");
		headHiddenColumns.add("billno");
		headHiddenColumns.add("billstatus");
		headHiddenColumns.add("billtype");
		headHiddenColumns.add("applydate");
		headHiddenColumns.add("model");
		headHiddenColumns.add("budgetperiods");
		headHiddenColumns.add("year");
		headHiddenColumns.add("multperiod");
		headHiddenColumns.add("handler");
		headHiddenColumns.add("dealdate");
		headHiddenColumns.add("bgmcontroldim");
		headHiddenColumns.add("dataset");
		return headHiddenColumns;
	}

	/**
	 * Detail fields for a budget model import. Period is listed here because budget models use
	 * budgetperiod instead.
	 */
	public static List<String> getBgmDetailHiddenColumns(){
		List<String> detailHiddenColumns = new ArrayList<>(16);
		detailHiddenColumns.add("ordersign");
		detailHiddenColumns.add("submitvalue");
		detailHiddenColumns.add("period");
		detailHiddenColumns.add("budgetbalance");
		detailHiddenColumns.add("limitbalance");
		detailHiddenColumns.add("limitbalanceshow");
		detailHiddenColumns.add("beyond");
		detailHiddenColumns.add("defaultbailorg");
		return detailHiddenColumns;
	}

	/**
	 * Numbers only the non-preset dimensions, in the order of the model cache's dimension list.
	 * The first becomes customdim1, the next customdim2, and so on. Preset dimensions use up no
	 * number, so the keys run without gaps.
	 */
	public static Map<String, Dimension> getCustomDimsByModel(Long modelId){
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
		Map<String, Dimension> customDimMap = new HashMap<>(dimensionList.size());
		int seq = 1;
		for (Dimension dimension : dimensionList) {
			if(!dimension.isPreset()){
				customDimMap.put("customdim" + (seq++), dimension);
			}
		}
		return customDimMap;
	}

	/**
	 * 功能描述:获取用户信息（职位、部门、公司）
	 *
	 * @param userid 用户id
	 * @return java.util.Map<java.lang.String, java.lang.String>
	 */
	public static Map<String, String> getUserInfo(Long userid){
		// Each ID defaults to "0" and stays "0" when the user has no entry row, no department or
		// no company for that department.
		String positionId = "0";
		String departmentId = "0";
		String companyId = "0";
		// Only the first entry row of the user record is read, even when the user holds several
		// positions.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
		DynamicObjectCollection userEntity = user.getDynamicObjectCollection("entryentity");
		//用户相关属性
		if(userEntity != null && userEntity.size() > 0){
			DynamicObject userObj = userEntity.get(0);
			//职位
			positionId = userObj.getString("position");
			//部门
			DynamicObject dptObj = userObj.getDynamicObject("dpt");
			if(dptObj != null){
				departmentId = dptObj.getString("id");
			}
			//公司
			if(StringUtils.isNotEmpty(departmentId)){
				// The department ID is parsed as a long here, so it must be numeric; the default
				// "0" also passes this check.
				Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(departmentId));
				if(companyMap != null){
					Object id = companyMap.get("id");
					if(id != null){
						companyId = String.valueOf(id);
					}
				}
			}
		}
		Map<String, String> userMap = new HashMap<>(3);
		userMap.put("position", positionId);
		userMap.put("department", departmentId);
		userMap.put("company", companyId);
		return userMap;
	}

	/**
	 * 功能描述:记录操作日志
	 *
	 * @param savedBillobjs 单据集合
	 * @param logInfo       日志信息
	 */
	public static void saveOperateLog(Collection<DynamicObject> savedBillobjs, StringBuilder logInfo){
		// With no saved bills, nothing is appended, not even the separator.
		if(savedBillobjs.size() == 0){
			return;
		}
		// The separator puts the bill numbers after whatever log text is already present.
		logInfo.append(";");
		List<DynamicObject> billList = Lists.newArrayList(savedBillobjs);
		String billNumbers;
		// One bill logs its own number. Several bills log the range from the first to the last in
		// the collection's iteration order, e.g. three bills A, B, C give "A到C".
		if(billList.size() == 1){
			billNumbers = billList.get(0).getString("billno");
		}else{
			String firstBillNo = billList.get(0).getString("billno");
			String lastBillNo = billList.get(billList.size() - 1).getString("billno");
			billNumbers = ResManager.loadResFormat("%1到%2", "OverallBudgetAdjustImportPlugin_14", "epm-eb-formplugin", firstBillNo, lastBillNo);
		}
		String desc = ResManager.loadResFormat("生成单据编号%1。", "OverallBudgetAdjustImportPlugin_15", "epm-eb-formplugin", billNumbers);
		logInfo.append(desc);
	}

	/**
	 * 功能描述:设置基础数据过滤条件
	 *
	 * @param qFilterList       过滤条件集合
	 * @param baseDataKey       基础数据标识
	 * @param modelId           模型id
	 */
	public static void setBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, Long modelId){
		// Member-tree base data is limited to the model and to levels above 1. Business models and
		// datasets are limited only to the model, and any other key adds no filter.
		SysDimensionEnum enumByMemberTreemodel = SysDimensionEnum.getEnumByMemberTreemodel(baseDataKey);
		if(enumByMemberTreemodel != null){
			qFilterList.add(new QFilter("model", "=", modelId));
			qFilterList.add(new QFilter("level", ">", 1));
		}else if("eb_businessmodel".equals(baseDataKey) || "eb_dataset".equals(baseDataKey)){
			qFilterList.add(new QFilter("model", "=", modelId));
		}
	}

	/**
	 * 功能描述:获取自定义维
	 *
	 * @param modelId       模型id
	 * @param bizModelId    业务模型id
	 * @return java.util.Map<java.lang.String,kd.epm.eb.common.cache.impl.Dimension>
	 */
	public static Map<String, Dimension> getCustomDimMap(Long modelId, Long bizModelId){
		// Budget model types, BG or BGM, take custom dimensions from the business model. Any other
		// model type takes every non-preset dimension of the model.
		if(AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)){
			return AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
		}else{
			return getCustomDimsByModel(modelId);
		}
	}

	/**
	 * 功能描述:为调整单设置逻辑行信息
	 *
	 * @param adjdetailentity 调整明细
	 * @param modelId         模型
	 * @param customDimMap    自定义维集合
	 * @param periodKey       期间维标识
	 * @param numberList      指定的期间顺序
	 */
	public static void setHiddenEntryData(DynamicObjectCollection adjdetailentity, Long modelId,
										  Map<String, Dimension> customDimMap, String periodKey,
										  List<String> numberList){
		//排好顺序的期间维度集合
		List<String> periodNums = new ArrayList<>(adjdetailentity.size());
		//模型存的标识为： 实体+科目 ， 预算模型为：实体+科目+指标
		Map<String, List<DynamicObject>> billDetailMap = new LinkedHashMap<>(adjdetailentity.size());

		// Budget model rows replace this per row with the dimensions of the account's dataset.
		// Other models keep the full map for every row.
		Map<String, Dimension> rowCustomDimMap = customDimMap;
		for(DynamicObject billDetail : adjdetailentity){
			//行的标识
			StringBuilder rowCustomDims = new StringBuilder();
			String entityNumber = billDetail.getString("entity.number");
			String accountNumber = billDetail.getString("account.number");
			// Rows are grouped into logical rows by a key built from entity and account, plus
			// metric and exception group in budget models, plus each custom dimension member
			// number. Period is left out on purpose, so all periods of one logical row fall into
			// one group.
			rowCustomDims.append(entityNumber).append("!!").append(accountNumber).append("!!");

			//预算模型
			if(AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)){
				String metricNumber = billDetail.getString("metric.number");
				rowCustomDims.append(metricNumber);
				//设置数据集自定义维
				Long accountId = billDetail.getLong("account.id");
				Long datasetId = AdjustHelper.getDatasetId(accountId);
				// Only custom dimensions used by the dataset of this row's account are added to
				// the key. Two accounts from different datasets can therefore produce keys of
				// different length.
				rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
				//例外行号
				String groupNum = billDetail.getString("groupnum");
				if(StringUtils.isNotEmpty(groupNum)){
					rowCustomDims.append("!!").append(groupNum);
				}
			}
			//拼接自定义维编码
			for(Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()){
				String customDimKey = customDimEntry.getKey();
				DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
				if(customDimObj != null){
					rowCustomDims.append("!!").append(customDimObj.getString("number"));
				}
			}
			//设置行内容
			String periodNum;
			// The LinkedHashMap keeps groups in the order their first row appears, which fixes the
			// logical row numbers given below.
			if(billDetailMap.containsKey(rowCustomDims.toString())){
				List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
				detailBillList.add(billDetail);
			}else{
				List<DynamicObject> detailBillList = new ArrayList<>(adjdetailentity.size());
				detailBillList.add(billDetail);
				billDetailMap.put(rowCustomDims.toString(), detailBillList);
			}
			//设置期间内容
			periodNum = billDetail.getString(periodKey + ".number");
			// Periods are collected in first-seen order with no duplicates. This becomes the
			// column order unless numberList is given.
			if(!periodNums.contains(periodNum)){
				periodNums.add(periodNum);
			}
		}
		//如果非空，按新的期间来排列调整明细
		if(CollectionUtils.isNotEmpty(numberList)){
			// A caller-supplied period order replaces the collected one. Its position of each
			// period decides the column part of ordersign.
			periodNums = numberList;
		}

		int i = 0;
		//设置每一行的排序号和最终数据
		for(Map.Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()){
			List<DynamicObject> billDetailList = billEntry.getValue();
			// A group holding more details than there are periods spills into further logical
			// rows. With 3 periods and 7 details, j=0..2 get row i, j=3..5 get i+1 and j=6 gets
			// i+2.
			for(int j = 0; j < billDetailList.size(); j++){
				if(j != 0 && j % periodNums.size() == 0){
					i++;
				}
				DynamicObject billDetail = billDetailList.get(j);
				String periodNumber = billDetail.getString(periodKey + ".number");
				// ordersign is "row:column", with a 1-based column taken from the period's place
				// in periodNums. A period missing from that list gets indexOf -1, so its column is
				// 0.
				int index = periodNums.indexOf(periodNumber);
				billDetail.set("ordersign", i + ":" + (index + 1));
				// After import the final value is the adjustment itself, and the budget value is
				// cleared.
				billDetail.set("finaldata", billDetail.getString("adjustdata"));
				billDetail.set("budgetdata", null);
			}
			// Each new group starts on a fresh logical row number after the last row used by the
			// previous group.
			i++;
		}
	}

	/**
	 * 功能描述:获取每一行的维度组合标识
	 *
	 * @param billDetail    逻辑行信息
	 * @param modelId       模型id
	 * @param customDimMap  自定义维集合
	 * @param isShowIc      是否启用内部公司
	 * @return java.lang.String
	 */
	public static String getRowCustomDim(DynamicObject billDetail, Long modelId,
											   Map<String, Dimension> customDimMap, boolean isShowIc){
		// Same as the full overload with no exception group number appended.
		return 	getRowCustomDim(billDetail, modelId, customDimMap, null, isShowIc);
	}

	/**
	 * 功能描述:获取每一行的维度组合标识
	 *
	 * @param billDetail   逻辑行信息
	 * @param modelId      模型id
	 * @param customDimMap 自定义维集合
	 * @param groupNum     例外行号
	 * @param isShowIc      是否启用内部公司
	 * @return java.lang.String
	 */
	public static String getRowCustomDim(DynamicObject billDetail, Long modelId,
											   Map<String, Dimension> customDimMap, String groupNum, boolean isShowIc){
		// Builds a "dimension@member" key joined by "!!", e.g. "<period dim>@M01!!<entity
		// dim>@E1!!<account dim>@A1!!<custom dim>@C1". Unlike setHiddenEntryData, the period is
		// part of this key, so it identifies a single cell rather than a logical row.
		StringBuilder rowCustomDims = new StringBuilder();
		String entityNumber = billDetail.getString("entity.number");
		String accountNumber = billDetail.getString("account.number");

		// 不是预算模型
		if(!AdjustUtil.isBGModel(modelId) && !AdjustUtil.isBGMModel(modelId)){
			String periodNumber = billDetail.getString("period.number");
			//期间+组织+科目+自定义维的编码
			rowCustomDims.append(SysDimensionEnum.Period.getNumber()).append("@").append(periodNumber).append("!!")
					.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
					.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber);

			//自定义维的拼接
			for(Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()){
				String customDimKey = customDimEntry.getKey();
				Dimension customDim = customDimEntry.getValue();
				DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
				if(customDimObj != null){
					rowCustomDims.append("!!").append(customDim.getNumber()).append("@").append(customDimObj.getString("number"));
				}
			}
		}else{
			// Budget models key on budget period and metric, and later use only the custom
			// dimensions of the account's dataset.
			String periodNumber = billDetail.getString("budgetperiod.number");
			String metricNumber = billDetail.getString("metric.number");
			//预算期间+组织+科目+指标
			rowCustomDims.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber)
					.append("!!").append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber)
					.append("!!").append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber)
					.append("!!").append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
			// The internal company part is added only when the caller enables it and the row has a
			// value.
			if (isShowIc) {
				String icNumber = billDetail.getString("internalcompany.number");
				if (StringUtils.isNotEmpty(icNumber)) {
					rowCustomDims.append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);
				}
			}

			Long accountId = billDetail.getLong("account.id");
			Long datasetId = AdjustHelper.getDatasetId(accountId);
			Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
			//按数据集过滤后的自定义维拼接
			for(Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()){
				String customDimKey = customDimEntry.getKey();
				Dimension customDim = customDimEntry.getValue();
				DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
				if(customDimObj != null){
					rowCustomDims.append("!!").append(customDim.getNumber()).append("@").append(customDimObj.getString("number"));
				}
			}
		}

		// The exception group number, when present, goes last with no "dimension@" prefix.
		if(StringUtils.isNotEmpty(groupNum)){
			rowCustomDims.append("!!").append(groupNum);
		}
		return rowCustomDims.toString();
	}

	/**
	 * 功能描述:获取分录缓存
	 *
	 * @param adjdetail 分录集合
	 * @param entryEntityKeys 分录entrykey
	 * @return java.util.Map<java.lang.Object, kd.bos.dataentity.entity.DynamicObject>
	 */
	public static Map<Object, DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail,
																	List<String> entryEntityKeys){
		// Delegates to AdjustHelper, indexing the detail entries by the given entry keys.
		return AdjustHelper.getCacheDynamicObject(adjdetail, entryEntityKeys);
	}

	/**
	 * 功能描述:写入错误信息至列中
	 *
	 * @param sheet    工作表
	 * @param errorMap 错误信息
	 * @param hasError 是否已有错误信息列
	 */
	public static void writeLog2Sheet(Sheet sheet, Map<Integer, Set<String>> errorMap, boolean hasError){

		// An empty error map leaves the sheet untouched; no header column is added.
		if(!errorMap.isEmpty()){

			int lastRowNum = sheet.getLastRowNum();
			// Row 0 must exist because the error header is written into its first cell below.
			if(lastRowNum < 0 || sheet.getRow(0) == null){
				sheet.createRow(0);
			}
			// 红色样式
			CellStyle redStyle = POIUtils.getErrorStyle(sheet.getWorkbook());
			redStyle.setWrapText(false);

			// moveColumns runs only when no error column exists yet. When hasError is true, the
			// current column 0 is reused and overwritten.
			if(!hasError){
				WriteExcelUtil.moveColumns(sheet, 0, 1);
			}
			sheet.setColumnWidth(0, 8000);
			// 写入错误信息标题
			Cell firstCell;
			if(hasError){
				firstCell = sheet.getRow(0).getCell(0);
			}else{
				firstCell = sheet.getRow(0).createCell(0);
			}
			firstCell.setCellValue(ResManager.loadKDString("错误信息", "ImportLogger_1", "epm-eb-business"));
			// 写入错误信息
			final int endRowIndex = sheet.getLastRowNum();
			StringBuilder sb = new StringBuilder();
			errorMap.forEach((rowIndex, infos) -> {
				if(rowIndex >= 0 && rowIndex <= endRowIndex){
					// One message per line. The joined text is cut to maxInfoSize characters, so
					// trailing messages may be lost; e.g. 1,200 characters keeps the first 1,000.
					infos.forEach(infoStr -> sb.append(infoStr).append('\n'));
					String errorInfo;
					if(sb.length() > maxInfoSize){
						errorInfo = sb.substring(0, maxInfoSize); // 截断超长信息
					}else{
						errorInfo = sb.toString();
					}
					// A row index with no physical row writes nothing, though the buffer is still
					// cleared for the next entry.
					Row row = sheet.getRow(rowIndex);
					if(row != null){
						Cell cell = row.createCell(0);
						if(cell != null){
							cell.setCellStyle(redStyle);
							cell.setCellValue(errorInfo);
						}
					}
					// Clearing the shared buffer stops messages from one row spilling into the
					// next.
					sb.setLength(0);
				}
			});
		}
	}

	/**
	 * Finds the dimension number for a column key such as "customdim2.number" by prefix. It
	 * returns an empty string when no custom dimension matches.
	 */
	public static String getCustomDimNumber(String colKey, Map<String, Dimension> customDimMap){
		String customDimNumber = "";
		// 处理自定义维
		for(Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()){
			// The trailing dot stops "customdim1" from matching "customdim10.number".
			String customDimKey = customDimEntry.getKey() + ".";
			Dimension customDim = customDimEntry.getValue();
			if(colKey.startsWith(customDimKey)){
				customDimNumber = customDim.getNumber();
				break;
			}
		}
		return customDimNumber;
	}

	/**
	 * 功能描述:设置BGM和BG基础数据查询条件
	 *
	 * @param qFilterList          请求过滤集合
	 * @param baseDataKey          基础数据标识
	 * @param colKey               列标识
	 * @param modelId              模型id
	 * @param bizModelId           业务模型id
	 */
	public static void setBGMAndBGQueryFilter(List<QFilter> qFilterList, final String baseDataKey, final String colKey,
											  final Long modelId, final Long bizModelId){
		if("epm_datatypemembertree".equals(baseDataKey)){
			// Each base-data type adds at most one filter; unlisted types add none. Data types are
			// limited to those whose long number starts with the budget prefix.
			qFilterList.add(new QFilter("longnumber", "like", "DataType!Budget%"));
		}else if("epm_versionmembertree".equals(baseDataKey)){
			qFilterList.add(new QFilter("isactual", "!=", "1"));
		}else if("epm_changetypemembertree".equals(baseDataKey)){
			// 设置调整类型
			Set<String> noIn = new HashSet<>();
			noIn.add("Occupation");
			noIn.add("Execute");
			noIn.add("ActualChanges");

			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(bizModelId);
			//排除实际调整的子项
			Member actualChangesMember = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(),
					viewIds.get(SysDimensionEnum.ChangeType.getNumber()), "ActualChanges");
			// In BGMD models the leaf members under ActualChanges are excluded too. The lookup
			// uses the change-type view bound to the business model.
			if(ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null){
				List<String> actualChangesLeafMemNumbers = actualChangesMember
						.getLeaf().stream().map(BaseCache::getNumber)
						.collect(Collectors.toList());
				noIn.addAll(actualChangesLeafMemNumbers);
			}
			qFilterList.add(new QFilter("number", "not in", noIn));
		}else if("epm_entitymembertree".equals(baseDataKey)){
			qFilterList.add(new QFilter("number", "!=", "RatePreset"));
		}else if("epm_userdefinedmembertree".equals(baseDataKey)){
			// 根据自定义维标识确定维度
			qFilterList.add(new QFilter("dimension.number", "=", getCustomDimNumber(colKey, getCustomDimMap(modelId, bizModelId))));
		}else if("epm_metricmembertree".equals(baseDataKey)){
			// Metrics are limited to currency, non-monetary and rate data types.
			Set<String> metricMemNums = new HashSet<>(3);
			metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
			metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
			metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());
			qFilterList.add(new QFilter("datatype", "in", metricMemNums));
		}
	}

	public static Member getMember(final String dimensionNumber, final Long viewId, final Long memberId,
								   final IModelCacheHelper modelCacheHelper){
		// Reads the member from the model cache by dimension number, view and member ID.
		return modelCacheHelper.getMember(dimensionNumber, viewId, memberId);
	}

	/**
	 * 功能描述:设置EB基础数据查询条件
	 *
	 * @param qFilterList 请求过滤集合
	 * @param baseDataKey 基础数据标识
	 * @param colKey      列标识
	 * @param modelId     模型id
	 */
	public static void setEBQueryFilter(final List<QFilter> qFilterList, final String baseDataKey, final String colKey,
										final Long modelId){
		// Same filters as the budget-model version for version, entity and custom dimensions. Data
		// type, change type and metric get no filter, and custom dimensions come from the model
		// rather than the business model.
		if("epm_versionmembertree".equals(baseDataKey)){
			qFilterList.add(new QFilter("isactual", "!=", "1"));
		}else if("epm_entitymembertree".equals(baseDataKey)){
			qFilterList.add(new QFilter("number", "!=", "RatePreset"));
		}else if("epm_userdefinedmembertree".equals(baseDataKey)){
			// 根据自定义维标识确定维度
			qFilterList.add(new QFilter("dimension.number", "=", getCustomDimNumber(colKey, getCustomDimsByModel(modelId))));
		}
	}

	/**
	 * 功能描述:数值列按两位小数写入单元格
	 *
	 * @param entryGroup 分录列组信息
	 * @param entryRow   逻辑行信息
	 * @param row        表格行信息
	 */
	public static void scaleBigDecimal(final BillColGroup entryGroup, final DynamicObject entryRow, final Row row){
		// Only DecimalCol values are rewritten. Their value is taken as a numeric string and
		// written back as text rounded half-up to two places, e.g. "12.345" becomes "12.35".
		for(ExcelCol col : entryGroup.getBaseCols().values()){
			Object val = col.getVal(entryRow);
			if(col instanceof DecimalCol){
				BigDecimal data = new BigDecimal((String)val);
				// Creates the cell if the row lacks one, so the rounded value is always written.
				Cell cell = row.getCell(col.getColIndex(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				cell.setCellValue(data.setScale(2, RoundingMode.HALF_UP).toString());
			}
		}
	}

	/**
	 * 功能描述:获取按照维度组合标识分组的行号map
	 *
	 * @param detailObjMap  逻辑行描述信息
	 * @param modelId       模型id
	 * @param customDimMap  自定义维信息
	 * @param isShowIc      是否启用内部公司
	 * @return java.util.Map<java.lang.String, java.util.List < java.lang.Integer>>
	 */
	public static Map<String, List<Integer>> getRowCustomDimMap(Map<Integer, DynamicObject> detailObjMap,
																Long modelId, Map<String, Dimension> customDimMap, boolean isShowIc){
		// Groups sheet row numbers by the cell-level key from getRowCustomDim. A list with more
		// than one row number means those rows share one dimension combination.
		Map<String, List<Integer>> fileCustomDimMap = new HashMap<>(detailObjMap.size());
		Set<Map.Entry<Integer, DynamicObject>> entries = detailObjMap.entrySet();
		for(Map.Entry<Integer, DynamicObject> entry : entries){
			Integer key = entry.getKey();
			DynamicObject value = entry.getValue();
			// No exception group number is passed, so rows differing only by group number get the
			// same key.
			String rowCustomDim = getRowCustomDim(value, modelId, customDimMap, isShowIc);
			List<Integer> integers = fileCustomDimMap.get(rowCustomDim);
			if(integers == null){
				integers = new ArrayList<>(10);
			}
			integers.add(key);
			fileCustomDimMap.put(rowCustomDim, integers);
		}
		return fileCustomDimMap;
	}

	public static void downErrorFile(IFormView view, Map<String, Object> returnData, Map<Integer, Set<String>> errorRow,
                                     boolean hasError) {
        // Without a workbook under "sheets", neither the error column nor the download is
        // produced.
        Object sheets = returnData.get("sheets");
        if (sheets != null) {
            // Errors are written into the first sheet only, then the whole workbook is offered for
            // download under a localized file name.
            Sheet sheet = ((Workbook) sheets).getSheetAt(0);
            writeLog2Sheet(sheet, errorRow, hasError);
            WriteExcelUtil.downFile(view, (Workbook) sheets, ResManager.loadKDString("调整明细分录导入错误信息.xlsx", "BaseEbAdjustBillEditPlugin_38", "epm-eb-formplugin"));
        }
    }

    /**
     * Maps each dimension number to the view that the business model uses for it, read from the
     * model cache.
     */
    public static Map<String, Long> getDimBaseViewMap(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(bizModelId);
        return viewIds;
    }
}
