/*
 * Imports an Excel sheet of dimension member mappings into one stored mapping record, either
 * replacing its entries or merging new rows into them. importByStream builds an ItemImportConfig
 * and checks the header row. It copies the sheet into an error workbook, then getImportData parses
 * data rows from row index 3 onward and checks duplicates and wildcard prefix overlaps.
 * dealImportRangeAndName and checkMember resolve business data and dimension members through
 * queries keyed by the numbers that beforeLoadMember gathered into the config's shared maps.
 * Errors go into column 0 of the error sheet: if none are found, update merges, sorts, renumbers
 * and saves the entries; otherwise the error workbook is offered for download.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.DimMappingIsContainEnum;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.exception.EpmBizException;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 维度成员映射导入
 */
public class DimMappingImportUtils {

	/**
	 * Used to record query failures before they are rethrown as business exceptions.
	 */
	private static final Log log = LogFactory.getLog(DimMappingImportUtils.class);

	/**
	 * Keys read from the import configuration map; the business data entries name entity numbers,
	 * and the three use flags are parsed with Boolean.parseBoolean, so anything but "true"
	 * (case-insensitive) means off.
	 */
	public static final String BUSINESS_BASE_DATA = "businessbasedata";
	public static final String BUSINESS_BASE_EXT_DATA = "businessbasedataext";
	public static final String USE_ASSIST_DATA = "useassistdata";
	public static final String USE_MORE_DATA = "usemorebussdata";
	public static final String USE_MORE_ASSIST_DATA = "usemoreassistdata";

	/**
	 * Keys for the model, business model, view and dimension values in the configuration map; the
	 * model ids are parsed as longs, and an empty value becomes 0.
	 */
	public static final String MODEL_ID = "modelId";
	public static final String BUS_MODEL_ID = "busModelId";
	public static final String VIEW_ID = "viewId";
	public static final String DIMENSION_NUMBER = "dimnumber";

	/**
	 * Organisation entities; dealEntityNumber swaps each plain entity for its structure entity
	 * before querying, and getOrgView maps both forms to an org view type.
	 */
	public static final String BOS_ORG = "bos_org";
	public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
	public static final String ADMIN_ORG = "bos_adminorg";
	public static final String ADMIN_ORG_STRUCTURE = "bos_adminorg_structure";

	// 基础资料
	public static final int INDEX_ID = 0;
	/**
	 * In dealImportRangeAndName the queried columns are id, number, name, so index 1 reads the
	 * business number used as map key and index 2 holds the name.
	 */
	public static final int INDEX_NAME = 1;

	/**
	 * Upper bound on the entry count after merging, checked in update; 30_0000 is 300000, so the
	 * error message shows 300000 / 10000 = 30 (in units of ten thousand).
	 */
	public static int MAX_SIZE = 30_0000;

	/**
	 * Each call returns a fresh instance; the per-import state lives in the ItemImportConfig built
	 * inside importByStream, not in this object.
	 */
	public static DimMappingImportUtils get() {
		return new DimMappingImportUtils();
	}

	/**
	 * Returns true only when every row passed and update saved the record; on row errors it offers
	 * the error workbook and appends a per-file line to errorMsg, returning false; a missing
	 * mapping record or a non-Excel file throws instead.
	 */
	public boolean importByStream(@NotNull IFormView view, @NotNull IDataModel dataModel,
								  @NotNull TempFileCacheDownloadable.Content content, @NotNull Map<String, String> importConfigMap, StringBuilder errorMsg, Set<Long> bussModelIds) {
		Workbook dataBook = null;
		// Holds the copy of the data sheet whose column 0 collects one error message per row.
		Workbook errorBook = null;
		boolean result = false;
		try {
			errorBook = new XSSFWorkbook();
			// Runs first so that a bos_org business data entry is rewritten to its structure
			// entity before entityNumber is read below.
			this.dealImportConfigMap(importConfigMap);
			String modelIdText = importConfigMap.get(MODEL_ID);
			String busModelIdText = importConfigMap.get(BUS_MODEL_ID);
			String viewIdText = importConfigMap.get(VIEW_ID);

			ItemImportConfig config = new ItemImportConfig();
			// The form's app id is resolved to the app's own id, later used with the entity name
			// to write the operation log.
			config.bizAppId = AppMetadataCache.getAppInfo(view.getFormShowParameter().getAppId()).getId();
			config.bizEntityNumber = dataModel.getDataEntityType().getName();
			config.modelId = StringUtils.isNotEmpty(modelIdText) ? Long.parseLong(modelIdText) : 0L;
			config.busModelId = StringUtils.isNotEmpty(busModelIdText) ? Long.parseLong(busModelIdText) : 0L;
			config.dimNumber = importConfigMap.get(DIMENSION_NUMBER);
			Long viewId = null;
			// Dimensions listed in View.NoViewDimNums get no view; for the others the view is
			// looked up by business model and dimension number, and may still be null if none is
			// found.
			if (!View.NoViewDimNums.contains(config.dimNumber)) {
				IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(config.modelId);

				viewId = modelCache.getViewByBusModelAndDimNumber(config.busModelId, config.dimNumber);
			}
			config.viewId = viewId;
			// The record id must be present as a numeric string; a missing or non-numeric value
			// throws NumberFormatException before anything is read.
			config.itemMappingId = Long.valueOf(importConfigMap.get("primaryKeyValue"));
			config.entityNumber = importConfigMap.get(BUSINESS_BASE_DATA);
			config.extEntityNumber = importConfigMap.get(BUSINESS_BASE_EXT_DATA);
			// A gl_org assist entity is handled as bos_org, so its numbers are queried through the
			// org entity.
			if ("gl_org".equals(config.extEntityNumber))
				config.extEntityNumber = "bos_org";
			config.hasMoreData = this.hasUseMoreBizData(importConfigMap);
			config.hasAssistData = this.hasUseAssistData(importConfigMap);
			config.hasMoreAssistData = this.hasUseMoreAssistBizData(importConfigMap);
			// Only the exact string "true" switches on create-org mode, which adds the create-org
			// columns and keys rows by business number plus create-org number.
			config.isCreateOrg = (importConfigMap.get("isCreateOrg") != null && "true".equals(importConfigMap.get("isCreateOrg")));
			DynamicObject itemMapping = this.getItemMapping(config.itemMappingId);
			if (itemMapping == null) {
				throw new KDBizException(
						ResManager.loadResFormat("文件%1导入的维度成员映射记录不存在，请检查。", "DimMappingImportUtils_0", "epm-eb-formplugin",
								new Object[]{content.getFilename()}));
			}

			// A free-type record uses the short four-column layout and skips member checks; any
			// other record uses the full mapping layout.
			config.hasItemMapping = !itemMapping.getBoolean("isfreetype");
			try {
				// Any failure to parse the stream, whatever its cause, is reported as the file not
				// being Excel.
				dataBook = WorkbookFactory.create(content.getInputStream());
			} catch (Exception ex) {
				throw new KDBizException(ResManager.loadResFormat("文件“%1”不是Excel格式，请检查。", "DimMappingImportPlugin_2",
						"epm-eb-formplugin", new Object[]{content.getFilename()}));
			}
			Sheet sheet = dataBook.getSheetAt(0);
			// Validates the header row (row index 2) against getHeadInfo before any data row is
			// read.
			this.checkStyle(config, sheet, content.getFilename());
			POIUtils.POIConfig poiConfig = new POIUtils.POIConfig();
			// The copy starts at column 1 and drops styles; column 0 of the copied sheet is where
			// row errors are written later.
			poiConfig.getSheetConfig(0).COPY_ColBeginIndex = 1;
			poiConfig.getSheetConfig(0).COPY_Style = false;
			poiConfig.getSheetConfig(0).rowConfig.cellConfig.COPY_Style = false;
			POIUtils.get().copyBook(dataBook, errorBook, poiConfig);
			Sheet errorSheet = errorBook.getSheetAt(0);
			config.errorBook = errorBook;
			config.errorSheet = errorSheet;

			// Cover mode decides both whether existing entries take part in wildcard checks and
			// whether update clears the entries first.
			boolean hasCover = hasCover(dataModel);
			// Parsing, business data resolution and row checks all happen here; the returned list
			// holds only rows that passed the row checks.
			List<DimMappingImportUtils.ItemMapping> mappings = this.getImportData(config, sheet, itemMapping, hasCover);

			// Must run after getImportData, whose beforeLoadMember calls filled the member number
			// set this method queries.
			this.checkMember(config, mappings);

			// Errors may come from any earlier step, since each one writes to the error sheet
			// instead of throwing.
			if (this.checkErrorInfo(config)) {
				result = this.update(itemMapping, config, mappings, hasCover);
				// Only imports on the Entity dimension report their business model id back to the
				// caller's set.
				if (SysDimensionEnum.Entity.getNumber().equals(config.dimNumber))
					bussModelIds.add(config.busModelId);
			} else {
				// The error file is offered only on failure, and the message lists each failed
				// file on its own line.
				POIUtils.downloadFile(view, config.errorBook);
				if (errorMsg.length() > 0)
					errorMsg.append("\r\n");
				errorMsg.append(
						ResManager.loadResFormat("文件%1导入失败，请查看失败详情。", "TaskDispatchImportPlugin_2", "epm-eb-formplugin",
								new Object[]{content.getFilename()}));
			}
		} finally {
			// Both workbooks are closed on every exit path, including thrown exceptions.
			POIUtils.safeClose(new Closeable[]{dataBook, errorBook});
		}

		return result;
	}

	/**
	 * Resolves the business and assist numbers gathered in bizNumberMap to ids and names, finds
	 * which matched records have children, and writes ids, names, ranges and create-org names onto
	 * each row. Runs before the row checks, since checkMapping reads bizId in create-org mode.
	 */
	private void dealImportRangeAndName(ItemImportConfig config, List<ItemMapping> mappings) {
		// Free-type records have no ranges or names to fill.
		if (!config.hasItemMapping) {
			return;
		}

		QFBuilder builder = new QFBuilder();
		// Collects matched ids across every entity processed so far; these feed the parent lookup
		// that fills noLeafIds.
		Set<Long> bizIds = Sets.newLinkedHashSet();
		Set<Long> noLeafIds = Sets.newLinkedHashSet();
		// Maps a create-org number to its name, filled only in create-org mode.
		Map<String, String> createOrgmaps = new HashMap<>();
		for (Map.Entry<String, Map<String, Object[]>> entry : config.getBizNumberMap().entrySet()) {
			String entityNumber = dealEntityNumber(entry.getKey());
			Map<String, Object[]> bizNumbers = entry.getValue();
			// Query column order matters: rows are read by position as id (0), number (1), name
			// (2), and in create-org mode createorg.number (3) and createorg.name (4).
			String fields = "id,number,name";
			Boolean isCreateOrg = config.isCreateOrg
					&& BgControlConstant.CREATEORG_BASEDATAS.contains(entityNumber);
			if (isCreateOrg) {
				fields += ",createorg.number,createorg.name";
			}

			builder.clear();
			builder.add(new QFilter("number", "in", bizNumbers.keySet()));
			// Org structure rows carry the org in an org.* reference, so the query switches fields
			// and filter, restricts to the matching org view and keeps only unfrozen rows.
			if (BOS_ORG_STRUCTURE.equalsIgnoreCase(entityNumber)
					|| ADMIN_ORG_STRUCTURE.equalsIgnoreCase(entityNumber)) {
				fields = "org.id,org.number,org.name";
				builder.clear();
				builder.add(new QFilter("org.number", "in", bizNumbers.keySet()));
				builder.add(new QFilter("view", "=", getOrgView(entityNumber)));
				builder.add(new QFilter("isfreeze", "=", '0'));
			}
			// The parent field name, if the entity has one, drives the second query that finds
			// records with children.
			String pField = hasLevel(entityNumber);
			try (DataSet ds = QueryServiceHelper.queryDataSet(entityNumber, entityNumber, fields, builder.toArrays(),
					null)) {
				if (ds != null) {
					for (Row row : ds) {
						// Replaces the null placeholder for each found number with {id, name};
						// numbers not found keep a null value, which leaves the row's bizId at 0.
						bizNumbers.put(row.getString(INDEX_NAME), new Object[]{row.getLong(INDEX_ID), row.getString(2)});
						if (isCreateOrg) {
							// In create-org mode the same record is also stored under
							// number_createOrgNumber, which is the key rows use when their entity
							// is a create-org entity.
							bizNumbers.put(row.getString(INDEX_NAME) + "_" + row.getString(3),
                                    new Object[]{row.getLong(INDEX_ID), row.getString(2)});
							createOrgmaps.put(row.getString(3), row.getString(4));
						}
						bizIds.add(row.getLong(INDEX_ID));
					}
				}
			} catch (Exception ex) {
				log.error(ex);
				throw new KDBizException(
						ResManager.loadResFormat("多类别业务基础资料：%1的编码查询失败。", "DimMappingImportPlugin_45",
								"epm-eb-formplugin", new Object[]{entityNumber}));
			}
			// Finds every record whose parent is one of the matched ids; those parents are
			// non-leaf, which decides the default range below.
			if (StringUtils.isNotEmpty(pField) && !bizIds.isEmpty()) {
				builder.clear();
				builder.add(new QFilter(pField, "in", bizIds));
				if (BOS_ORG_STRUCTURE.equalsIgnoreCase(entityNumber)
						|| ADMIN_ORG_STRUCTURE.equalsIgnoreCase(entityNumber)) {
					builder.add(new QFilter("view", "=", getOrgView(entityNumber)));
					builder.add(new QFilter("isfreeze", "=", '0'));
				}
				try (DataSet ds = QueryServiceHelper.queryDataSet(entityNumber, entityNumber, pField, builder.toArrays(),
						null)) {
					if (ds != null) {
						for (Row row : ds) {
							noLeafIds.add(row.getLong(pField));
						}
					}
				} catch (Exception ex) {
					log.error(ex);
					throw new KDBizException(
							ResManager.loadResFormat("多类别业务基础资料：%1的编码查询失败。", "DimMappingImportPlugin_45",
									"epm-eb-formplugin", new Object[]{entityNumber}));
				}
			}
		}

		for (DimMappingImportUtils.ItemMapping item : mappings) {
			// With multi-type data each row names its own entity; otherwise every row uses the
			// configured entity.
			String entityNumber = config.hasMoreData ? item.entityNumber : config.entityNumber;
			Map<String, Object[]> bizNumbers = config.getBizNumberMap().get(entityNumber);
			// Create-org entities are looked up by number_createOrgNumber, others by number alone,
			// matching the keys written above.
			Object[] bizObj = (bizNumbers != null) ? ((config.isCreateOrg
					&& BgControlConstant.CREATEORG_BASEDATAS.contains(entityNumber))
					? bizNumbers.get(item.bizNumber + "_" + item.createOrgNumber) : bizNumbers.get(item.bizNumber))
					: null;
			if (bizObj != null && bizObj.length > 0) {
				item.bizId = (Long) bizObj[0];
				item.bizName = (String) bizObj[1];
			}

			// Wildcard rows carry no range; a row like "10%" is stored with an empty range.
			if (item.wildcard) {
				item.range = "";
			} else {
				if (item.isCheckRangeDetail()) {
					// Only single-type rows whose record has children keep the range from the
					// sheet, and if the sheet left it empty they get the ALL_EXCLUDE index.
					if (!item.wildcard && !config.hasMoreData && noLeafIds.contains(item.bizId)) {
						if (StringUtils.isEmpty(item.range)) {
							// 不传时，生成全部剔除
							item.range = String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex());
						}
					} else if (item.isCheckRangeDetail()) {
						item.range = String.valueOf(RangeEnum.ONLY.getIndex());
					}
				}
			}

			if (config.hasAssistData) {
				// The assist entity comes from the row when multi-type assist data is on,
				// otherwise from the configuration.
				String extEntityNumber = config.hasMoreAssistData ? item.extEntityNumber : config.extEntityNumber;
				bizNumbers = config.getBizNumberMap().get(extEntityNumber);
				bizObj = (bizNumbers != null) ? bizNumbers.get(item.extBizNumber) : null;
				if (bizObj != null && bizObj.length > 0) {
					item.extBizId = (Long) bizObj[0];
					item.extBizName = (String) bizObj[1];
				}
			}
			Boolean isCreateOrg = config.isCreateOrg
					&& BgControlConstant.CREATEORG_BASEDATAS.contains(entityNumber);
			// The create-org name is taken from the database only when the row's create-org number
			// was found; otherwise the name from the sheet stays.
			if (isCreateOrg && StringUtils.isNotEmpty(item.createOrgNumber)
					&& StringUtils.isNotEmpty(createOrgmaps.get(item.createOrgNumber))) {
				item.createOrgName = createOrgmaps.get(item.createOrgNumber);
			}
		}
	}

	
	/**
	 * True only when the radio group value maps to the cover import type; all other values mean
	 * merge.
	 */
	protected boolean hasCover(@NotNull IDataModel dataModel) {
		ImportEnum importType = ImportEnum.getEnum(this.getImportType(dataModel));
		return ImportEnum.IMPORTTYPE_COVER == importType;
	}

	
	/**
	 * Throws when the header row is missing, has more cells than expected headers, or has a
	 * present cell that does not contain its expected title.
	 */
	protected void checkStyle(@NotNull ItemImportConfig config, @NotNull Sheet sheet, String fileName) {
		try {
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(0);
			Cell cell = row != null ? row.getCell(0) : null;
			if (cell != null && !cell.getStringCellValue().contains("")) {

			}

			// Row index 2 is the header row; rows 0 and 1 come before it, and data starts at row
			// index 3.
			row = sheet.getRow(2);
			if (row == null) {
				throw new KDBizException(
						ResManager.loadResFormat("文件“%1”没有获取到表头行，请检查。", "DimMappingImportPlugin_26",
								"epm-eb-formplugin", new Object[]{fileName}));

			}

			String[] heads = getHeadInfo(config);
			// Extra header cells beyond the expected layout make the file invalid; fewer cells are
			// not rejected here.
			if (row.getLastCellNum() > heads.length) {
				throw new KDBizException(
						ResManager.loadResFormat("文件“%1”导入的数据格式不正确。", "DimMappingImportPlugin_25",
								"epm-eb-formplugin", new Object[]{fileName}));

			}
			for (int i = 0; i < heads.length; i++) {
				cell = row.getCell(i);
				// Absent header cells and the last expected header are not compared; a present
				// cell must contain, not equal, its expected title.
				if (i != heads.length - 1 && (cell != null && !cell.getStringCellValue().contains(heads[i]))) {
					cell = row.getCell(i);
					if (cell == null || !cell.getStringCellValue().contains(heads[i])) {
						throw new KDBizException(
								ResManager.loadResFormat("文件“%1”导入的数据格式不正确。", "DimMappingImportPlugin_25",
										"epm-eb-formplugin", new Object[]{fileName}));

					}
				}
			}
		} catch (Exception e) {
			// Any exception in the block, including the header errors thrown above and a non-text
			// cell whose getStringCellValue throws, surfaces as this format error.
			throw new KDBizException(ResManager.loadResFormat("文件“%1”导入的数据格式不正确。", "DimMappingImportPlugin_25",
					"epm-eb-formplugin", new Object[]{fileName}));
		}
	}

	
	/**
	 * Rewrites the business data entry in place so every later reader of the map sees the
	 * structure entity.
	 */
	protected void dealImportConfigMap(@NotNull Map<String, String> importConfigMap) {
		String entityNumber = importConfigMap.get(BUSINESS_BASE_DATA);
		if (BOS_ORG.equalsIgnoreCase(entityNumber)) {

			importConfigMap.put(BUSINESS_BASE_DATA, dealEntityNumber(BOS_ORG));
		}
	}

	/**
	 * Maps bos_org to bos_org_structure and bos_adminorg to bos_adminorg_structure; null becomes
	 * "" and any other value is returned unchanged.
	 */
	public static String dealEntityNumber(String entityNumber) {
		if (entityNumber == null) {
			return "";
		}
		switch (entityNumber) {
			case BOS_ORG:
				return BOS_ORG_STRUCTURE;
			case ADMIN_ORG:
				return ADMIN_ORG_STRUCTURE;
			default:
				break;
		}
		return entityNumber;
	}

	/**
	 * Returns "parent" or "parentid", whichever the entity defines with a non-empty alias (parent
	 * wins), or null when neither exists or the entity number is empty.
	 */
	private String hasLevel(String entityNumber) {
		if (StringUtils.isEmpty(entityNumber)) {
			return null;
		}
		// An empty object of the entity is created only to read its type's property list; nothing
		// is saved.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
		IDataEntityProperty parent = properties.get("parent");
		IDataEntityProperty parentId = properties.get("parentid");
		String field = null;
		if (parent != null && !parent.getAlias().isEmpty()) {
			field = "parent";
		} else if (parentId != null && !parentId.getAlias().isEmpty()) {
			field = "parentid";
		}
		return field;
	}

	
	/**
	 * These three flags are read from the configuration map; a missing value reads as false.
	 */
	protected boolean hasUseAssistData(@NotNull Map<String, String> importConfigMap) {
		return Boolean.parseBoolean(importConfigMap.get(USE_ASSIST_DATA));
	}

	
	protected boolean hasUseMoreBizData(@NotNull Map<String, String> importConfigMap) {
		return Boolean.parseBoolean(importConfigMap.get(USE_MORE_DATA));
	}

	private boolean hasUseMoreAssistBizData(@NotNull Map<String, String> importConfigMap) {
		return Boolean.parseBoolean(importConfigMap.get(USE_MORE_ASSIST_DATA));
	}

	
	/**
	 * The import mode comes from the form's radio group value and is mapped to ImportEnum by
	 * hasCover.
	 */
	protected String getImportType(@NotNull IDataModel model) {
		return (String) model.getValue("radiogroupfield");
	}

	/**
	 * Builds the expected header titles in the same order that loadRowData reads columns. The
	 * plain mapped layout has nine columns: name, number, range, actual name and code, budget name
	 * and code, relation, remark. Multi-type data adds two leading columns and drops range (ten),
	 * create-org adds two, assist data adds two and multi-type assist two more. Free-type records
	 * use four columns.
	 */
	protected static String[] getHeadInfo(@NotNull DimMappingImportUtils.ItemImportConfig config) {
		List<String> heads = Lists.newLinkedList();
		if (config.hasItemMapping) {
			// 无自由态维度
			if (config.hasMoreData) {
				heads.add(ResManager.loadKDString("多类别业务基础资料名称", "DimMemberMappingListPlugin_36",
						"epm-eb-formplugin", new Object[0]));
				heads.add(ResManager.loadKDString("多类别业务基础资料编码*", "DimMemberMappingListPlugin_37",
						"epm-eb-formplugin", new Object[0]));
			}
			heads.add(ResManager.loadKDString("业务基础资料名称", "DimMappingImportPlugin_39", "epm-eb-formplugin",
					new Object[0]));
			heads.add(ResManager.loadKDString("业务基础资料编码*", "DimMappingImportPlugin_40", "epm-eb-formplugin",
					new Object[0]));
			if (!config.hasMoreData) {
				heads.add(ResManager.loadKDString("范围", "DimMemberMappingListPlugin_47", "epm-eb-formplugin",
						new Object[0]));
			}
			if (config.isCreateOrg) {
				heads.add(ResManager.loadKDString("创建组织名称", "DimMemberMappingListPlugin_48", "epm-eb-formplugin",
						new Object[0]));
				heads.add(ResManager.loadKDString("创建组织编码", "DimMemberMappingListPlugin_49", "epm-eb-formplugin",
						new Object[0]));
			}

			heads.add(ResManager.loadKDString("实际数维度成员名称", "DimMemberMappingListPlugin_38", "epm-eb-formplugin",
					new Object[0]));
			heads.add(ResManager.loadKDString("实际数维度成员内码", "DimMemberMappingListPlugin_39", "epm-eb-formplugin",
					new Object[0]));
			heads.add(ResManager.loadKDString("预算数维度成员名称", "DimMemberMappingListPlugin_40", "epm-eb-formplugin",
					new Object[0]));
			heads.add(ResManager.loadKDString("预算数维度成员内码", "DimMemberMappingListPlugin_41", "epm-eb-formplugin",
					new Object[0]));
			if (config.hasAssistData) {
				if (config.hasMoreAssistData) {
					heads.add(ResManager.loadKDString("多类别辅助业务基础资料名称", "DimMappingImportUtils_7", "epm-eb-formplugin",
							new Object[0]));
					heads.add(ResManager.loadKDString("多类别辅助业务基础资料编码", "DimMappingImportUtils_8",
							"epm-eb-formplugin", new Object[0]));
				}
				heads.add(ResManager.loadKDString("辅助业务基础资料名称", "DimMappingImportUtils_9", "epm-eb-formplugin",
						new Object[0]));
				heads.add(ResManager.loadKDString("辅助业务基础资料编码", "DimMappingImportUtils_10", "epm-eb-formplugin",
						new Object[0]));
			}
			heads.add(ResManager.loadKDString("预实映射成员关系", "DimMemberMappingListPlugin_42", "epm-eb-formplugin",
					new Object[0]));
			heads.add(ResManager.loadKDString("备注", "DimMemberMappingListPlugin_51", "epm-eb-formplugin",
					new Object[0]));
		} else {
			// 自由态维度
			heads.add(ResManager.loadKDString("业务基础资料名称", "DimMappingImportPlugin_39", "epm-eb-formplugin",
					new Object[0]));
			heads.add(ResManager.loadKDString("业务基础资料编码*", "DimMappingImportPlugin_40", "epm-eb-formplugin",
					new Object[0]));
			heads.add(ResManager.loadKDString("辅助业务基础资料名称", "DimMappingImportUtils_9", "epm-eb-formplugin",
					new Object[0]));
			heads.add(ResManager.loadKDString("辅助业务基础资料编码", "DimMappingImportUtils_10", "epm-eb-formplugin",
					new Object[0]));
		}
		return heads.toArray(new String[0]);
	}

	/**
	 * Returns the org-unit view type for bos_org or its structure, the administrative view type
	 * for bos_adminorg or its structure, and null for any other entity.
	 */
	public static Integer getOrgView(@NotNull String entityNumber) {
		Integer orgView = null;
		switch (entityNumber) {
			case BOS_ORG:
			case BOS_ORG_STRUCTURE:
				orgView = Integer.valueOf(OrgViewTypeEnum.IS_ORGUNIT.getViewType());
				break;
			case ADMIN_ORG:
			case ADMIN_ORG_STRUCTURE:
				orgView = Integer.valueOf(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType());
				break;
		}

		return orgView;
	}

	
	/**
	 * For mapped records, loads the actual and budget members named in the sheet, checks business
	 * data rows that were not found, and writes per-row errors. It also sets member ids and names
	 * and derives the relation flag when both members are valid.
	 */
	protected void checkMember(@NotNull DimMappingImportUtils.ItemImportConfig config,
							   @NotNull List<DimMappingImportUtils.ItemMapping> mappings) {
		if (!config.hasItemMapping) {
			return;
		}

		// The model must exist; the shownumber column is fetched but only the presence of a row is
		// used.
		DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id, shownumber",
				new QFilter[]{new QFilter("id", "=", config.modelId)});
		if (model == null) {
			throw new KDBizException(
					ResManager.loadKDString("体系不存在，请检查。", "DimMappingImportUtils_3", "epm-eb-formplugin",
							new Object[0]));
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(config.modelId);
		Dimension dimension = modelCache.getDimension(config.dimNumber);
		if (dimension == null) {
			throw new KDBizException(ResManager.loadResFormat("指定编码为%1的维度不存在。", "DimMappingImportUtils_4",
                    "epm-eb-formplugin", new Object[]{config.dimNumber}));
		}

		// Members are read from the view member table only when the dimension uses views and the
		// model is not an EB model; otherwise from the dimension's own member entity.
		boolean hasView = !View.NoViewDimNums.contains(config.dimNumber) && !modelCache.getModelobj().isModelByEB();
		QFBuilder builder = new QFBuilder();
		boolean hasAccount = SysDimensionEnum.Account.getNumber().equals(config.dimNumber);
		Set<String> busModelNum = Sets.newLinkedHashSet();
		// Account members also fetch their dataset so that members outside the business model can
		// be told apart from unknown numbers.
		String fields = hasAccount ? "id,number,name,parent,dataset.id"
				: (hasView ? "memberid,number,name,parent" : "id,number,name,parent");
		builder.clear();
		String memberModel;
		if (!hasView) {
			memberModel = dimension.getMemberModel();
			// The number filter uses the keys of memberMap, so beforeLoadMember must have run for
			// every row before this query.
			this.addQueryDimMemberBuilder(config, dimension, builder);
		} else {
			memberModel = "eb_viewmember";
			builder.add(new QFilter("view", "=", config.viewId));
			this.addQueryDimMemberBuilder(config, dimension, builder);
		}
		// Declared outside the row loop, so they keep the last looked-up values; the relation step
		// below only runs when both numbers were set on the current row.
		Object[] acmember = new Object[0];
		Object[] bgmember = new Object[0];
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryDimMember", memberModel, fields, builder.toArrays(),
				null)) {
			if (ds != null) {
				// In non-EB models an account member counts only if its dataset belongs to the
				// business model; other matching numbers go to busModelNum to produce a specific
				// error.
				if (hasAccount && !modelCache.getModelobj().isModelByEB()) {
					Set<Long> datasetIds = new HashSet<>(
							BusinessModelServiceHelper.getInstance().queryDataSetIds(config.busModelId));
					for (Row row : ds) {
						if (datasetIds.contains(row.getLong("dataset.id"))) {
							// Replaces the null placeholder with {id, name, parent}; numbers not
							// found stay null and are reported below.
							config.getMemberMap().put(row.getString("number"),
									new Object[]{row.getLong("id"), row.getString("name"), row.getString("parent")});
						} else {
							busModelNum.add(row.getString("number"));
						}
					}
				} else {
					for (Row row : ds) {
						if (hasView) {
							config.getMemberMap().put(row.getString("number"),
									new Object[]{row.getLong("memberid"), row.getString("name"),
											row.getString("parent")});
						} else {
							config.getMemberMap().put(row.getString("number"),
									new Object[]{row.getLong("id"), row.getString("name"), row.getString("parent")});
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("指定编码为%1的维度成员编码查询失败。", "DimMappingImportUtils_5",
					"epm-eb-formplugin", new Object[]{dimension.getNumber()}));
		}

		StringBuilder msg = new StringBuilder();
		// Rows whose business number matched no record; these stay importable as free text, but
		// must be unique and carry a name.
		List<DimMappingImportUtils.ItemMapping> noExistItems = mappings.stream()
				.filter(m -> IDUtils.isEmptyLong(m.bizId)).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(noExistItems)) {
			Set<String> bizMemberRangeSet = new HashSet<>(noExistItems.size());
			for (DimMappingImportUtils.ItemMapping itemMapping : noExistItems) {
				msg.setLength(0);
				// The duplicate key is number@range, or number@% for wildcards, plus the assist
				// number and % when present; e.g. two unmatched rows "A" with the same range
				// collide on "A@" followed by that range.
				String bizMemberRangeKey = itemMapping.bizNumber + '@'
						+ (itemMapping.wildcard ? Character.valueOf('%') : itemMapping.range);
				if (config.hasAssistData && StringUtils.isNotEmpty(itemMapping.extBizNumber)) {
					bizMemberRangeKey += itemMapping.extBizNumber;
					if (itemMapping.extWildcard) {
						bizMemberRangeKey += '%';
					}
				}
				if (bizMemberRangeSet.contains(bizMemberRangeKey)) {
					if (StringUtils.isNotEmpty(itemMapping.extBizNumber)) {
						msg.append(
								ResManager.loadResFormat("业务基础资料编码和辅助业务基础资料编码存在重复的映射。",
										"DimMappingImportUtils_1", "epm-eb-formplugin",
										new Object[]{itemMapping.bizNumber, itemMapping.extBizNumber}));
					} else {
						msg.append(ResManager.loadResFormat("业务基础资料编码存在重复的映射。",
								"DimMappingImportUtils_11", "epm-eb-formplugin", new Object[]{itemMapping.bizNumber}));
					}
				} else {
					bizMemberRangeSet.add(bizMemberRangeKey);
				}
				// For an unmatched number, bizName still holds the name typed in the sheet, so an
				// empty cell means no name at all.
				if (StringUtils.isNotEmpty(itemMapping.bizNumber) && StringUtils.isEmpty(itemMapping.bizName)) {
					msg.append(
							ResManager.loadResFormat("业务基础资料(%1)已填编码,名称不能为空;",
									"DimMappingImportUtils_18", "epm-eb-formplugin",
									new Object[]{itemMapping.bizNumber}));
				}

				this.handleErrorMessageCell(config, msg, itemMapping);
			}
		}

		// Entity and Account budget mappings may not target the root member, recognised as the
		// member whose number equals the dimension number.
		Set<String> notSelRootDimSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.Account.getNumber());
		for (DimMappingImportUtils.ItemMapping item : mappings) {
			msg.setLength(0);
			// A name without a code is an error because members are matched by code only.
			if (item.acName != null && item.acNumber == null) {
				msg.append(ResManager.loadResFormat("请填写名称为“%1”的实际数维度成员内码。",
                        "DimMappingImportUtils_16", "epm-eb-formplugin", new Object[]{item.acName}));
			}
			if (item.bgName != null && item.bgNumber == null) {
				msg.append(ResManager.loadResFormat("请填写名称为“%1”的预算数维度成员内码。",
                        "DimMappingImportUtils_17", "epm-eb-formplugin", new Object[]{item.bgName}));
			}

			if (StringUtils.isNotEmpty(item.acNumber)) {
				acmember = config.getMemberMap().get(item.acNumber);
				if (acmember == null) {
					if (busModelNum.contains(item.acNumber)) {
						msg.append(
                                ResManager.loadResFormat("科目“%1”不在当前成员映射所属的业务模型。", "DimMappingImportUtils_12",
                                        "epm-eb-formplugin", new Object[]{item.acNumber}));
					} else {
						msg.append(
                                ResManager.loadResFormat("内码为%1的维度成员不存在。", "DimMappingImportUtils_6",
                                        "epm-eb-formplugin", new Object[]{item.acNumber}));
					}
				} else {
					// Found actual members must be leaf members in the model cache for this
					// dimension and view; a non-leaf member is rejected and its id is not stored.
					Member member = modelCache.getMember(config.dimNumber, config.viewId,
							IDUtils.toLong(acmember[0]));
					if (member != null && !member.isLeaf()) {

						msg.append(ResManager.loadKDString("导入的实际数维度成员为非明细成员。", "DimMappingImportPlugin_52",
								"epm-eb-formplugin", new Object[0]));
					} else {
						// The stored name comes from the database, replacing whatever name the
						// sheet had.
						item.acMemberId = (Long) acmember[0];
						item.acName = (String) acmember[1];
					}
				}
			}

			if (StringUtils.isNotEmpty(item.bgNumber)) {
				bgmember = config.getMemberMap().get(item.bgNumber);
				if (bgmember == null) {
					if (busModelNum.contains(item.bgNumber)) {
						msg.append(
                                ResManager.loadResFormat("科目“%1”不在当前成员映射所属的业务模型。", "DimMappingImportUtils_12",
                                        "epm-eb-formplugin", new Object[]{item.bgNumber}));
					} else {
						msg.append(
								ResManager.loadResFormat("内码为%1的维度成员不存在。", "DimMappingImportUtils_6",
										"epm-eb-formplugin", new Object[]{item.bgNumber}));
					}
					// Only the budget not-found message is followed by a line break.
					msg.append("\r\n");
				} else if (notSelRootDimSet.contains(config.dimNumber) && item.bgNumber.equals(config.dimNumber)) {
					msg.append(ResManager.loadResFormat("维度(%1)导入的预算数维度成员不能是根成员。",
                            "DimMappingImportUtils_19", "epm-eb-formplugin", new Object[]{dimension.getName()}));
				} else {
					item.bgMemberId = (Long) bgmember[0];
					item.bgName = (String) bgmember[1];
				}
			}

			if (item.extBizName != null && item.extBizNumber == null) {
				msg.append(ResManager.loadResFormat("请填写名称为“%1”的基础资料成员编码。",
                        "DimMappingImportUtils_15", "epm-eb-formplugin", new Object[]{item.extBizName}));
			}

			// The relation is derived only when both members resolved and the row has no error so
			// far, and it replaces any value read from the sheet.
			if (StringUtils.isNotEmpty(item.acNumber) && StringUtils.isNotEmpty(item.bgNumber)
					&& StringUtils.isEmpty(msg.toString())) {
				Long parent = null;
				if (acmember != null && acmember.length > 2) {
					parent = IDUtils.toLong(acmember[2]);
				}
				Long acMemberId = null;
				if (acmember != null && acmember.length > 0) {
					acMemberId = IDUtils.toLong(acmember[0]);
				}
				Long bgMemberId = null;
				if (bgmember != null && bgmember.length > 0) {
					bgMemberId = IDUtils.toLong(bgmember[0]);
				}
				// "0" when the actual member's parent is the budget member or both are the same
				// member, otherwise "1"; e.g. actual member 101 with parent 100 and budget member
				// 100 gives "0".
				if ((parent != null && parent.equals(bgMemberId)) || (acMemberId != null && acMemberId.equals(bgMemberId))) {
					item.isContain = "0";
				}
				else {
					item.isContain = "1";
				}
			}
			this.handleErrorMessageCell(config, msg, item);
		}
	}

	private void addQueryDimMemberBuilderByParent(@NotNull DimMappingImportUtils.ItemImportConfig config,
			QFBuilder builder, Set<Long> memberIds) {
		builder.add(new QFilter("model", "=", config.modelId));
		builder.add(new QFilter("parent", "in", memberIds));
	}

	/**
	 * Limits the member query to the model, the dimension and the member numbers gathered from the
	 * sheet.
	 */
	private void addQueryDimMemberBuilder(@NotNull ItemImportConfig config, Dimension dimension, QFBuilder builder) {
		builder.add(new QFilter("model", "=", config.modelId));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		builder.add(new QFilter("number", "in", config.getMemberMap().keySet()));

	}

	
	/**
	 * Writes msg into column 0 of the row's error cell. If the cell already has text it is
	 * appended after the new message; only a previously empty cell is turned red.
	 */
	private void handleErrorMessageCell(@NotNull DimMappingImportUtils.ItemImportConfig config, StringBuilder msg,
			DimMappingImportUtils.ItemMapping itemMapping) {
		if (msg.length() > 0) {
			Cell cell = POIUtils.getCell(config.errorSheet, itemMapping.rowIndex, 0);
			String cellText = POIUtils.getStringValue(cell);
			if (StringUtils.isNotEmpty(cellText))
				msg.append(cellText);
			else {
				POIUtils.setCellStyleOfRed(cell);
			}
			cell.setCellValue(msg.toString());
		}
	}

	/**
	 * Returns false as soon as any data row (index 3 onward) has text in column 0 of the error
	 * sheet; header rows are ignored.
	 */
	protected boolean checkErrorInfo(@NotNull DimMappingImportUtils.ItemImportConfig config) {
		Sheet errorSheet = config.errorSheet;
		Iterator<org.apache.poi.ss.usermodel.Row> rows = errorSheet.rowIterator();
		while (rows.hasNext()) {
			org.apache.poi.ss.usermodel.Row row = rows.next();
			if (row.getRowNum() < 3) {
				continue;
			}

			String error = POIUtils.getStringValue(row.getCell(0));
			if (StringUtils.isNotEmpty(error)) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Parses data rows, registers their numbers, resolves business data, then keeps the rows that
	 * pass check. Rows are then tested for wildcard prefix overlaps against each other and, when
	 * merging, against existing entries. Rows failing the overlap test stay in the returned list
	 * but get an error cell, which later blocks the save.
	 */
	protected List<DimMappingImportUtils.ItemMapping> getImportData(@NotNull DimMappingImportUtils.ItemImportConfig config,
			@NotNull Sheet dataSheet, @NotNull DynamicObject itemMapping, boolean hasCover) {
		List<DimMappingImportUtils.ItemMapping> mappings = Lists.newLinkedList();

		Map<String, String> sourceKey = Maps.newLinkedHashMap();
		Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys = Maps.newLinkedHashMap();
		Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> extWildcardKeys = Maps.newLinkedHashMap();
		// Marks an EB mapping record, whose stored create-org numbers are ignored when loading
		// existing wildcards.
		Boolean isEbMapping = "eb_ebdimmembermap".equalsIgnoreCase(itemMapping.getDataEntityType().getName());

		int rowMax = 100000;
		Iterator<org.apache.poi.ss.usermodel.Row> rows = dataSheet.rowIterator();
		while (rows.hasNext()) {
			org.apache.poi.ss.usermodel.Row row = rows.next();
			// Rows 0 to 2 are title and header rows; data starts at row index 3.
			if (row.getRowNum() < 3) {
				continue;
			}
			// Reading stops at the first empty row or after row index 100000, so rows after a
			// blank row are never read.
			if (row.getRowNum() > rowMax || this.isEmptyRow(row)) {
				break;
			}
			DimMappingImportUtils.ItemMapping mapping = this.createItemMapping();
			mapping.loadRowData(row, config);
			// Registers the row's numbers in bizNumberMap and memberMap so that the following
			// queries can resolve them.
			mapping.beforeLoadMember(config);
			mappings.add(mapping);
		}

		// Must run before the checks, since checkMapping relies on the resolved bizId in
		// create-org mode.
		this.dealImportRangeAndName(config, mappings);

		Map<String, DimMappingImportUtils.ItemMapping> exportDataMap = new HashMap<>();
		List<DimMappingImportUtils.ItemMapping> result = Lists.newLinkedList();
		for (DimMappingImportUtils.ItemMapping candidate : mappings) {
			if (candidate.check(candidate.rowIndex, config, sourceKey, wildcardKeys, extWildcardKeys)) {
				result.add(candidate);
				String key = candidate.getKey(config);
				// The first passing row for each key is kept; these keys are what the merge in
				// update replaces.
				exportDataMap.putIfAbsent(key, candidate);
			}
		}

		// 非覆盖时
		if (!hasCover) {
			// When merging, existing entries that the import will not replace join the wildcard
			// maps, so new wildcard rows are also checked against them.
			DynamicObjectCollection _entries = itemMapping.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < _entries.size(); i++) {
				DynamicObject entry = _entries.get(i);
				DimMappingImportUtils.ItemMappingWildcard wildcard = DimMappingImportUtils.ItemMappingWildcard
						.loadWildCard(entry, isEbMapping, i);

				String entryKey = this.getEntryKey(entry, config);
				if (wildcard != null && !exportDataMap.containsKey(entryKey)) {
					wildcard.checkWildcard(wildcardKeys, extWildcardKeys);
				}
			}
		}

		for (DimMappingImportUtils.ItemMapping resultItem : result) {
			StringBuilder msg = new StringBuilder();
			// Each call both checks the row against earlier wildcards and registers the row, so a
			// row is compared only with rows before it and with the existing entries.
			ItemMappingWildcard cross = resultItem.checkWildcard(false, wildcardKeys);
            if (cross != null) {
				msg.append(resultItem.getMessage(resultItem.bizNumber, cross.bizNumber)).append("\r\n");

			}
			cross = resultItem.checkWildcard(true, extWildcardKeys);

            if (cross != null) {
			    msg.append(resultItem.getMessage(resultItem.extBizNumber, cross.extBizNumber)).append("\r\n");
			}

			if (msg.length() > 0) {
				Cell cell = POIUtils.getCell(config.errorSheet, resultItem.rowIndex, 0);
				POIUtils.setCellStyleOfRed(cell);
				cell.setCellValue(msg.toString());
			} else {
				// Re-registers the row's numbers; the member map keys it adds are what checkMember
				// queries next.
				resultItem.beforeLoadMember(config);
			}
		}
		return result;
	}

	
	/**
	 * A row counts as empty when it is missing, has no physical cells, or every cell up to the
	 * last one reads as empty text.
	 */
	protected boolean isEmptyRow(org.apache.poi.ss.usermodel.Row row) {
		if (row == null || row.getPhysicalNumberOfCells() == 0)
			return true;

		int colCount = row.getLastCellNum();
		for (int colIndex = 0; colIndex < colCount; colIndex++) {
			Cell cell = row.getCell(colIndex);
			String value = POIUtils.getStringValue(cell);
			if (StringUtils.isNotEmpty(value))
				return false;
		}
		return true;
	}

	
	protected boolean isWildcardstatus(DynamicObject _entry) {
		return _entry.getBoolean("wildcardstatus");
	}

	
	/**
	 * Overridable factory, so a subclass can parse rows with its own ItemMapping type.
	 */
	protected DimMappingImportUtils.ItemMapping createItemMapping() {
		return new DimMappingImportUtils.ItemMapping();
	}

	
	/**
	 * Loads the record by id from the entity named by getMappingEntityNumber; importByStream
	 * treats a null result as a missing record.
	 */
	protected DynamicObject getItemMapping(@NotNull Long itemMappingId) {
		return BusinessDataServiceHelper.loadSingle(itemMappingId, getMappingEntityNumber());
	}

	
	protected String getMappingEntityNumber() {
		return "eb_dimmembermapping";
	}

	
	/**
	 * In cover mode all entries are cleared before the rows are added; otherwise rows whose key
	 * matches an existing entry overwrite it in place and the rest are appended. The entries are
	 * then size-checked, sorted, renumbered and saved, and an operation log is written.
	 */
	protected boolean update(@NotNull DynamicObject itemMapping, @NotNull DimMappingImportUtils.ItemImportConfig config,
			@NotNull List<DimMappingImportUtils.ItemMapping> mappings, boolean hasCover) {
		DynamicObjectCollection entries = itemMapping.getDynamicObjectCollection("entryentity");

		Map<String, DynamicObject> entryKeys = Maps.newHashMapWithExpectedSize(entries.size());
		if (hasCover) {
			entries.clear();
		} else {
			for (DynamicObject entry : entries) {
				// Keys from getEntryKey match getKey for the same row, e.g. a wildcard "10%" row
				// gives "10%#" both ways, since the stored number keeps the % and the stored range
				// is empty.
				entryKeys.put(this.getEntryKey(entry, config), entry);
			}
		}

		for (DimMappingImportUtils.ItemMapping item : mappings) {
			DynamicObject target = entryKeys.get(item.getKey(config));
			if (target == null) {
				target = entries.addNew();
			}
			target.set("morebussdata", item.entityNumber);
			target.set("showbizmember", item.bizName);
			// The wildcard marker is put back on the stored number, so "10%" in the sheet is saved
			// as "10%".
			target.set("biznumber", item.wildcard ? item.bizNumber + '%' : item.bizNumber);
			target.set("bizmember", item.bizId);
			target.set("range", item.getRange());
			if (config.isCreateOrg) {
				target.set("createorgname", item.createOrgName);
				target.set("createorgnumber", item.createOrgNumber);
			}

			target.set("assistmorebussdata", item.extEntityNumber);
			target.set("showbizmemberext", item.extBizName);
			target.set("biznumberext", item.extWildcard ? item.extBizNumber + '%' : item.extBizNumber);
			target.set("bizmemberext", item.extBizId);

			// With multi-type assist data, a row without an assist entity saves no assist values.
			if (StringUtils.isEmpty(item.extEntityNumber) && config.hasMoreAssistData) {
				target.set("showbizmemberext", null);
				target.set("biznumberext", null);
				target.set("bizmemberext", 0L);
			}

			target.set("dimmember", item.acMemberId);
			target.set("dimmemnumber", item.acNumber);
			target.set("showdimmember", item.acName);
			target.set("budimmember", item.bgMemberId);
			target.set("budimmemnumber", item.bgNumber);
			target.set("bushowdimmember", item.bgName);
			// The relation value is either the one derived in checkMember or the one parsed from
			// the sheet.
			target.set("iscontain", item.getIsContain());
			target.set("wildcardstatus", item.getWildcard());
			target.set("entrystatus", '1');
			target.set("remark", item.remark);
		}
		// Counted after the merge, so existing entries plus new rows must stay within MAX_SIZE.
		if (entries.size() > MAX_SIZE) {
			throw new EpmBizException(ResManager.loadResFormat("维度成员映射导入失败，导入后的分录数超过%1万。",
					"DimMappingImportPlugin_71", "epm-eb-formplugin", new Object[]{MAX_SIZE / 10000}));
		}
		// Entries are ordered by entity@number (or number alone), then by the assist key when
		// assist data is used, then by actual member number.
		entries.sort((o1, o2) -> {
			String key1;
			String key2;
			if (config.hasMoreData) {
				key1 = o1.getString("morebussdata") + '@' + o1.getString("biznumber");
				key2 = o2.getString("morebussdata") + '@' + o2.getString("biznumber");
			} else {
				key1 = o1.getString("biznumber");
				key2 = o2.getString("biznumber");
			}
			int cmp = key1.compareTo(key2);
			if (cmp == 0) {
				if (config.hasAssistData) {
					if (config.hasMoreAssistData) {
						key1 = o1.getString("assistmorebussdata") + '@' + o1.getString("biznumberext");
						key2 = o2.getString("assistmorebussdata") + '@' + o2.getString("biznumberext");
					} else {
						key1 = o1.getString("biznumberext");
						key2 = o2.getString("biznumberext");
					}
					cmp = key1.compareTo(key2);
				}
				if (cmp == 0) {
					cmp = o1.getString("dimmemnumber").compareTo(o2.getString("dimmemnumber"));
				}
			}
			return cmp;
		});
		int entryCount = entries.size();
		// Sequence numbers are reassigned from 0 in the sorted order.
		for (int i = 0; i < entryCount; i++) {
			DynamicObject dynamicObject = entries.get(i);
			dynamicObject.set("seq", i);
		}

		SaveServiceHelper.save(new DynamicObject[]{itemMapping});
		this.writeLog(config.bizAppId, config.bizEntityNumber);
		return true;
	}

	
	/**
	 * Builds the merge key from a stored entry the same way getKey builds it from a row:
	 * [entity#]number#range[#createOrg][#assistNumber]. The stored numbers already end with % for
	 * wildcards.
	 */
	protected String getEntryKey(DynamicObject entry, @NotNull DimMappingImportUtils.ItemImportConfig config) {
		if (entry == null) {
			return null;
		}
		StringBuilder entryKey = new StringBuilder();
		String entryNumber = config.hasMoreData ? entry.getString("morebussdata") : config.entityNumber;
		if (config.isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(entryNumber))
			entryKey.append(entryNumber).append('#');
		entryKey.append(entry.getString("biznumber")).append('#').append(entry.getString("range"));
		if (config.isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(entryNumber))
			entryKey.append('#').append(entry.getString("createorgnumber"));
		if (config.hasAssistData && StringUtils.isNotEmpty(entry.getString("biznumberext"))) {
			entryKey.append('#').append(entry.getString("biznumberext"));
		}
		return entryKey.toString();
	}

	
	/**
	 * Records a save with the import success description for the given app and entity.
	 */
	protected void writeLog(@NotNull String bizAppId, @NotNull String bizEntityNumber) {
		MultiLangEnumBridge operation = new MultiLangEnumBridge("保存", "DimMappingImportPlugin_17",
				"epm-eb-formplugin");
		MultiLangEnumBridge description = new MultiLangEnumBridge("导入数据保存成功。", "DimMappingImportPlugin_18",
				"epm-eb-formplugin");
		OperationLogUtil.log(bizAppId, bizEntityNumber, null, null, operation, description, null);
	}

	/**
	 * 导入配置对象
	 */
	protected static class ItemImportConfig {
		/**
		 * 是否填写 映射记录。即是否有成员映射
		 */
		public boolean hasItemMapping = true;
		/**
		 * 业务应用Id
		 */
		public String bizAppId = null;
		/**
		 * 业务实体编码
		 */
		public String bizEntityNumber = null;
		/**
		 * 映射记录ID
		 */
		public Long itemMappingId = 0L;
		/**
		 * 体系ID
		 */
		public Long modelId = 0L;
		/**
		 * 业务模型Id
		 */
		public Long busModelId = null;
		/**
		 * 维度编码
		 */
		public String dimNumber = null;
		/**
		 * 视图ID
		 */
		public Long viewId = null;
		/**
		 * 业务实体编码
		 */
		public String entityNumber = null;
		/**
		 * 业务实体编码（扩展)
		 */
		public String extEntityNumber = null;
		/**
		 * 是否使用了 多类别业务基础资料
		 */
		public boolean hasMoreData = false;
		/**
		 * 是否使用了 辅助业务基础资料
		 */
		public boolean hasAssistData = false;
		/**
		 * 是否使用了 多类别辅助业务基础资料
		 */
		public boolean hasMoreAssistData = false;
		/**
		 * 错误信息 导包对象
		 */
		public Workbook errorBook = null;
		/**
		 * 错误信息 标签页
		 */
		public Sheet errorSheet = null;
		/*
		 * 是否创建组织
		 */
		private Boolean isCreateOrg = Boolean.FALSE;
		/*
		 * 基础资料成员缓存
		 */
		private Map<String, Map<String, Object[]>> bizNumberMap = Maps.newLinkedHashMap();

		/**
		 * Entity number to (business number to {id, name}); values are null until
		 * dealImportRangeAndName fills them, and stay null for numbers not found.
		 */
		public Map<String, Map<String, Object[]>> getBizNumberMap() {
			return bizNumberMap;
		}

		/**
		 * 业务基础资料 注册信息缓存
		 */
		private Map<String, DynamicObject> types = null;

		/**
		 * Loaded on first use and then reused for the rest of the import.
		 */
		public Map<String, DynamicObject> getTypes() {
			if (this.types == null) {
				this.types = getAllType();
			}
			return this.types;
		}

		/**
		 * 维度成员缓存
		 */
		private Map<String, Object[]> memberMap = Maps.newLinkedHashMap();

		/**
		 * Member number to {id, name, parent}; keys come from the sheet and values are filled by
		 * checkMember, staying null for unknown numbers.
		 */
		public Map<String, Object[]> getMemberMap() {
			return memberMap;
		}

		/**
		 * 查询业务基础资料注册信息，按实体编码归类
		 */
		private Map<String, DynamicObject> getAllType() {
			// Keyed by the normalised entity number, so a bos_org registration is found under
			// bos_org_structure; a later row with the same entity replaces an earlier one.
			Map<String, DynamicObject> types = Maps.newLinkedHashMap();
			DynamicObjectCollection colls = QueryServiceHelper.query("eb_registmappingbill",
					"id,basedatafield,basename", null);
			if (colls != null) {
				colls.forEach(d -> {
					String entityNumber = DimMappingImportUtils.dealEntityNumber(d.getString("basedatafield"));
					types.put(entityNumber, d);
				});
			}
			return types;
		}
	}

	/**
	 * 导入行的对象
	 */
	protected static class ItemMapping extends DimMappingImportUtils.ItemMappingWildcard {
		/**
		 * 业务成员id
		 */
		public Long bizId = 0L;
		/**
		 * 多类别业务实体编码
		 */
		public String entityNumber = null;
		/**
		 * 业务成员name
		 */
		public String bizName = null;
		/**
		 * 辅助业务成员id
		 */
		public Long extBizId = 0L;
		/**
		 * 多类别辅助业务实体编码
		 */
		public String extEntityNumber = null;
		/**
		 * 辅助业务成员name
		 */
		public String extBizName = null;
		/**
		 * 预算维度成员id
		 */
		public Long bgMemberId = 0L;
		/**
		 * 预算维度成员num
		 */
		public String bgNumber = null;
		/**
		 * 预算维度成员name
		 */
		public String bgName = null;
		/**
		 * 实际维度成员id
		 */
		public Long acMemberId = 0L;
		/**
		 * 实际维度成员num
		 */
		public String acNumber = null;
		/**
		 * 实际维度成员name
		 */
		public String acName = null;
		/**
		 * 预实映射成员关系
		 */
		public String isContain = null;
		/*
		 * 备注
		 */
		public String remark = null;
		/**
		 * 创建组织name
		 */
		public String createOrgName = null;

		/**
		 * Merge key for this row, e.g. number "10" with wildcard and no options gives "10%#" and a
		 * non-wildcard row gives "10#" followed by its range; create-org adds the entity in front
		 * and the create-org number at the end, and assist data adds "#" plus the assist number
		 * and %.
		 */
		public String getKey(@NotNull DimMappingImportUtils.ItemImportConfig config) {
			StringBuilder itemKey = new StringBuilder();
			String entryNumber = config.hasMoreData ? entityNumber : config.entityNumber;
			if (config.isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(entryNumber))
				itemKey.append(entryNumber).append('#');
			itemKey.append(bizNumber);
			if (wildcard)
				itemKey.append('%');
			itemKey.append('#').append(this.range);
			if (config.isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(entryNumber))
				itemKey.append('#').append(this.createOrgNumber);
			if (config.hasAssistData) {
				if (StringUtils.isNotEmpty(extBizNumber)) {
					itemKey.append('#').append(extBizNumber);
					if (extWildcard) {
						itemKey.append('%');
					}
				}
			}
			return itemKey.toString();
		}

		/**
		 * The stored wildcard flag is '1' when either the business or the assist number is a
		 * wildcard.
		 */
		public char getWildcard() {
			return (!wildcard && !extWildcard) ? '0' : '1';
		}

		/**
		 * Wildcard rows always store an empty range.
		 */
		public String getRange() {
			return wildcard ? "" : this.range;
		}

		public String getIsContain() {
			return isContain;
		}

		
		/**
		 * Reads cells left to right with a running column index, in the order of getHeadInfo. In
		 * the plain mapped layout these are name (0), number (1), range (2), actual name (3) and
		 * code (4), budget name (5) and code (6), relation (7), remark (8).
		 */
		public void loadRowData(@NotNull org.apache.poi.ss.usermodel.Row row,
				@NotNull DimMappingImportUtils.ItemImportConfig config) {
			int colIndex = 0;
			this.rowIndex = row.getRowNum();
			if (config.hasItemMapping) {
				// 多类别业务基础资料
				if (config.hasMoreData) {
					// The multi-type name column is skipped; only the entity code in the next
					// column is read.
					colIndex++;
					this.entityNumber = POIUtils.getStringValue(row.getCell(colIndex++));
				}
				this.bizName = POIUtils.getStringValue(row.getCell(colIndex++));
				this.bizNumber = POIUtils.getStringValue(row.getCell(colIndex++));
				// A trailing % marks a prefix wildcard: "10%" becomes number "10" with wildcard
				// set, and its range column is skipped.
				if (null != bizNumber && bizNumber.length() > 0 && '%' == (bizNumber.charAt(bizNumber.length() - 1))) {
					this.wildcard = true;
					this.bizNumber = bizNumber.substring(0, bizNumber.length() - 1);
					this.range = "";
					if (!config.hasMoreData) {
						colIndex++;
					}
				} else {
					if (!config.hasMoreData) {
						this.range = "";
						String rangeStr = POIUtils.getStringValue(row.getCell(colIndex++));
						if (!StringUtils.isEmpty(rangeStr)) {
							// The range text is matched by name; unknown text leaves the range
							// empty, which dealImportRangeAndName may later replace.
							RangeMappingEnum rangeEnum = RangeMappingEnum.getRangeByName(rangeStr);
							if (rangeEnum != null)
								this.range = rangeEnum.getIndStr();
						}
					}
				}
				if (config.isCreateOrg) {
					this.createOrgName = POIUtils.getStringValue(row.getCell(colIndex++));
					this.createOrgNumber = POIUtils.getStringValue(row.getCell(colIndex++));

				}
				this.acName = POIUtils.getStringValue(row.getCell(colIndex++));
				this.acNumber = POIUtils.getStringValue(row.getCell(colIndex++));
				this.bgName = POIUtils.getStringValue(row.getCell(colIndex++));
				this.bgNumber = POIUtils.getStringValue(row.getCell(colIndex++));
				// A budget name without a code is dropped, so it raises no missing-code error
				// later.
				if (StringUtils.isEmpty(bgNumber)) {
					this.bgName = null;
				}
				// 辅助业务基础资料
				if (config.hasAssistData) {
					// 多类别辅助业务基础资料
					if (config.hasMoreAssistData) {
						colIndex++;
						this.extEntityNumber = POIUtils.getStringValue(row.getCell(colIndex++));
					}
					this.extBizName = POIUtils.getStringValue(row.getCell(colIndex++));
					this.extBizNumber = POIUtils.getStringValue(row.getCell(colIndex++));
					if (null != extBizNumber && extBizNumber.length() > 0
							&& '%' == (extBizNumber.charAt(extBizNumber.length() - 1))) {
						this.extWildcard = true;
						this.extBizNumber = extBizNumber.substring(0, extBizNumber.length() - 1);
					}
				}
				String isContainCellValue = POIUtils.getStringValue(row.getCell(colIndex++));
				if (StringUtils.isNotEmpty(isContainCellValue)) {
					// Only the parallel-structure name maps to its index; any other non-empty text
					// maps to the upper-and-lower index.
					this.isContain = DimMappingIsContainEnum.PARALLEL_STRUCTURE.getName()
							.equals(isContainCellValue) ? DimMappingIsContainEnum.PARALLEL_STRUCTURE.getIndex()
							: DimMappingIsContainEnum.UPPER_AND_LOWER_STRUCTURE.getIndex();
				}
				this.remark = POIUtils.getStringValue(row.getCell(colIndex++));
			}
			// 自由态
			else {
				// Free-type layout: name, number, assist name, assist number, with no wildcard
				// parsing.
				this.bizName = POIUtils.getStringValue(row.getCell(colIndex++));
				this.bizNumber = POIUtils.getStringValue(row.getCell(colIndex++));
				this.extBizName = POIUtils.getStringValue(row.getCell(colIndex++));
				this.extBizNumber = POIUtils.getStringValue(row.getCell(colIndex));
				if (StringUtils.isEmpty(extBizNumber)) {
					this.extBizName = null;
				}
			}
		}

		
		/**
		 * Runs the full mapping checks or the free-type checks depending on the record type; both
		 * write errors into the row's error cell and return whether the row passed.
		 */
		public boolean check(int rowIndex, @NotNull DimMappingImportUtils.ItemImportConfig config,
				@NotNull Map<String, String> sourceKeys,
				@NotNull Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys,
				@NotNull Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> extWildcardKeys) {
			if (config.hasItemMapping) {
				return this.checkMapping(rowIndex, config, sourceKeys, wildcardKeys, extWildcardKeys);
			} else {
				return this.checkWhiteSet(rowIndex, config, sourceKeys);
			}
		}

		
		public boolean checkMapping(int rowIndex, @NotNull DimMappingImportUtils.ItemImportConfig config,
				@NotNull Map<String, String> sourceKeys,
				@NotNull Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys,
				@NotNull Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> extWildcardKeys) {
			StringBuilder msg = new StringBuilder();
			String assistEntityNumber = null;
            // The entity must be given and registered, since only registered entities can be
            // resolved.
            String entryEntityNumber = config.hasMoreData ? this.entityNumber : config.entityNumber;
            if (StringUtils.isEmpty(entryEntityNumber)) {
                msg.append(ResManager.loadResFormat("多类别业务基础资料编码不能为空;", "DimMappingImportPlugin_30",
                        "epm-eb-formplugin", new Object[]{entryEntityNumber})).append("\r\n");
            } else if (!config.getTypes().containsKey(DimMappingImportUtils.dealEntityNumber(entryEntityNumber))) {
                msg.append(
                        ResManager.loadResFormat("不存在相应的业务基础资料编码(%1)。", "DimMappingImportPlugin_5",
                                "epm-eb-formplugin", new Object[]{entryEntityNumber}))
                        .append("\r\n");
            }
			// Create-org entities need a create-org number because rows are matched by number plus
			// create-org number.
			if (config.isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(entryEntityNumber))
				if (StringUtils.isEmpty(this.createOrgNumber)) {
				msg.append(
						ResManager.loadResFormat("基础资料%1的创建组织编码不允许为空", "", "epm-eb-formplugin",
								new Object[]{entryEntityNumber}))
						.append("\r\n");
			}
			if (StringUtils.isEmpty(this.bizNumber)) {
				msg.append(ResManager.loadKDString("业务基础资料编码不能为空。", "DimMappingImportPlugin_3",
						"epm-eb-formplugin", new Object[0])).append("\r\n");
			}
			else if(bizNumber.indexOf(13) >= 0 || bizNumber.indexOf(10) >= 0) {
				msg.append(ResManager.loadKDString("业务基础资料编码存在换行符；", "DimMappingImportPlugin_33",
						"epm-eb-formplugin", new Object[0])).append("\r\n");
			}
			// In create-org mode the number must already have resolved to a record, which is why
			// dealImportRangeAndName runs before these checks.
			if (config.isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(entryEntityNumber) && IDUtils.isEmptyLong(this.bizId)) {
				msg.append(
						ResManager.loadKDString("开启“创建组织”参数，需传入准确的基础资料成员。", "DimMappingImportPlugin_70", "epm-eb-formplugin", new Object[0]));
			}

			if (config.hasAssistData) {
				assistEntityNumber = config.hasMoreAssistData ? this.extEntityNumber : config.extEntityNumber;
				if (StringUtils.isNotEmpty(assistEntityNumber)
						&& !config.getTypes().containsKey(DimMappingImportUtils.dealEntityNumber(assistEntityNumber)))
					msg.append(
							ResManager.loadResFormat("不存在相应的多类别辅助业务基础资料编码(%1);", "DimMappingImportPlugin_61",
									"epm-eb-formplugin", new Object[]{assistEntityNumber}))
							.append("\r\n");
				// The business and assist entities must differ.
				if(entryEntityNumber!=null && entryEntityNumber.equals(assistEntityNumber)){
					msg.append(ResManager.loadKDString("业务基础资料类别编码与辅助业务基础资料类别编码不允许相同;", "DimMappingImportPlugin_66",
							"epm-eb-formplugin", new Object[]{})).append("\r\n");
				}
				if (StringUtils.isNotEmpty(assistEntityNumber)) {
					if(StringUtils.isNotEmpty(this.extBizNumber) && (this.extBizNumber.indexOf(13) >= 0 || this.extBizNumber.indexOf(10) >= 0)) {
						msg.append(ResManager.loadKDString("辅助业务基础资料编码存在换行符;\r\n", "DimMappingImportPlugin_62",
								"epm-eb-formplugin", new Object[0]));
					}
				}
				else if (StringUtils.isNotEmpty(this.extBizNumber)) {
					msg.append(ResManager.loadKDString("辅助业务基础资料编码不为空，但辅助业务基础资料类别编码为空。",
							"DimMappingImportUtils_13", "epm-eb-formplugin", new Object[0])).append("\r\n");
				}
			}
			// Create-org entities cannot use wildcard numbers.
			if (config.isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(entryEntityNumber) && this.wildcard) {
				msg.append(ResManager.loadKDString("业务基础资料有设置通配符，维度映射开启“创建组织”不支持通配符映射。",
						"DimMappingImportUtils_23", "epm-eb-formplugin", new Object[0])).append("\r\n");
			}
			// sourceKeys maps a business key to the actual member code of the first row using it.
			// A later row with the same key and the same code is a duplicate; one with another
			// code is rejected because a business item may map to only one actual member.
			if (StringUtils.isNotEmpty(this.bizNumber)) {
				String sourceKey = this.bizNumber;
				if (config.isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(entryEntityNumber)) {
					if (StringUtils.isNotEmpty(this.createOrgNumber))
						sourceKey += "@" + this.createOrgNumber + '@' + entryEntityNumber;
				}
				if (this.wildcard) {
					// Wildcard rows append 101 in place of the @range suffix.
					sourceKey += 101;
				} else if (this.hasRange()) {
					sourceKey += '@' + this.range;
				}
				if (config.hasAssistData && StringUtils.isNotEmpty(this.extBizNumber)) {
					sourceKey += '@' + this.extBizNumber;
					if (this.extWildcard) {
						sourceKey += 101;
					}
				}
				String oldDistKey = sourceKeys.get(sourceKey);
				if (oldDistKey != null) {
					if (oldDistKey.equals(this.acNumber)) {
						if (config.hasAssistData) {
							msg.append(
									ResManager.loadKDString(
											"业务基础资料编码和辅助业务基础资料编码存在重复的映射。", "DimMappingImportUtils_1",
											"epm-eb-formplugin", new Object[0])).append("\r\n");
						} else {
							msg.append(
									ResManager.loadKDString("业务基础资料编码存在重复的映射。", "DimMappingImportUtils_11",
											"epm-eb-formplugin", new Object[0])).append("\r\n");
						}
					} else {
						msg.append(ResManager.loadKDString("一个业务基础资料不允许映射多个实际数维度成员。",
                                "DimMappingImportPlugin_34", "epm-eb-formplugin", new Object[0]))
                                .append("\r\n");
					}
				} else {
					sourceKeys.put(sourceKey, this.acNumber);
				}
			}
			// Remarks longer than 2000 characters are rejected.
			if (this.remark != null && this.remark.length() > 2000) {
				msg.append(ResManager.loadKDString("备注字段超过最大2000字符长度限制\r\n",
						"DimMappingImportUtils_22", "epm-eb-formplugin", new Object[0]));
			}

			if (msg.length() > 0) {
				Cell cell = POIUtils.getCell(config.errorSheet, rowIndex, 0);
				POIUtils.setCellStyleOfRed(cell);
				cell.setCellValue(msg.toString());
			} else {
				// Passing rows re-register their numbers so the member query covers them.
				beforeLoadMember(config);
			}

			return msg.length() == 0;
		}

		/**
		 * Adds the row's business and assist numbers to bizNumberMap under their entity, and its
		 * actual and budget codes to memberMap, all with null values to be filled by the queries.
		 */
		protected void beforeLoadMember(DimMappingImportUtils.ItemImportConfig config) {
			String assistEntityNumber = null;
			String entryEntityNumber = config.hasMoreData ? this.entityNumber : config.entityNumber;
			if (config.hasAssistData) {
				assistEntityNumber = config.hasMoreAssistData ? this.extEntityNumber : config.extEntityNumber;
			}
			if (entryEntityNumber != null) {
				// The map is keyed by the raw entity number, which dealImportRangeAndName
				// normalises only when querying.
				Map<String, Object[]> bizNumbers = config.getBizNumberMap().computeIfAbsent(entryEntityNumber,
						k -> Maps.newLinkedHashMap());
				bizNumbers.put(this.bizNumber, null);
			}
			if (config.hasAssistData && StringUtils.isNotEmpty(assistEntityNumber)) {
				Map<String, Object[]> bizNumbers = config.getBizNumberMap().computeIfAbsent(assistEntityNumber,
						k -> Maps.newLinkedHashMap());
				bizNumbers.put(this.extBizNumber, null);
			}
			if (StringUtils.isNotEmpty(this.acNumber))
				config.getMemberMap().put(this.acNumber, null);
			if (StringUtils.isNotEmpty(this.bgNumber))
				config.getMemberMap().put(this.bgNumber, null);
		}

		private String getMessage(String bizNum, String extNum) {
			return ResManager.loadResFormat(
					"基础资料编码%1与%2存在包含关系。在匹配符场景下，基础资料编码不允许存在包含关系。", "DimMappingImportUtils_14",
					"epm-eb-formplugin", new Object[]{bizNum, extNum});
		}

		
		/**
		 * Always true here, so non-wildcard keys always include the range; a subclass may override
		 * it.
		 */
		protected boolean hasRange() {
			return true;
		}

		/**
		 * Always true here, so dealImportRangeAndName always applies the range rules; a subclass
		 * may override it.
		 */
		protected boolean isCheckRangeDetail() {
			return true;
		}

		
		public boolean checkWhiteSet(int rowIndex, @NotNull DimMappingImportUtils.ItemImportConfig config,
									 @NotNull Map<String, String> sourceKeys) {
			StringBuilder msg = new StringBuilder();
			// 业务基础资料编码不能为空
			if (StringUtils.isEmpty(this.bizNumber)) {
				msg.append(ResManager.loadKDString("业务基础资料编码不能为空。", "DimMappingImportPlugin_3",
						"epm-eb-formplugin", new Object[0])).append("\r\n");
			}
			else if(this.bizNumber.indexOf(13) >= 0 || this.bizNumber.indexOf(10) >= 0) {
				msg.append(ResManager.loadKDString("业务基础资料编码存在换行符；", "DimMappingImportPlugin_33",
						"epm-eb-formplugin", new Object[0])).append("\r\n");
			}

			if (config.hasAssistData) {
				if(StringUtils.isNotEmpty(this.extBizNumber) && (this.extBizNumber.indexOf(13) >= 0 || this.extBizNumber.indexOf(10) >= 0)) {
					msg.append(ResManager.loadKDString("辅助业务基础资料编码存在换行符;\r\n", "DimMappingImportPlugin_62",
							"epm-eb-formplugin", new Object[0]));
				}
			}
			if (StringUtils.isNotEmpty(this.bizNumber)) {
				String sourceKey = this.bizNumber;
				if (config.hasAssistData && StringUtils.isNotEmpty(this.extBizNumber)) {
					sourceKey += '@' + this.extBizNumber;
				}
				if (sourceKeys.containsKey(sourceKey)) {
					if (config.hasAssistData) {
						msg.append(
								ResManager.loadKDString("业务基础资料编码和辅助业务基础资料编码存在重复的映射。",
										"DimMappingImportUtils_1", "epm-eb-formplugin", new Object[0]))
								.append("\r\n");
					} else {
						msg.append(ResManager.loadKDString("业务基础资料编码存在重复的映射。",
                                "DimMappingImportUtils_11", "epm-eb-formplugin", new Object[0]))
                                .append("\r\n");
					}
				} else {
					sourceKeys.put(sourceKey, null);
				}
			}

			if (msg.length() > 0) {
				Cell cell = POIUtils.getCell(config.errorSheet, rowIndex, 0);
				POIUtils.setCellStyleOfRed(cell);
				cell.setCellValue(msg.toString());
			}

			return msg.length() == 0;
		}
	}

	protected static class ItemMappingWildcard {
		/**
		 * 辅助通配符是否重叠
		 */
		public boolean isExtWildcardCross = false;
		/**
		 * Sheet row index for imported rows, entry position for entries loaded from the record.
		 */
		protected int rowIndex = 0;
		/**
		 * 业务成员编码
		 */
		public String bizNumber = null;
		/**
		 * 业务成员通配符
		 */
		public boolean wildcard = false;
		/**
		 * 业务范围
		 */
		public String range = String.valueOf(RangeEnum.ONLY.getIndex());
		/**
		 * 辅助业务成员编码
		 */
		public String extBizNumber = null;
		/**
		 * 辅助业务成员通配符
		 */
		public boolean extWildcard = false;
		/**
		 * 创建组织编码
		 */
		public String createOrgNumber = null;

		/**
		 * 从已有分录加载通配符信息
		 */
		public static DimMappingImportUtils.ItemMappingWildcard loadWildCard(DynamicObject _entry, Boolean isEbMapping,
				int rowIndex) {
			// Rebuilds the wildcard state of a stored entry by stripping the trailing % from its
			// numbers; create-org numbers are kept only for non-EB records.
			if (_entry == null) {
				return null;
			}
			DimMappingImportUtils.ItemMappingWildcard wildcard = new DimMappingImportUtils.ItemMappingWildcard();
			wildcard.rowIndex = rowIndex;
			wildcard.range = _entry.getString("range");
			String bizNumber = _entry.getString("biznumber");
			char lastChar = ' ';
			if (StringUtils.isNotEmpty(bizNumber)) {
				lastChar = bizNumber.charAt(bizNumber.length() - 1);
				if ('%' == lastChar) {
					wildcard.bizNumber = bizNumber.substring(0, bizNumber.length() - 1);
					wildcard.wildcard = true;
				} else {
					wildcard.bizNumber = bizNumber;
				}
			}

			String extBizNumber = _entry.getString("biznumberext");
			if (StringUtils.isNotEmpty(extBizNumber)) {
				lastChar = extBizNumber.charAt(extBizNumber.length() - 1);
				if ('%' == lastChar) {
					wildcard.extWildcard = true;
					wildcard.extBizNumber = extBizNumber.substring(0, extBizNumber.length() - 1);
				} else {
					wildcard.extBizNumber = extBizNumber;
				}
			}
			if (!isEbMapping && StringUtils.isNotEmpty(_entry.getString("createorgnumber"))) {
				wildcard.createOrgNumber = _entry.getString("createorgnumber");
			}
			return wildcard;
		}

		/**
		 * 检查通配符关系，构建通配符集合 判断是否有交叉关系
		 * 
		 * @param wildcardKeys    业务基础资料编码通配符集合
		 * @param extWildcardKeys 业务基础资料编码（扩展）通配符集合
		 * @return 交叉的通配符记录，无交叉时为null
		 */
		public DimMappingImportUtils.ItemMappingWildcard checkWildcard(
				@NotNull Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys,
				@NotNull Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> extWildcardKeys) {
			// Checks the business wildcard first; an assist cross is returned only when the
			// business side found none. Non-wildcard sides are not registered.
			DimMappingImportUtils.ItemMappingWildcard cross = null;
			if (this.wildcard) {
				cross = this.checkWildcard(false, wildcardKeys);
			}
			if (this.extWildcard) {
				DimMappingImportUtils.ItemMappingWildcard extCross = this.checkWildcard(true, extWildcardKeys);
				if (extCross != null && cross == null) {
					cross = extCross;
				}
			}
			return cross;
		}

		/**
		 * 检查通配符关系，构建通配符集合 判断是否有交叉关系
		 * 
		 * @param isExt        业务基础资料（扩展）交换 正向校验and反向校验
		 * @param wildcardKeys 通配符集合
		 * @return 交叉的通配符记录，无交叉时为null
		 */
		public DimMappingImportUtils.ItemMappingWildcard checkWildcard(boolean isExt,
				@NotNull Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys) {
			// A side that is not a wildcard has nothing to compare and is not registered.
			if (isExt) {
				if (!this.extWildcard)
					return null;
			} else {
				if (!this.wildcard)
					return null;
			}

			DimMappingImportUtils.ItemMappingWildcard cross = null;

			// In ext mode the roles swap: the assist number is the prefix being checked, and the
			// business number plus create-org number, with its range, forms the inner key.
			String mainNumber = this.bizNumber;
			String extNumber = this.extBizNumber;
			String extRange = String.valueOf(RangeEnum.ONLY.getIndex());
			boolean isExtWild = this.extWildcard;
			if (isExt) {
				mainNumber = this.extBizNumber;
				extNumber = this.bizNumber
						+ (StringUtils.isNotEmpty(this.createOrgNumber) ? this.createOrgNumber : "");
				extRange = this.range;
				isExtWild = this.wildcard;
			}
			// The map is keyed first by wildcard prefix and then by "otherNumber#range", or
			// "otherNumber#%" when the other side is also a wildcard.
			String extKey = StringUtils.toNoEmptyString(extNumber) + '#'
					+ (isExtWild ? (Character.valueOf('%')) : extRange);
			for (Map.Entry<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> entry : wildcardKeys
					.entrySet()) {
				// Two prefixes overlap when one starts with the other, e.g. "10" and "101".
				if (!checkNoCross(mainNumber, entry.getKey())) {
					// When the other side is also a wildcard, any registered card with an
					// overlapping wildcard other side counts as a cross.
					if (isExtWild) {
						for (DimMappingImportUtils.ItemMappingWildcard card : entry.getValue().values()) {
							boolean otherExtWild = card.extWildcard;
							if (isExt) {
								otherExtWild = card.wildcard;
							}
							if (otherExtWild && !checkNoCross(extNumber, isExt ? card.bizNumber : card.extBizNumber)) {
								cross = card;
								break;
							}
						}
						if (cross != null) {
							break;
						}
					} else {
						// Otherwise the other side must match exactly. For example, rows "10%" and
						// "101%" without assist numbers share the same inner key and cross. The
						// first overlapping prefix holding the key ends the search, and create-org
						// numbers must agree on the business side.
						if (entry.getValue().containsKey(extKey)) {
							DimMappingImportUtils.ItemMappingWildcard itemMappingWildcard = entry.getValue()
									.get(extKey);
							if (isExt || (itemMappingWildcard == null || itemMappingWildcard.createOrgNumber == null
									|| this.createOrgNumber == null
									|| itemMappingWildcard.createOrgNumber.equals(this.createOrgNumber))) {
								cross = entry.getValue().get(extKey);
							}
							break;
						}
					}
				}
			}
			// The row is registered under its own prefix unless that inner key is already taken,
			// so later rows are compared against it.
			Map<String, DimMappingImportUtils.ItemMappingWildcard> subMap = wildcardKeys.computeIfAbsent(mainNumber,
					k -> Maps.newLinkedHashMap());
			if (!subMap.containsKey(extKey)) {
				subMap.put(extKey, this);
			}
			if (cross != null) {
				cross.isExtWildcardCross = isExt;
			}
			return cross;
		}

		/**
		 * Returns true when either number is null or neither is a prefix of the other; equal
		 * numbers count as overlapping.
		 */
		private boolean checkNoCross(String number, String otherNumber) {
			if (number == null || otherNumber == null) {
				return true;
			}
			return !number.startsWith(otherNumber) && !otherNumber.startsWith(number);
		}
	}

}
