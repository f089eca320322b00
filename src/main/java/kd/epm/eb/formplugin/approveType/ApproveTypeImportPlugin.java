/*
 * Builds the approval-type import template for download and turns an uploaded workbook of approval
 * types into saved approval-type records for the current model. The template download picks one of
 * two layouts. Models where NewEbAppUtil reports the new layout leave out the business-model
 * columns, which moves every later column two places left. The import checks the header row, then
 * validates each data row in turn, merging rows that share an approval-type number into one
 * record. It rejects scopes that overlap other rows or stored enabled types. If every row passes,
 * it inserts new types, versions and updates existing ones, and saves both in one transaction.
 */
package kd.epm.eb.formplugin.approveType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.approvetype.ApproveTypeScope;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.enums.ApprovalTypeScopeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportBasePlugin;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Overrides the base import plugin's template-download, title-row and file-import steps.
 * Per-import state lives in local maps, apart from the cached default business model.
 */
public class ApproveTypeImportPlugin extends BgApplyBillImportBasePlugin {

    private static final Log log = LogFactory.getLog(ApproveTypeImportPlugin.class);

    /**
     * Number of the model's default business model, filled on first use by getDefaultBizModel. It
     * stays null when no default exists, so the lookup runs again for every row.
     */
    private String defaultBizModel;

    @Override
    protected boolean showAddBtn() {
        return true;
    }

    /**
     * Loads the template from the classpath and fills its reference sheets: budget templates on
     * sheet 1 and member-range names on sheet 2. It adds dropdowns for status, approval scope,
     * member range and the central split flag, then writes the workbook and sends a download
     * action to the client. The column of each dropdown depends on the layout and matches the
     * header positions that checkTitleValidate expects.
     */
    @Override
    protected void downLoadTemplate() {
        Long modelId = this.getModelId();

        String path = "approveRelatTemplate/approveTypeImportTemplateNew.xlsx";
        // The new layout has no business-model code and name columns, so every column after the
        // name sits two places lower than in the older layout.
        boolean isNewEb = NewEbAppUtil.isNewEbModel(modelId);
        if (isNewEb) {
            path = "approveRelatTemplate/approveTypeImportTemplateNew_bg.xlsx";
        }

        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
            // getResourceAsStream returns null when the file is not on the classpath. That case
            // gets its own message instead of the generic download failure.
            if (inputStream == null) {
                throw new KDBizException(ResManager.loadKDString("获取模板信息失败，请联系管理员。",
                        "ApproveTypeImportPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            XSSFWorkbook workBook = getWorkBook(inputStream);
            // Header titles are localised before any reference data is written, so the sheet the
            // user receives matches the language that checkTitleValidate will compare against on
            // import.
            ApproveTypeUtils.getInstance().supportMultiLangForTitle(workBook, isNewEb);

            // Sheet index 1 receives every template of the current model, ordered by number, with
            // the number in column 2 and the name in column 3, starting at row 1.
            XSSFSheet sheet = workBook.getSheetAt(1);

            QFilter qFilter = new QFilter("model", "=", modelId);
            DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "number, name",
                    new QFilter[]{qFilter}, "number");
            int rowIndex = 1;
            for (DynamicObject template : templates) {
                ExcelHelper.setCellValue(sheet, null, rowIndex, 2, template.getString("number"));
                // The row index moves on only after the name is written, so each template's number
                // and name land on the same row.
                ExcelHelper.setCellValue(sheet, null, rowIndex++, 3, template.getString("name"));
            }

            /*成员范围*/
            int scopeRowIndex = 1;
            // Each RangeEnum name is written to column 0 of sheet 2 and also collected for the
            // member-range dropdown added further down.
            XSSFSheet scopeSheet = workBook.getSheetAt(2);
            List<String> memScopeList = new ArrayList<>(16);
            for (RangeEnum range : RangeEnum.values()) {
                memScopeList.add(range.getName());
                ExcelHelper.setCellValue(scopeSheet, null, scopeRowIndex++, 0, range.getName());
            }

            // Status column is 10 in the new layout and 12 otherwise, matching the "*状态" header.
            // On import, only the text equal to the enable label counts as enabled.
            int colIndex = isNewEb ? 10 : 12;
            String[] values = new String[]{
                    ResManager.loadKDString("启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin", new Object[0])
            };
            ApproveTypeUtils.getInstance().addDropDown(workBook, values, 3, 100, colIndex, colIndex);

            // Approval scope column is 2 in the new layout and 4 otherwise. Its dropdown lists the
            // names of every ApprovalTypeScopeEnum value, which the import then matches against
            // three labels.
            colIndex = isNewEb ? 2 : 4;
            List<String> approveScopeList = new ArrayList<>(16);
            for (ApprovalTypeScopeEnum scopeEnum : ApprovalTypeScopeEnum.values()) {
                approveScopeList.add(scopeEnum.getName());
            }
            ApproveTypeUtils.getInstance().addDropDown(workBook, approveScopeList.toArray(new String[0]),
                    3, 100, colIndex, colIndex);

            // Member range column is 9 in the new layout and 11 otherwise. A blank cell here is
            // read as RangeEnum.ONLY during import.
            colIndex = isNewEb ? 9 : 11;
            String[] memScopeValues = memScopeList.toArray(new String[0]);
            ApproveTypeUtils.getInstance().addDropDown(workBook, memScopeValues, 3, 100, colIndex, colIndex);

            // 归口拆分流程
            int centralSplitIndex = isNewEb ? 11 : 13;
            // Yes/No choices for the central split column, which is 11 in the new layout and 13
            // otherwise. The import treats only the "yes" label as switched on.
            String[] centralSplitValues = new String[]{
                    ResManager.loadKDString("是", "ControlBillCheckListPlugin_6", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("否", "ControlBillCheckListPlugin_7", "epm-eb-formplugin", new Object[0])
            };
            ApproveTypeUtils.getInstance().addDropDown(workBook, centralSplitValues, 3, 100, centralSplitIndex, centralSplitIndex);

            String fileName = ResManager.loadKDString("审批类型导入模板", "ApproveTypeImportPlugin_1", "epm-eb-formplugin", new Object[0]);
            String url;
            // A write failure is logged and replaced with the localised download-failure message,
            // so the user never sees the raw IOException.
            try {
                url = ImportAndExportUtil.writeFile(workBook, fileName);
            } catch (IOException ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("模板下载失败，请联系管理员。",
                        "ApproveTypeImportPlugin_34", "epm-eb-formplugin", new Object[0]));
            }
            // The download action goes to the client only when writeFile returned a non-empty URL;
            // otherwise the method ends silently.
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }

        } catch (Exception ex) {
            // Business exceptions raised above, such as the missing-template one, are rethrown
            // unchanged so their specific message reaches the user. Any other exception is logged
            // and rewrapped.
            if (ex instanceof KDBizException) {
                throw (KDBizException) ex;
            }
            log.error(ex);
            throw new KDBizException(ResManager.loadKDString("模板下载失败，请联系管理员。",
                    "ApproveTypeImportPlugin_34", "epm-eb-formplugin", new Object[0]));
        } finally {
            // The resource stream is closed on every path. A failure while closing is only logged,
            // so it cannot hide the exception that is already propagating.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Returns the pair (2, 2) to the base class. This is consistent with importFileData, which
     * reads its header from row index 2, the third physical row.
     */
    @Override
    protected Pair<Integer, Integer> getTitleRow() {
        return new Pair<>(2, 2);
    }

    /**
     * Reads sheet 0 with the header at row index 2 and data from row 3 through the last row. Each
     * row is checked field by field, and the first failure records an error on that row and skips
     * it. Rows that share an approval-type number build up one DynamicObject: the first accepted
     * row sets the header fields, and later rows only add scope entries. Nothing is saved unless
     * every row passes.
     */
    @Override
    protected void importFileData(InputStream inputStream) {
        XSSFWorkbook workBook = getWorkBook(inputStream);
        boolean addAndUpdate = this.isAddAndUpdate();
        // 模型配置
        Long modelId = this.getModelId();
        boolean isNewEB = NewEbAppUtil.isNewEbModel(modelId);

        XSSFSheet sheet = workBook.getSheetAt(0);
        int rowIndex = 2;
        // The post-increment reads the header row and leaves rowIndex at 3, the first data row.
        XSSFRow row = sheet.getRow(rowIndex++);
        // 校验模板是否合法
        if (checkTitleValidate(row, isNewEB)) {
            this.getView().showTipNotification(ResManager.loadKDString("与导入模板格式不匹配。",
                    "ApproveTypeImportPlugin_23", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // These maps hold existing data. approveTypeNumberAndIdMap covers enabled and disabled types
        // of version status 0. bizModelScopeMap holds the current-version scopes of the enabled ones,
        // grouped by business model number.
        Map<String, Long> approveTypeNumberAndIdMap = new HashMap<>(16);// key:number value:id
        // Business model number to id, for every business model of the model. Rows in the older
        // layout must name a key of this map.
        Map<String, Long> bizModelNumberAndIdMap = new HashMap<>(16);
        // Template number to id, taken from the first template found with each number. Used to
        // fill template references on the scope entries.
        Map<String, Long> tempNumberAndIdMap = new HashMap<>(16);
        Map<String, List<String>> templatesInBizModel = new HashMap<>(16); //业务模型下的模板
        // Filled by prepareDataFromApproveType with the template numbers of current-version,
        // enabled stored entries.
        Set<String> templatesInApproveType = new HashSet<>(16); // 已存在的审批类型下关联的模板

        // Business model number to the merged scopes of stored approval types, built only from
        // enabled types and current-version entries. Disabled stored types therefore never cause
        // overlap or consistency failures.
        Map<String, List<ApproveTypeScope>> bizModelScopeMap = new HashMap<>(16); // 存量数据的业务模型审批范围
        prepareDataFromApproveType(approveTypeNumberAndIdMap, templatesInApproveType, bizModelScopeMap);
        prepareDataFromTemplate(templatesInBizModel, bizModelNumberAndIdMap, tempNumberAndIdMap);

        // Business model number, then approval-type number, to the union of templates and expanded
        // members of every accepted row in the file. Later rows are checked against it to catch
        // overlaps inside the file itself.
        Map<String, Map<String, ApproveTypeScope>> excelBizModelScopeMap = new HashMap<>(16); // excel中的业务模型审批范围
        // Approval-type number to the object being built. A number is put here only after a row
        // for it passes every check, which is why later rows reuse the object instead of creating
        // a new one.
        Map<String, DynamicObject> excelApproveTypes = new HashMap<>(16);

        // The three maps below record the business model, scope code and dimension view of the
        // first row seen for each new type number. Later rows with the same number must match
        // them.
        Map<String, String> approveTypeBizModelMap = new HashMap<>(16); // 审批类型与业务模型的关系
        Map<String, String> approveTypeAuditScopeMap = new HashMap<>(16);
        Map<String, Long> approveTypeViewMap = new HashMap<>(16);

        // Numbers of stored types that the file will update, with their ids. A number is added as
        // soon as its row passes the duplicate check, even if that row fails later; only numbers
        // that also reach excelApproveTypes are loaded and saved at the end.
        Map<String, Long> toUpdateTypes = new HashMap<>(16);
        Map<String, Long> mainDimMap = getMainDimMap(); //维度
        Map<String, Long> dimViewMap = getDimViewMap(); //维度视图

        // Model cache used to resolve member numbers within a dimension view and to expand a
        // member by its range into the member numbers it covers.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Central split schemes of the model keyed by scheme number. The scheme cell's values must
        // be keys of this map.
        Map<String, CentralScheme> centralSchemaMap = getCentralSchemaInfo(this.getModelId());// 归口方案

        // getLastRowNum is the last physical row index, so the loop below includes that row.
        int lastRowNum = sheet.getLastRowNum();
        while (rowIndex <= lastRowNum) {
            row = sheet.getRow(rowIndex++);
            // Blank rows are skipped without an error, so gaps between data rows are allowed.
            if (isRowEmpty(row)) {
                continue;
            }

            XSSFCell cell = row.getCell(0);
            // 审批类型编码
            String approveTypeNumber = getCellValue(cell, 0);
            // The number "default" is rejected before the empty check and before any lookup
            // against stored types.
            if ("default".equals(approveTypeNumber)) {
                this.recordErrorInfo(sheet, row, ResManager.loadKDString("默认审批类型不允许导入。",
                        "ApproveTypeImportPlugin_49", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            if (kd.epm.eb.common.utils.StringUtils.isEmpty(approveTypeNumber)) {
                this.recordErrorInfo(sheet, row, ResManager.loadKDString("审批类型编码不允许为空。",
                        "ApproveTypeImportPlugin_4", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // A number already stored in the model is an error in plain add mode. In
            // add-and-update mode the row goes on and the stored id is remembered for the save
            // step.
            if (approveTypeNumberAndIdMap.containsKey(approveTypeNumber)) {
                if (!addAndUpdate) {
                    String errMsg = ResManager.loadKDString("已存在相同编码的审批类型。",
                            "ApproveTypeImportPlugin_28", "epm-eb-formplugin", new Object[0]);
                    this.recordErrorInfo(sheet, row, errMsg);
                    continue;
                }
                Long approveTypeId = approveTypeNumberAndIdMap.get(approveTypeNumber);
                toUpdateTypes.put(approveTypeNumber, approveTypeId);// 追加并更新
            }

            // 审批类型名称
            cell = row.getCell(1);
            String approveTypeName = getCellValue(cell, 1);

            if (kd.epm.eb.common.utils.StringUtils.isEmpty(approveTypeName)) {
                this.recordErrorInfo(sheet, row, ResManager.loadKDString("审批类型名称不允许为空。",
                        "ApproveTypeImportPlugin_6", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            String bizModelNumber;
            // In the new layout the business model comes from the model's default rather than from
            // the sheet. The lookup is cached, so only the first row queries for it.
            if (isNewEB) {
                bizModelNumber = getDefaultBizModel(modelId);
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(bizModelNumber)) {
                    this.recordErrorInfo(sheet, row, ResManager.loadKDString("当前体系不存在默认业务模型。",
                            "ApproveTypeImportPlugin_3", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
            } else {
                // 业务模型
                cell = row.getCell(2);
                bizModelNumber = getCellValue(cell, 2);

                if (kd.epm.eb.common.utils.StringUtils.isEmpty(bizModelNumber)) {
                    this.recordErrorInfo(sheet, row, ResManager.loadKDString("业务模型编码不允许为空。",
                            "ApproveTypeImportPlugin_2", "epm-eb-formplugin", new Object[0]));
                    continue;
                }

                // 业务模型不存在
                if (!bizModelNumberAndIdMap.containsKey(bizModelNumber)) {
                    this.recordErrorInfo(sheet, row, ResManager.loadResFormat("业务模型“%s”不存在。",
                            "ApproveTypeImportPlugin_39", "epm-eb-formplugin", bizModelNumber));
                    continue;
                }
            }

            // True only for the first accepted row of a number. Later rows with the same number
            // reuse the stored object and leave its number, name, business model, status, split
            // flag, scope and view as the first row set them. Their own cells are still validated.
            boolean isNotExistApproveType = true;
            // 审批类型重复 从excel中检查重复
            DynamicObject approveTypeDynamic = excelApproveTypes.get(approveTypeNumber);
            // A row that failed earlier never reached excelApproveTypes, so the next row with that
            // number starts over with a fresh object.
            if (approveTypeDynamic == null) {
                approveTypeDynamic = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
                approveTypeDynamic.set("model", modelId);
            } else {
                isNotExistApproveType = false;
            }
            if (isNotExistApproveType) {
                approveTypeDynamic.set("number", approveTypeNumber);
                approveTypeDynamic.set("name", approveTypeName);
                approveTypeDynamic.set("bizmodel", bizModelNumberAndIdMap.get(bizModelNumber));
                approveTypeDynamic.set("versionstatus", "0");
            }

            // 状态
            int colIndex = isNewEB ? 10 : 12;
            cell = row.getCell(colIndex);
            String statusName = getCellValue(cell, colIndex);

            if (kd.epm.eb.common.utils.StringUtils.isEmpty(statusName)) {
                this.recordErrorInfo(sheet, row, ResManager.loadKDString("状态不能为空", "ApproveTypeImportPlugin_8", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // Any non-empty text other than the enable label gives "0". For example, a misspelled
            // enable label imports the type as disabled rather than failing the row.
            String status = ResManager.loadKDString("启用", "ApproveTypeImportPlugin_9", "epm-eb-formplugin",
                    new Object[0]).equals(statusName) ? "1" : "0";
            if (isNotExistApproveType) {
                approveTypeDynamic.set("status", status);
            }

            // 归口拆分流程
            colIndex = isNewEB ? 11 : 13;
            cell = row.getCell(colIndex);
            String centralSplit = getCellValue(cell, colIndex);
            // The value is always "1" or "0", so the non-empty test that follows always passes and
            // only the first-row flag decides whether it is stored.
            String centralSplitValue = ResManager.loadKDString("是", "ControlBillCheckListPlugin_6", "epm-eb-formplugin", new Object[0]).equals(centralSplit) ? "1" : "0";
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(centralSplitValue) && isNotExistApproveType) {
                approveTypeDynamic.set("centralsplit", centralSplitValue);
            }


            // Scheme numbers are read only when the split flag is "1". A blank scheme cell is
            // accepted and adds no relation rows.
            if ("1".equals(centralSplitValue)) {
                // 归口拆分流程为是则需要导入归口拆分方案
                colIndex = isNewEB ? 12 : 14;
                cell = row.getCell(colIndex);
                String schemaNumber = getCellValue(cell, colIndex);
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(schemaNumber)) {
                    StringBuilder errorSchemaNums = new StringBuilder();
                    // The cell is split on commas with no trimming, and duplicates collapse in the
                    // set. For example "S1,S2,S1" gives {S1, S2}, while "S1, S2" looks up " S2"
                    // with its leading space.
                    Set<String> schemaNumbers = Arrays.stream(schemaNumber.split(",")).collect(Collectors.toSet());
                    for (String schemaNum : schemaNumbers) {
                        if (!centralSchemaMap.containsKey(schemaNum)) {
                            errorSchemaNums.append(schemaNum).append(",");
                        }

                    }
                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorSchemaNums.toString())) {
                        // Every unknown scheme number has been joined with a trailing comma.
                        // Dropping the last character turns "S3,S4," into "S3,S4" for the message.
                        String errorStr = errorSchemaNums.substring(0, errorSchemaNums.length() - 1);
                        String errMsg = ResManager.loadResFormat("归口方案编码“%1”不存在", "ApproveTypeImportPlugin_37", "epm-eb-formplugin", errorStr);
                        this.recordErrorInfo(sheet, row, errMsg);
                        continue;
                    }

                    // Relation rows (dimension view, collecting entity and scheme id) are added
                    // only on the first row of a number. Schemes listed on later rows are
                    // validated but not stored.
                    if (isNotExistApproveType) {
                        DynamicObjectCollection centralRelationColl = approveTypeDynamic.getDynamicObjectCollection("entryentity_relation");
                        for (String schemaNum : schemaNumbers) {
                            CentralScheme centralScheme = centralSchemaMap.get(schemaNum);
                            DynamicObject centralRelation = centralRelationColl.addNew();
                            centralRelation.set("budgetorgview", centralScheme.getDimViewId());
                            centralRelation.set("budgetorg", centralScheme.getCollectEntity());
                            centralRelation.set("centralschema", centralScheme.getId());
                        }
                    }
                }
            }

            /*审批范围*/
            colIndex = isNewEB ? 2 : 4;
            cell = row.getCell(colIndex);
            String approveScopeName = getCellValue(cell, colIndex);

            // The scope cell is required. It is matched against three localised labels, in the
            // same language as the dropdown the template offered.
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(approveScopeName)) {
                this.recordErrorInfo(sheet, row, ResManager.loadKDString("审批范围不能为空。",
                        "ApproveTypeImportPlugin_48", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // When the text matches none of the three labels, both flags stay false and the audit
            // type stays empty. Such a row skips the template and member sections and none of the
            // three entry-building branches below runs, so it adds no entries.
            boolean isUseTemp = false;
            boolean isUseDim = false;
            String importAuditType = "";//审批范围
            if (ResManager.loadKDString("预算模板", "ApprovalTypeListPluginNew_28", "epm-eb-formplugin", new Object[0]).equals(approveScopeName)) {
                isUseTemp = true;
                isUseDim = false;
                importAuditType = ApprovalTypeScopeEnum.TEMP.getCode();
            } else if (ResManager.loadKDString("编制主维度", "ApprovalTypeListPluginNew_29", "epm-eb-formplugin", new Object[0]).equals(approveScopeName)) {
                isUseTemp = false;
                isUseDim = true;
                importAuditType = ApprovalTypeScopeEnum.ORG.getCode();
            } else if (ResManager.loadKDString("编制主维度和预算模板", "ApprovalTypeListPluginNew_30", "epm-eb-formplugin", new Object[0]).equals(approveScopeName)) {
                isUseTemp = true;
                isUseDim = true;
                importAuditType = ApprovalTypeScopeEnum.TEMP_ORG.getCode();
            }
            // These three values are written only for the first row. Later rows must carry the
            // same scope, which the consistency checks below enforce.
            if (isNotExistApproveType) {
                approveTypeDynamic.set("usetemp", isUseTemp ? "1" : "0");
                approveTypeDynamic.set("usedim", isUseDim ? "1" : "0");
                approveTypeDynamic.set("audit_type", importAuditType);
            }

            // 检查当前审批类型的业务模型、审批范围是否与已有数据或其它行一致
            if (toUpdateTypes.containsKey(approveTypeNumber)) {
                // Types being updated are compared with the business model and scope of the stored
                // type. New types are compared with the first row of the same number in the file.
                boolean validatePass = checkBizModelAndScope(sheet, row, bizModelScopeMap, approveTypeNumber, bizModelNumber, importAuditType);
                if (!validatePass) {
                    continue;
                }
            } else {
                boolean checkBizModel = checkBizModelForNew(sheet, row, approveTypeBizModelMap, approveTypeNumber, bizModelNumber);
                if (!checkBizModel) {
                    continue;
                }

                boolean checkScope = checkScopeForNew(sheet, row, approveTypeAuditScopeMap, approveTypeNumber, importAuditType);
                if (!checkScope) {
                    continue;
                }
            }

            // 预算模板
            Set<String> importTempNumbers = new HashSet<>(16);
            // Template numbers are required only when the scope includes templates. Otherwise the
            // set stays empty and is saved as an empty set in the scope record.
            if (isUseTemp) {
                colIndex = isNewEB ? 3 : 5;
                cell = row.getCell(colIndex);
                String tempNumberStr = getCellValue(cell, colIndex);

                if (kd.epm.eb.common.utils.StringUtils.isEmpty(tempNumberStr)) {
                    this.recordErrorInfo(sheet, row, ResManager.loadKDString("预算模板编码不允许为空。",
                            "ApproveTypeImportPlugin_11", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
                StringBuilder errorTemplateNums = new StringBuilder();
                // Each listed template must belong to the row's business model through its
                // dataset. For example, if the model links only T1 and T2, then "T1,T9" fails and
                // the message lists T9.
                importTempNumbers.addAll(Arrays.stream(tempNumberStr.split(",")).collect(Collectors.toSet()));
                for (String templateNum : importTempNumbers) {
                    List<String> templateNumberList = templatesInBizModel.get(bizModelNumber);
                    if (templateNumberList == null || !templateNumberList.contains(templateNum)) {
                        errorTemplateNums.append(templateNum).append(",");
                    }
                }
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorTemplateNums.toString())) {
                    String errorStr = errorTemplateNums.substring(0, errorTemplateNums.length() - 1);
                    String errMsg = ResManager.loadResFormat("业务模型“%1”下预算模板编码“%2”不存在",
                            "ApproveTypeImportPlugin_12", "epm-eb-formplugin", bizModelNumber, errorStr);
                    if (isNewEB) {
                        errMsg = ResManager.loadResFormat("预算模板编码“%1”不存在",
                                "ApproveTypeImportPlugin_26", "epm-eb-formplugin", errorStr);
                    }

                    this.recordErrorInfo(sheet, row, errMsg);
                    continue;
                }
            }

            // Remains 0 when the scope has no member part. That 0 is the view id stored in the
            // row's scope record.
            Long dimViewId = 0L;
            Map<String, Long> viewMemberMap = new HashMap<>(16); //视图下的维度成员
            // Raw member cell text mapped to the numeric range index as a string. Each row puts at
            // most one entry here, keyed by the whole comma-separated cell.
            Map<String, String> rowMemberMap = new HashMap<>(16); //单行维度成员及维度成员范围
            Set<String> importMemNumbers = new HashSet<>(16); //维度范围计算后的维度成员编码
            if (isUseDim) {
                // The main dimension is always the Entity system dimension. Its id comes from
                // getMainDimMap.
                String mainDimNumber = SysDimensionEnum.Entity.getNumber();
                if (isNotExistApproveType) {
                    approveTypeDynamic.set("maindim", mainDimMap.get(mainDimNumber));
                }

                // 维度视图
                colIndex = isNewEB ? 5 : 7;
                cell = row.getCell(colIndex);
                String dimViewNumber = getCellValue(cell, colIndex);

                if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimViewNumber)) {
                    this.recordErrorInfo(sheet, row, ResManager.loadKDString("维度视图编码不能为空。",
                            "ApproveTypeImportPlugin_42", "epm-eb-formplugin", new Object[0]));
                    continue;
                }

                // The view number must be one of the Entity dimension's views of this model, as
                // loaded by getDimViewMap.
                if (!dimViewMap.containsKey(dimViewNumber)) {
                    this.recordErrorInfo(sheet, row, ResManager.loadKDString("维度视图编码不存在。",
                            "ApproveTypeImportPlugin_43", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
                dimViewId = dimViewMap.get(dimViewNumber);

                // 检查当前审批类型的数据是否与其它行的维度视图一致
                if (toUpdateTypes.containsKey(approveTypeNumber)) {
                    // Existing types must keep their stored view. New types must use the view of
                    // their first row in the file.
                    boolean validatePass = checkDimView(sheet, row, bizModelScopeMap, approveTypeNumber, dimViewId);
                    if (!validatePass) {
                        continue;
                    }
                } else {
                    boolean checkDimView = checkDimViewForNew(sheet, row, approveTypeViewMap, approveTypeNumber, dimViewId);
                    if (!checkDimView) {
                        continue;
                    }
                }

                if (isNotExistApproveType) {
                    approveTypeDynamic.set("dimview", dimViewId);
                }

                // 维度成员
                colIndex = isNewEB ? 7 : 9;
                cell = row.getCell(colIndex);
                String dimMemNumberStr = getCellValue(cell, colIndex);
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimMemNumberStr)) {
                    this.recordErrorInfo(sheet, row, ResManager.loadKDString("维度成员编码不能为空。",
                            "ApproveTypeImportPlugin_44", "epm-eb-formplugin", new Object[0]));
                    continue;
                }

                // Each member number is resolved inside the chosen view. Found members go into
                // viewMemberMap (number to id), which later fills the entity field of each entry.
                Set<String> dimMemNumbers = Arrays.stream(dimMemNumberStr.split(",")).collect(Collectors.toSet());
                StringBuilder errorMemNumbers = new StringBuilder();
                for (String dimMemNumber : dimMemNumbers) {
                    Member member = modelCacheHelper.getMember(mainDimNumber, dimViewId, dimMemNumber);
                    if (member == null) {
                        errorMemNumbers.append(dimMemNumber).append(",");
                    } else {
                        viewMemberMap.put(member.getNumber(), member.getId());
                    }
                }

                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorMemNumbers.toString())) {
                    String errorStr = errorMemNumbers.substring(0, errorMemNumbers.length() - 1);
                    String errMsg = ResManager.loadResFormat("维度视图“%1”下的维度成员编码“%2”不存在。",
                            "ApproveTypeImportPlugin_45", "epm-eb-formplugin", dimViewNumber, errorStr);
                    this.recordErrorInfo(sheet, row, errMsg);
                    continue;
                }

                // 范围
                colIndex = isNewEB ? 9 : 11;
                cell = row.getCell(colIndex);
                String dimMemScope = getCellValue(cell, colIndex);

                int dimMemScopeValue;
                // A blank range cell means RangeEnum.ONLY. Otherwise the name chosen from the
                // dropdown is turned into its index.
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimMemScope)) {
                    dimMemScopeValue = RangeEnum.ONLY.getIndex();
                } else {
                    dimMemScopeValue = RangeEnum.getRangeByName(dimMemScope).getIndex();
                }
                // The stored range value is the range's index as a string, the same form that
                // prepareDataFromApproveType passes to Integer.parseInt when it reads stored
                // types.
                rowMemberMap.put(dimMemNumberStr, String.valueOf(dimMemScopeValue));

                // 计算审批范围
                for (String dimMemNumber : dimMemNumbers) {
                    // Each listed member is expanded by the range into the member numbers it
                    // covers. The overlap checks compare these expanded sets, not the raw cell
                    // values.
                    List<Member> memberList = modelCacheHelper.getMember(mainDimNumber, dimViewId,
                            dimMemNumber, dimMemScopeValue);
                    importMemNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }

            // 以业务模型为维度的审批范围存在交集
            if (ApprovalTypeScopeEnum.TEMP.getCode().equals(importAuditType)) {
                // Overlap checks run only for enabled rows, first against other numbers' accepted
                // rows in the file, then against stored enabled types of the same business model,
                // skipping the row's own number. Scopes with codes "0" or "2" conflict when
                // template sets intersect; code "1" conflicts in every case. For example,
                // templates {T1} meet a stored "2" scope with {T1, T5} and the row fails.
                if ("1".equals(status)) {
                    boolean hasIntersection = false;
                    Map<String, ApproveTypeScope> excelApproveTypeScopes = excelBizModelScopeMap.get(bizModelNumber);
                    if (CollectionUtils.isNotEmpty(excelApproveTypeScopes)) {
                        for (Map.Entry<String, ApproveTypeScope> entry : excelApproveTypeScopes.entrySet()) {
                            String number = entry.getKey();
                            ApproveTypeScope approveTypeScope = entry.getValue();
                            if (approveTypeNumber.equals(number)) {
                                continue;
                            }
                            String auditType = approveTypeScope.getAuditType();
                            if ("0".equals(auditType) || "2".equals(auditType)) {
                                Set<String> tempNumbers = approveTypeScope.getTempNumbers();
                                hasIntersection = CollectionUtils.checkIntersection(tempNumbers, importTempNumbers);
                                if (hasIntersection) {
                                    break;
                                }
                            } else if ("1".equals(auditType)) {
                                hasIntersection = true;
                                break;
                            }
                        }
                        if (hasIntersection) {
                            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("导入的数据中业务模型“%1”的审批范围存在交集。",
                                    "ApproveTypeImportPlugin_47", "epm-eb-formplugin", bizModelNumber));
                            continue;
                        }
                    }

                    // Holds the number of the stored type checked last. After a break it names the
                    // conflicting type in the message.
                    String number = "";
                    List<ApproveTypeScope> approveTypeMembers = bizModelScopeMap.get(bizModelNumber);
                    if (CollectionUtils.isNotEmpty(approveTypeMembers)) {
                        for (ApproveTypeScope approveTypeScope : approveTypeMembers) {
                            number = approveTypeScope.getNumber();
                            if (number.equals(approveTypeNumber)) {
                                continue;
                            }
                            String auditType = approveTypeScope.getAuditType();
                            if ("0".equals(auditType) || "2".equals(auditType)) {
                                Set<String> tempNumbers = approveTypeScope.getTempNumbers();
                                hasIntersection = CollectionUtils.checkIntersection(tempNumbers, importTempNumbers);
                                if (hasIntersection) {
                                    break;
                                }
                            } else if ("1".equals(auditType)) {
                                hasIntersection = true;
                                break;
                            }
                        }
                        if (hasIntersection) {
                            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("当前审批范围与审批类型“%1”的审批范围存在交集。",
                                    "ApproveTypeImportPlugin_46", "epm-eb-formplugin", number));
                            continue;
                        }
                    }
                }

                DynamicObjectCollection allocateRecords = approveTypeDynamic.getDynamicObjectCollection("entryentity");
                // The limit counts entries already collected from earlier rows of the same number,
                // before this row's entries are added. Going over it aborts the whole import with
                // an exception instead of recording a row error.
                if (allocateRecords.size() > 100000) {
                    throw new KDBizException(ResManager.loadKDString("导入的模板或成员数量不能超过10万，请缩小范围。", "ApproveTypeUtils_32", "epm-eb-business", new Object[0]));
                }

                // One template-only entry per listed template, carrying the template id and entry
                // audit type "0".
                for (String templateNum : importTempNumbers) {
                    DynamicObject allocateRecord = allocateRecords.addNew();
                    allocateRecord.set("template", tempNumberAndIdMap.get(templateNum));
                    allocateRecord.set("templatetype", "0");
                    allocateRecord.set("audittype", "0");
                }

            } else if (ApprovalTypeScopeEnum.ORG.getCode().equals(importAuditType)) {
                // 以编制主维度为维度的审批范围
                if ("1".equals(status)) {
                    // Scope code "0" (template-only) conflicts with a member scope in every case.
                    // Any other code conflicts only when it uses the same dimension view and the
                    // expanded member sets intersect. For example, view V1 with members {A, B}
                    // against another type's V1 with {B, C} fails, while V2 with {B} passes.
                    boolean hasIntersection = false;
                    Map<String, ApproveTypeScope> excelApproveTypeScopes = excelBizModelScopeMap.get(bizModelNumber);
                    if (CollectionUtils.isNotEmpty(excelApproveTypeScopes)) {
                        for (Map.Entry<String, ApproveTypeScope> entry : excelApproveTypeScopes.entrySet()) {
                            String number = entry.getKey();
                            ApproveTypeScope approveTypeScope = entry.getValue();
                            if (approveTypeNumber.equals(number)) {
                                continue;
                            }
                            String auditType = approveTypeScope.getAuditType();
                            if ("0".equals(auditType)) {
                                hasIntersection = true;
                                break;
                            }

                            // getDimViewId is called on the scope record, so a record built
                            // without a view id would fail here. Records built from the file
                            // always carry one, 0 when unused.
                            Long dimView = approveTypeScope.getDimViewId();
                            if (!dimView.equals(dimViewId)) {
                                continue;
                            }
                            Set<String> dimMemNumbers = approveTypeScope.getDimMemNumbers();
                            hasIntersection = CollectionUtils.checkIntersection(dimMemNumbers, importMemNumbers);
                            if (hasIntersection) {
                                break;
                            }
                        }
                        if (hasIntersection) {
                            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("导入的数据中业务模型“%1”的审批范围存在交集。",
                                    "ApproveTypeImportPlugin_47", "epm-eb-formplugin", bizModelNumber));
                            continue;
                        }
                    }

                    String number = "";
                    List<ApproveTypeScope> approveTypeScopes = bizModelScopeMap.get(bizModelNumber);
                    if (CollectionUtils.isNotEmpty(approveTypeScopes)) {
                        for (ApproveTypeScope approveTypeScope : approveTypeScopes) {
                            number = approveTypeScope.getNumber();
                            if (number.equals(approveTypeNumber)) {
                                continue;
                            }
                            String auditType = approveTypeScope.getAuditType();
                            if ("0".equals(auditType)) {
                                hasIntersection = true;
                                break;
                            }

                            Long dimView = approveTypeScope.getDimViewId();
                            if (!dimView.equals(dimViewId)) {
                                continue;
                            }
                            Set<String> dimMemNumbers = approveTypeScope.getDimMemNumbers();
                            hasIntersection = CollectionUtils.checkIntersection(dimMemNumbers, importMemNumbers);
                            if (hasIntersection) {
                                break;
                            }
                        }
                        if (hasIntersection) {
                            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("当前审批范围与审批类型“%1”的审批范围存在交集。",
                                    "ApproveTypeImportPlugin_46", "epm-eb-formplugin", number));
                            continue;
                        }
                    }
                }

                DynamicObjectCollection allocateRecords = approveTypeDynamic.getDynamicObjectCollection("entryentity");
                if (allocateRecords.size() > 100000) {
                    throw new KDBizException(ResManager.loadKDString("导入的模板或成员数量不能超过10万，请缩小范围。", "ApproveTypeUtils_32", "epm-eb-business", new Object[0]));
                }

                // One entry per raw member number of the cell, each with the row's range index and
                // entry audit type "1". The expanded members are used only for the overlap checks.
                for (Map.Entry<String, String> entry : rowMemberMap.entrySet()) {
                    String dimMemNumbers = entry.getKey();
                    String dimMemScope = entry.getValue();
                    Set<String> dimMemNumberSet = Arrays.stream(dimMemNumbers.split(",")).collect(Collectors.toSet());
                    for (String dimMemNumber : dimMemNumberSet) {
                        DynamicObject allocateRecord = allocateRecords.addNew();
                        allocateRecord.set("entity", viewMemberMap.get(dimMemNumber));
                        allocateRecord.set("entity_range", dimMemScope);
                        allocateRecord.set("audittype", "1");
                    }
                }
            } else if (ApprovalTypeScopeEnum.TEMP_ORG.getCode().equals(importAuditType)) {
                // 编制主维度和预算模板的审批范围
                if ("1".equals(status)) {
                    // Checks against rows already in the file. Code "0" conflicts when template
                    // sets intersect. Code "1" conflicts when the view matches and member sets
                    // intersect. Code "2" needs the same view and both intersections. Other codes
                    // are ignored. Reaching the break after the branches means a conflict was
                    // found.
                    boolean hasIntersection = false;
                    Map<String, ApproveTypeScope> excelApproveTypeScopes = excelBizModelScopeMap.get(bizModelNumber);
                    if (CollectionUtils.isNotEmpty(excelApproveTypeScopes)) {
                        for (Map.Entry<String, ApproveTypeScope> entry : excelApproveTypeScopes.entrySet()) {
                            String number = entry.getKey();
                            ApproveTypeScope approveTypeScope = entry.getValue();
                            if (approveTypeNumber.equals(number)) {
                                continue;
                            }
                            String auditType = approveTypeScope.getAuditType();
                            if ("0".equals(auditType)) {
                                Set<String> tempNumbers = approveTypeScope.getTempNumbers();
                                hasIntersection = CollectionUtils.checkIntersection(tempNumbers, importTempNumbers);
                                if (!hasIntersection) {
                                    continue;
                                }
                            } else if ("1".equals(auditType)) {
                                Long dimView = approveTypeScope.getDimViewId();
                                if (!dimView.equals(dimViewId)) {
                                    continue;
                                }
                                Set<String> dimMemNumbers = approveTypeScope.getDimMemNumbers();
                                hasIntersection = CollectionUtils.checkIntersection(dimMemNumbers, importMemNumbers);
                                if (!hasIntersection) {
                                    continue;
                                }
                            } else {
                                // Codes other than "0", "1" and "2", such as an empty code from an
                                // unrecognised scope label, are passed over without a conflict.
                                if (!"2".equals(auditType)) {
                                    continue;
                                }
                                Long dimView = approveTypeScope.getDimViewId();
                                if (!dimView.equals(dimViewId)) {
                                    continue;
                                }
                                Set<String> tempNumbers = approveTypeScope.getTempNumbers();
                                boolean tempIntersection = CollectionUtils.checkIntersection(tempNumbers, importTempNumbers);
                                if (!tempIntersection) {
                                    continue;
                                }

                                Set<String> dimMemNumbers = approveTypeScope.getDimMemNumbers();
                                hasIntersection = CollectionUtils.checkIntersection(dimMemNumbers, importMemNumbers);
                                if (!hasIntersection) {
                                    continue;
                                }
                            }
                            // Every branch above continues when it finds no conflict, so this
                            // break is reached only with hasIntersection set to true.
                            break;
                        }
                        if (hasIntersection) {
                            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("导入的数据中业务模型“%1”的审批范围存在交集。",
                                    "ApproveTypeImportPlugin_47", "epm-eb-formplugin", bizModelNumber));
                            continue;
                        }
                    }

                    // The stored-type pass has no branch for code "0". Stored template-only types
                    // fall into the else branch and are skipped, so only stored "1" and "2" types
                    // can block a combined scope.
                    String number = "";
                    List<ApproveTypeScope> approveTypeScopes = bizModelScopeMap.get(bizModelNumber);
                    if (CollectionUtils.isNotEmpty(approveTypeScopes)) {
                        for (ApproveTypeScope approveTypeScope : approveTypeScopes) {
                            number = approveTypeScope.getNumber();
                            if (number.equals(approveTypeNumber)) {
                                continue;
                            }
                            String auditType = approveTypeScope.getAuditType();
                            if ("1".equals(auditType)) {
                                Long dimView = approveTypeScope.getDimViewId();
                                if (!dimView.equals(dimViewId)) {
                                    continue;
                                }
                                Set<String> dimMemNumbers = approveTypeScope.getDimMemNumbers();
                                hasIntersection = CollectionUtils.checkIntersection(dimMemNumbers, importMemNumbers);
                                if (!hasIntersection) {
                                    continue;
                                }
                            } else {
                                if (!"2".equals(auditType)) {
                                    continue;
                                }
                                Long dimView = approveTypeScope.getDimViewId();
                                if (!dimView.equals(dimViewId)) {
                                    continue;
                                }
                                Set<String> tempNumbers = approveTypeScope.getTempNumbers();
                                boolean tempIntersection = CollectionUtils.checkIntersection(tempNumbers, importTempNumbers);
                                if (!tempIntersection) {
                                    continue;
                                }
                                Set<String> dimMemNumbers = approveTypeScope.getDimMemNumbers();
                                hasIntersection = CollectionUtils.checkIntersection(dimMemNumbers, importMemNumbers);
                                if (!hasIntersection) {
                                    continue;
                                }
                            }
                            break;
                        }
                        if (hasIntersection) {
                            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("当前审批范围与审批类型“%1”的审批范围存在交集。",
                                    "ApproveTypeImportPlugin_46", "epm-eb-formplugin", number));
                            continue;
                        }
                    }
                }

                DynamicObjectCollection allocateRecords = approveTypeDynamic.getDynamicObjectCollection("entryentity");
                if (allocateRecords.size() > 100000) {
                    throw new KDBizException(ResManager.loadKDString("导入的模板或成员数量不能超过10万，请缩小范围。", "ApproveTypeUtils_32", "epm-eb-business", new Object[0]));
                }

                // Writes the product of templates and raw member numbers. For example, templates
                // {T1, T2} with members "A,B,C" give six entries, each with entry audit type "2"
                // and the row's range.
                for (String templateNum : importTempNumbers) {
                    for (Map.Entry<String, String> entry : rowMemberMap.entrySet()) {
                        String dimMemNumbers = entry.getKey();
                        String dimMemScope = entry.getValue();
                        Set<String> dimMemNumberSet = Arrays.stream(dimMemNumbers.split(",")).collect(Collectors.toSet());
                        for (String dimMemNumber : dimMemNumberSet) {
                            DynamicObject allocateRecord = allocateRecords.addNew();
                            allocateRecord.set("template", tempNumberAndIdMap.get(templateNum));
                            allocateRecord.set("templatetype", "0");
                            allocateRecord.set("entity", viewMemberMap.get(dimMemNumber));
                            allocateRecord.set("entity_range", dimMemScope);
                            allocateRecord.set("audittype", "2");
                        }
                    }
                }
            }
            // Merges the row into the in-file scope map. A new number gets a fresh record using
            // this row's sets. A number seen before has this row's templates and members added to
            // its sets, keeping the audit type and view it already had.
            Map<String, ApproveTypeScope> approveTypeScopeMap = excelBizModelScopeMap.get(bizModelNumber);
            if (approveTypeScopeMap == null) {
                approveTypeScopeMap = new HashMap<>(1);
                ApproveTypeScope approveTypeScopeNew = new ApproveTypeScope();
                approveTypeScopeNew.setNumber(approveTypeNumber);
                approveTypeScopeNew.setAuditType(importAuditType);
                approveTypeScopeNew.setDimViewId(dimViewId);
                approveTypeScopeNew.setTempNumbers(importTempNumbers);
                approveTypeScopeNew.setDimMemNumbers(importMemNumbers);
                approveTypeScopeMap.put(approveTypeNumber, approveTypeScopeNew);
                excelBizModelScopeMap.put(bizModelNumber, approveTypeScopeMap);
            } else {
                // The record holds references to the sets of the row that created it, so adding to
                // them also changes those original sets.
                ApproveTypeScope approveTypeScope = approveTypeScopeMap.get(approveTypeNumber);
                if (approveTypeScope == null) {
                    ApproveTypeScope approveTypeScopeNew = new ApproveTypeScope();
                    approveTypeScopeNew.setNumber(approveTypeNumber);
                    approveTypeScopeNew.setAuditType(importAuditType);
                    approveTypeScopeNew.setDimViewId(dimViewId);
                    approveTypeScopeNew.setTempNumbers(importTempNumbers);
                    approveTypeScopeNew.setDimMemNumbers(importMemNumbers);
                    approveTypeScopeMap.put(approveTypeNumber, approveTypeScopeNew);
                } else {
                    approveTypeScope.getTempNumbers().addAll(importTempNumbers);
                    approveTypeScope.getDimMemNumbers().addAll(importMemNumbers);
                }
            }
            // Registered only after every check has passed, so the next row with this number
            // reuses the object and its accumulated entries.
            excelApproveTypes.put(approveTypeNumber, approveTypeDynamic);
        }
        // Ids of stored types that have at least one accepted row. Numbers that were marked for
        // update but whose rows all failed are left out.
        Set<Long> toUpdateTypeIds = new HashSet<>(16);
        excelApproveTypes.keySet().forEach(e -> {
            Long updateTypeId = toUpdateTypes.get(e);
            if (updateTypeId != null) {
                toUpdateTypeIds.add(updateTypeId);
            }
        });

        // 错误日志
        if (errorBook.getNumberOfSheets() != 0) {
            // If any row recorded an error, the error workbook is offered for download and nothing
            // is saved, not even the rows that passed.
            String errFileName = ResManager.loadKDString("审批类型-导入数据错误详情", "ApproveTypeImportPlugin_14", "epm-eb-formplugin", new Object[0]);
            this.downLoadFailFile(errFileName, true);
            return;
        }

        // 更新数据
        DynamicObject[] updateTypeDynamics = BusinessDataServiceHelper.load(toUpdateTypeIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));
        // The stored types are loaded in full, including their entry collections, so
        // copyDynamicValue can compare versions and append entries.
        Map<Long, DynamicObject> updateTypeMap = new HashMap<>(16);
        for (DynamicObject updateTypeDynamic : updateTypeDynamics) {
            updateTypeMap.put(updateTypeDynamic.getLong("id"), updateTypeDynamic);
        }

        //新增数据
        List<DynamicObject> addTypes = new ArrayList<>(16);
        //更新
        for (Map.Entry<String, DynamicObject> modifyType : excelApproveTypes.entrySet()) {
            // Numbers without a stored id are inserted as the objects built from the file. Stored
            // types receive the imported values through copyDynamicValue.
            String signKey = modifyType.getKey();
            DynamicObject typeDynamic = modifyType.getValue();

            Long approveId = toUpdateTypes.get(signKey);
            if (approveId == null) {
                addTypes.add(typeDynamic);
                continue;
            }

            DynamicObject updateType = updateTypeMap.get(approveId);
            copyDynamicValue(updateType, typeDynamic);
        }

        // Inserts and updates share one transaction. Any exception while saving or logging marks
        // it for rollback and shows a write-failure message. The view returns "successful" to its
        // parent and closes only when everything succeeds.
        try (TXHandle tx = TX.required("importApproveTypeData")) {
            try {
                SaveServiceHelper.save(addTypes.toArray(new DynamicObject[0]));//新增数据
                SaveServiceHelper.save(updateTypeDynamics);//更新数据

                Set<String> numbers;
                MultiLangEnumBridge opNameBridge;
                // In add-and-update mode the log lists only the updated numbers, and in add mode
                // only the inserted ones. The descriptor fills its single placeholder with the
                // numbers joined by "、".
                if (addAndUpdate) {
                    numbers = Arrays.stream(updateTypeDynamics).map(e -> e.getString("number")).collect(Collectors.toSet());
                    opNameBridge = new MultiLangEnumBridge("导入-追加并更新", "ApproveTypeImportPlugin_30", "epm-eb-formplugin");
                } else {
                    numbers = addTypes.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
                    opNameBridge = new MultiLangEnumBridge("导入-新增", "ApproveTypeImportPlugin_31", "epm-eb-formplugin");
                }
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编码%1$s，导入成功。", "ApproveTypeImportPlugin_32", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), "eb_approvaltypelist_new", "",
                        "", opNameBridge, opDescBridge, new String[]{String.join("、", numbers)});
                this.getView().returnDataToParent("successful");
                this.getView().close();
            } catch (Exception ex) {
                // Rollback is marked before the message is shown. The try-with-resources then
                // closes the handle and ends the transaction without committing.
                tx.markRollback();
                this.getView().showTipNotification(ResManager.loadKDString("导入数据时，发生数据写入错误，请联系管理员。",
                        "ApproveTypeImportPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Fetches the model's default business model once and keeps its number in the field. It
     * returns null when there is none, and the caller turns that into a row error.
     */
    private String getDefaultBizModel(Long modelId) {
        if (defaultBizModel == null) {
            DynamicObject defaultObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
            if (defaultObj != null) {
                defaultBizModel = defaultObj.getString("number");
            }
        }

        return defaultBizModel;
    }

    // 校验模板
    private boolean checkTitleValidate(XSSFRow row, boolean isNewEB) {
        // Returns true when the header does not match, meaning the template is wrong. Because of
        // short-circuit ||, the first differing column decides. The new layout expects 14 titles
        // in columns 0 to 13. The older one expects 16, with the business-model code and name in
        // columns 2 and 3 and every later title two places to the right.
        if (isNewEB) {
            return checkCellValue(row, 0, ResManager.loadKDString("*审批类型编码", "ApproveTypeImportPlugin_16", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 1, ResManager.loadKDString("*审批类型名称", "ApproveTypeImportPlugin_17", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 2, ResManager.loadKDString("*审批范围", "ApproveTypeUtils_22", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 3, ResManager.loadKDString("预算模板编码", "ApproveTypeImportPlugin_20", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 4, ResManager.loadKDString("预算模板名称", "ApproveTypeImportPlugin_21", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 5, ResManager.loadKDString("维度视图编码", "ApproveTypeUtils_25", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 6, ResManager.loadKDString("维度视图名称", "ApproveTypeUtils_26", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 7, ResManager.loadKDString("维度成员编码", "ApproveTypeUtils_27", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 8, ResManager.loadKDString("维度成员名称", "ApproveTypeUtils_28", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 9, ResManager.loadKDString("维度成员范围", "ApproveTypeUtils_29", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 10, ResManager.loadKDString("*状态", "ApproveTypeImportPlugin_22", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 11, ResManager.loadKDString("归口拆分流程", "ApproveTypeImportPlugin_36", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 12, ResManager.loadKDString("归口方案编码", "ApproveTypeImportPlugin_35", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 13, ResManager.loadKDString("归口方案名称", "ApproveTypeImportPlugin_38", "epm-eb-formplugin", new Object[0]));
        } else {
            return checkCellValue(row, 0, ResManager.loadKDString("*审批类型编码", "ApproveTypeImportPlugin_16", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 1, ResManager.loadKDString("*审批类型名称", "ApproveTypeImportPlugin_17", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 2, ResManager.loadKDString("*业务模型编码", "ApproveTypeImportPlugin_18", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 3, ResManager.loadKDString("业务模型名称", "ApproveTypeImportPlugin_19", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 4, ResManager.loadKDString("*审批范围", "ApproveTypeUtils_22", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 5, ResManager.loadKDString("预算模板编码", "ApproveTypeImportPlugin_20", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 6, ResManager.loadKDString("预算模板名称", "ApproveTypeImportPlugin_21", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 7, ResManager.loadKDString("维度视图编码", "ApproveTypeUtils_25", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 8, ResManager.loadKDString("维度视图名称", "ApproveTypeUtils_26", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 9, ResManager.loadKDString("维度成员编码", "ApproveTypeUtils_27", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 10, ResManager.loadKDString("维度成员名称", "ApproveTypeUtils_28", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 11, ResManager.loadKDString("维度成员范围", "ApproveTypeUtils_29", "epm-eb-business", new Object[0]))
                    || checkCellValue(row, 12, ResManager.loadKDString("*状态", "ApproveTypeImportPlugin_22", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 13, ResManager.loadKDString("归口拆分流程", "ApproveTypeImportPlugin_36", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 14, ResManager.loadKDString("归口方案编码", "ApproveTypeImportPlugin_35", "epm-eb-formplugin", new Object[0]))
                    || checkCellValue(row, 15, ResManager.loadKDString("归口方案名称", "ApproveTypeImportPlugin_38", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Returns true when the cell differs from the expected title both as read and after trimming.
     * For example " *状态 " still matches "*状态", but a title with a different word does not.
     */
    private boolean checkCellValue(XSSFRow row, int cellIndex, String checkMessage) {
        XSSFCell cell = row.getCell(cellIndex);
        String cellValue = getCellValue(cell, cellIndex);
        return !checkMessage.equals(cellValue)
                && !checkMessage.equals(cellValue.trim());
    }

    /**
     * 获取已存在的审批类型，及审批类型下关联的模板编码
     */
    private void prepareDataFromApproveType(Map<String, Long> approveTypeInfo, Set<String> templatesInApproveType,
                                            Map<String, List<ApproveTypeScope>> bizModelScopeMap) {
        // Reads every approval type of the model with version status "0", with entry-level fields,
        // so one type can appear on several result rows. approveTypeMap merges those rows into one
        // scope record per number, and that record is listed once under its business model.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("versionstatus", "=", "0");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        String field = "id,number,bizmodel.id,bizmodel.number,audit_type,curdataversion,entryentity.audittype as audittype,"
                + "entryentity.dataversion as dataversion,entryentity.template.number as templatenumber,status,"
                + "entryentity.entity,entryentity.entity_range,dimview,maindim.number";

        DynamicObjectCollection approveTypes = QueryServiceHelper.query("eb_approvaltypeentity", field, new QFilter[]{qFilter});
        // key:审批类型编码
        Map<String, ApproveTypeScope> approveTypeMap = new HashMap<>(16);
        for (DynamicObject approveType : approveTypes) {
            String number = approveType.getString("number"); // 审批类型编码

            Long pkId = approveType.getLong("id");
            // Every number of the version-status filter is recorded before the enabled and version
            // checks, so disabled types still count as existing for the duplicate check.
            if (!approveTypeInfo.containsKey(number)) {
                approveTypeInfo.put(number, pkId);
            }

            String auditType = approveType.getString("audit_type");
            String _auditType = approveType.getString("audittype");
            // Result rows whose entry audit type differs from the header's audit type are ignored,
            // so entries left from an earlier scope choice do not feed the overlap data.
            if (!auditType.equals(_auditType)) {
                continue;
            }

            long dataVersion = approveType.getLong("curdataversion");
            long _dataVersion = approveType.getLong("dataversion");

            // 仅使用当前版本且启用的数据
            if (dataVersion != _dataVersion || !approveType.getBoolean("status")) {
                continue;
            }
            String templateNumber = approveType.getString("templatenumber");
            templatesInApproveType.add(templateNumber);

            String bizModelNumber = approveType.getString("bizmodel.number");
            Long dimViewId = approveType.getLong("dimview");
            String mainDimNumber = approveType.getString("maindim.number");
            Long entityId = approveType.getLong("entryentity.entity");
            String range = approveType.getString("entryentity.entity_range");

            List<ApproveTypeScope> approveTypeScopes = bizModelScopeMap.computeIfAbsent(bizModelNumber, v -> new ArrayList<>(16));
            ApproveTypeScope approveTypeScope;
            if (approveTypeMap.containsKey(number)) {
                approveTypeScope = approveTypeMap.get(number);
            } else {
                approveTypeScope = new ApproveTypeScope();
                approveTypeScope.setNumber(number);
                approveTypeScope.setAuditType(auditType);
                approveTypeScope.setDimViewId(dimViewId);
                approveTypeScope.setDimMemNumbers(new HashSet<>(16));
                approveTypeScope.setTempNumbers(new HashSet<>(16));
                approveTypeScopes.add(approveTypeScope);
                approveTypeMap.put(number, approveTypeScope);
            }
            // Code "0" stores only the template number. Every other code expands the stored entity
            // by its stored range into member numbers, and code "2" also adds the template number.
            if ("0".equals(auditType)) {
                Set<String> tempNumbers = approveTypeScope.getTempNumbers();
                tempNumbers.add(templateNumber);
            } else {
                // The stored range is kept as text, here turned back into the index that RangeEnum
                // provides during import.
                List<Member> memberList = modelCacheHelper.getMember(mainDimNumber, dimViewId, entityId, Integer.parseInt(range));
                Set<String> dimMemNumbers = approveTypeScope.getDimMemNumbers();
                dimMemNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                if ("2".equals(auditType)) {
                    Set<String> tempNumbers = approveTypeScope.getTempNumbers();
                    tempNumbers.add(templateNumber);
                }
            }
        }
    }

    /**
     * 获取业务模型及模板编码
     */
    private void prepareDataFromTemplate(Map<String, List<String>> templateInBizModel, Map<String, Long> bizModelInfo,
                                         Map<String, Long> templateInfo) {
        // Builds template membership through three queries: business models of the model, then
        // datasets of those models, then templates of those datasets. A template therefore belongs
        // to a business model only through its dataset.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id, number", new QFilter[]{qFilter});

        businessModels.forEach(e -> {
            bizModelInfo.put(e.getString("number"), e.getLong("id"));
        });

        // Dataset id to business model number. Later used to place each template under the
        // business model that owns its dataset.
        QFilter bizQFilter = new QFilter("businessmodel", "in", bizModelInfo.values());
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id, businessmodel.number as biznumber", new QFilter[]{qFilter, bizQFilter});
        Map<Long, String> bizDatasetMap = new HashMap<>(16);
        datasets.forEach(e -> {
            bizDatasetMap.put(e.getLong("id"), e.getString("biznumber"));
        });

        QFilter datasetQFilter = new QFilter("dataset", "in", bizDatasetMap.keySet());
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
                "id, number, dataset.id as datasetid", new QFilter[]{qFilter, datasetQFilter});
        for (DynamicObject template : templates) {
            long templateId = template.getLong("id");
            String tempNumber = template.getString("number");
            if (!templateInfo.containsKey(tempNumber)) {
                templateInfo.put(tempNumber, templateId);
            }
            long datasetId = template.getLong("datasetid");
            String bizNumber = bizDatasetMap.get(datasetId);
            // Templates whose dataset has no mapped business model still get an id in templateInfo
            // but are not listed under any business model, so rows that use them fail the template
            // check.
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(bizNumber)) {
                continue;
            }
            List<String> relateTemplates = templateInBizModel.computeIfAbsent(bizNumber, k -> new ArrayList<>(16));
            relateTemplates.add(tempNumber);
        }
    }

    // 审批类型追加更新
    private void copyDynamicValue(DynamicObject updateType, DynamicObject fromDynamic) {
        // Copies name, number, business model and status onto the stored type. The other header
        // fields set from the file, such as scope, view and central split, are not copied. Entries
        // are versioned: nothing changes unless checkDataChanged reports a difference.
        updateType.set("name", fromDynamic.get("name"));
        updateType.set("number", fromDynamic.get("number"));
        updateType.set("bizmodel", fromDynamic.get("bizmodel"));
        updateType.set("status", fromDynamic.get("status"));

        DynamicObjectCollection records = updateType.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection fromRecords = fromDynamic.getDynamicObjectCollection("entryentity");

        long curDataVersion = updateType.getLong("curdataversion");// 当前版本号
        boolean isDetailChanged = checkDataChanged(records, fromRecords, curDataVersion);

        // When changed, the version goes up by one, for example from 3 to 4. Every imported entry
        // is stamped with 4, and the records selected by ApproveTypeUtils for version 3 whose
        // template is not imported are copied in at version 4. Entries of older versions stay in
        // the collection.
        if (isDetailChanged) {
            updateType.set("curdataversion", ++curDataVersion);

            Set<Long> templates = new HashSet<>(16);
            for (DynamicObject fromRecord : fromRecords) {
                fromRecord.set("dataversion", curDataVersion);
                templates.add(fromRecord.getLong("template"));
            }

            // 当前使用的版本
            List<DynamicObject> dynamicObjects = ApproveTypeUtils.getInstance().filterCurVersionData(records, curDataVersion - 1, "0");

            // Carry-over is decided by template id alone. For example, version-3 entries T1 and T2
            // with an import of {T2, T3} give version-4 entries T2, T3 and a copy of T1.
            for (DynamicObject record : dynamicObjects) {
                long template = record.getLong("template.id");
                if (templates.contains(template)) {
                    continue;
                }

                DynamicObject dynamicObject = fromRecords.addNew();
                DynamicObjectUtils.copy(record, dynamicObject);// 循环内用新建的对象
                dynamicObject.set("dataversion", curDataVersion);
            }

            // The imported entries are appended after the existing ones, so older-version rows are
            // kept next to the new current version.
            records.addAll(fromRecords);
        }
    }

    /**
     * Compares only the current-version entries with the imported ones, by template id and count.
     * It reports a change when there were no entries and some are imported, when a current
     * template is missing from the import, or when the import has more entries than matched. For
     * example, current {T1, T2} against import {T1, T2} is unchanged, while import {T1, T2, T3}
     * gives 3 > 2 and counts as changed.
     */
    private boolean checkDataChanged(DynamicObjectCollection records, DynamicObjectCollection fromRecords, long curDataVersion) {
        if (records.size() == 0 && fromRecords.size() != 0) {
            return true;
        }

        int notChangeSize = 0;
        boolean isDetailChanged = false;
        for (DynamicObject record : records) {
            long dataVersion = record.getLong("dataversion");
            if (dataVersion != curDataVersion) {
                continue;
            }
            boolean containCurTemplate = false;
            long template = record.getLong("template.id");
            for (DynamicObject fromRecord : fromRecords) {
                long template_record = fromRecord.getLong("template");
                if (template == template_record) {
                    containCurTemplate = true;
                    break;
                }
            }

            if (!containCurTemplate) {
                isDetailChanged = true;
                break;
            }
            notChangeSize++;
        }
        // Member and range values are not compared here. With an empty import and no current
        // entries, 0 > 0 is false and the result is unchanged.
        if (fromRecords.size() > notChangeSize) {
            isDetailChanged = true;
        }
        return isDetailChanged;
    }

    /**
     * Loads the central split schemes whose central range belongs to the model and keys them by
     * scheme number. Each record keeps the scheme id, collecting entity and view id, which become
     * one relation row on the approval type. If two schemes share a number, the one loaded last
     * wins.
     */
    private Map<String, CentralScheme> getCentralSchemaInfo(Long modelId) {
        QFilter qFilter = new QFilter("centralrange.model", "=", modelId);
        DynamicObject[] centralSchemaArr = BusinessDataServiceHelper.load("eb_centralrelscheme",
                "id,number,centralrange.model,entity.id,centralrange.dimview.id", qFilter.toArray());

        Map<String, CentralScheme> centralSchemaMap = new HashMap<>(centralSchemaArr.length);
        for (DynamicObject centralSchema : centralSchemaArr) {
            CentralScheme centralSchemeDto = new CentralScheme();
            centralSchemeDto.setId(centralSchema.getLong("id"));
            centralSchemeDto.setCollectEntity(centralSchema.getLong("entity.id"));
            centralSchemeDto.setDimViewId(centralSchema.getLong("centralrange.dimview.id"));
            centralSchemaMap.put(centralSchema.getString("number"), centralSchemeDto);
        }
        return centralSchemaMap;
    }

    /**
     * 体系主维度
     */
    private Map<String, Long> getMainDimMap() {
        // Loads the single Entity dimension of the model. The map always holds exactly one entry,
        // from that dimension's number to its id.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and(new QFilter("number", "=", SysDimensionEnum.Entity.getNumber()));

        DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number", qFilter.toArray());
        Map<String, Long> mainDimMap = new HashMap<>(16);
        mainDimMap.put(dimension.getString("number"), dimension.getLong("id"));

        return mainDimMap;
    }

    /**
     * 体系-主维度-维度视图
     */
    private Map<String, Long> getDimViewMap() {
        // Maps each view of the model's Entity dimension from number to id. If two views share a
        // number, the later one overwrites the earlier.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("dimension.number", "=", SysDimensionEnum.Entity.getNumber());

        DynamicObjectCollection dimViewList = QueryServiceHelper.query("eb_dimensionview", "id,number", qFilter.toArray());
        Map<String, Long> dimViewMap = new HashMap<>(dimViewList.size());

        for (DynamicObject dimView : dimViewList) {
            dimViewMap.put(dimView.getString("number"), dimView.getLong("id"));
        }
        return dimViewMap;
    }

    /**
     * 检查业务模型
     */
    private boolean checkBizModelForNew(XSSFSheet sheet, XSSFRow row, Map<String, String> approveTypeBizModelMap,
                                        String approveTypeNumber, String bizModelNumber) {
        // The first row of a new number records its business model. A later row with a different
        // non-empty model fails. The model is recorded even if that first row fails a later check,
        // so later rows are compared with it anyway.
        String bizModelNum = approveTypeBizModelMap.get(approveTypeNumber);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(bizModelNum) && !bizModelNum.equals(bizModelNumber)) {
            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("业务模型不一致。",
                    "ApproveTypeImportPlugin_50", "epm-eb-formplugin", new Object[0]));
            return false;
        } else {
            approveTypeBizModelMap.put(approveTypeNumber, bizModelNumber);
        }
        return true;
    }

    /**
     * 检查审批范围
     */
    private boolean checkScopeForNew(XSSFSheet sheet, XSSFRow row, Map<String, String> approveTypeScopeMap,
                                     String approveTypeNumber, String auditType) {
        // Same first-row rule as the business-model check, applied to the scope code. For example,
        // a row with the template scope followed by a row with the member scope for the same
        // number fails the second row.
        String scope = approveTypeScopeMap.get(approveTypeNumber);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(scope) && !scope.equals(auditType)) {
            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("审批范围不一致。",
                    "ApproveTypeImportPlugin_51", "epm-eb-formplugin", new Object[0]));
            return false;
        } else {
            approveTypeScopeMap.put(approveTypeNumber, auditType);
        }
        return true;
    }

    /**
     * 检查维度视图
     */
    private boolean checkDimViewForNew(XSSFSheet sheet, XSSFRow row, Map<String, Long> approveTypeViewMap,
                                       String approveTypeNumber, Long dimViewId) {
        // Records the first view used by a new number. A later row of that number with a different
        // view id fails.
        Long viewId = approveTypeViewMap.get(approveTypeNumber);
        if (IDUtils.isNotNull(viewId) && !viewId.equals(dimViewId)) {
            this.recordErrorInfo(sheet, row, ResManager.loadResFormat("维度视图不一致。",
                    "ApproveTypeImportPlugin_52", "epm-eb-formplugin", new Object[0]));
            return false;
        } else {
            approveTypeViewMap.put(approveTypeNumber, dimViewId);
        }
        return true;
    }

    /**
     * 校验业务模型、审批范围一致性
     */
    private boolean checkBizModelAndScope(XSSFSheet sheet, XSSFRow row, Map<String, List<ApproveTypeScope>> bizModelScopeMap,
                                          String approveTypeNumber, String bizModelNumber, String importAuditType) {
        // Scans every business model's stored scopes for the number being updated. It fails if
        // that type sits under another business model or has a different scope code. Types with no
        // enabled current-version entries are missing from the map, so they pass without any
        // check.
        for (Map.Entry<String, List<ApproveTypeScope>> entry : bizModelScopeMap.entrySet()) {
            String bizModelNum = entry.getKey();
            List<ApproveTypeScope> historyApproveTypeList = entry.getValue();
            for (ApproveTypeScope approveType : historyApproveTypeList) {
                String number = approveType.getNumber();
                if (number.equals(approveTypeNumber)) {
                    if (!bizModelNum.equals(bizModelNumber)) {
                        this.recordErrorInfo(sheet, row, ResManager.loadResFormat("业务模型不一致。",
                                "ApproveTypeImportPlugin_50", "epm-eb-formplugin", new Object[0]));
                        return false;
                    }

                    String auditType = approveType.getAuditType();
                    if (!auditType.equals(importAuditType)) {
                        this.recordErrorInfo(sheet, row, ResManager.loadResFormat("审批范围不一致。",
                                "ApproveTypeImportPlugin_51", "epm-eb-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 校验维度视图一致性
     */
    private boolean checkDimView(XSSFSheet sheet, XSSFRow row, Map<String, List<ApproveTypeScope>> bizModelScopeMap,
                                 String approveTypeNumber, Long dimViewId) {
        // Fails when a stored scope record with the same number has a different view id. Numbers
        // absent from the map, such as disabled stored types, always pass.
        for (Map.Entry<String, List<ApproveTypeScope>> entry : bizModelScopeMap.entrySet()) {
            List<ApproveTypeScope> historyApproveTypeList = entry.getValue();
            for (ApproveTypeScope approveType : historyApproveTypeList) {
                String number = approveType.getNumber();
                Long viewId = approveType.getDimViewId();
                if (number.equals(approveTypeNumber) && !viewId.equals(dimViewId)) {
                    this.recordErrorInfo(sheet, row, ResManager.loadResFormat("维度视图不一致。",
                            "ApproveTypeImportPlugin_52", "epm-eb-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }


}
