/*
 * Configures and validates an Excel import of detail rows for an overall budget adjustment bill.
 * init reads the model, business model and bill type from the params and builds the hidden and
 * mandatory column lists. addBillColsInfo then uses those lists to mark mandatory columns, retitle
 * custom dimension columns and drop hidden ones. Before saving, each parsed row passes through a
 * chain of checks: amount size and scale, group number format, required dimensions, dataset and
 * view membership, leaf members and adjustment rule scope. A row that fails a step gets an error
 * log and skips the remaining steps, and all failed rows are removed from the map so only passing
 * rows are saved.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 预算调整（汇总表）分录导入
 */
public class OverallBudgetAdjustEntryImportHandler extends AbstractBillImportHandler {

    /**
     * Column-key prefixes to drop from the detail sheet, filled in init and matched with
     * startsWith in addBillColsInfo.
     */
    private List<String> detailHiddenColumns;
    private List<String> mustInputColumns;
    /**
     * Model and business model ids come from the "model" and "bizModel" params and scope every
     * cache lookup, base data filter and rule check below.
     */
    private Long modelId;
    private Long bizModelId;
    /**
     * Bill type from the "billtype" param; for "1" the group number column is hidden, otherwise it
     * is retitled and mandatory.
     */
    private String billType;
    private IModelCacheHelper modelCacheHelper;
    /**
     * Custom dimensions of the business model, keyed by the detail column key, which is used both
     * as a column prefix and as the property name on a row.
     */
    private Map<String, Dimension> customDimMap;
    /**
     * View id per dimension number, used to look members up in the view the business model binds
     * for that dimension.
     */
    private Map<String, Long> dimBaseViewMap;
    /**
     * Dataset ids of the business model; a row whose account belongs to another dataset is
     * rejected.
     */
    private List<Long> datasetIds;
    /**
     * Cached result of isShowIC; null means not computed yet.
     */
    private Boolean isShowIC;

    /**
     * True only when the control parameter allows internal company adjustment for this model and
     * bill type and the business model's dimension list contains the internal company dimension;
     * the && skips the dimension scan when the parameter is off. The result is kept until init
     * clears it.
     */
    @Override
    public boolean isShowIC() {
        if (isShowIC == null) {
            isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId, billType)
                    && ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId).stream()
                        .anyMatch(d -> d.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber()));
        }
        return isShowIC;
    }

    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        // Clearing the cache before isShowIC() is called further down makes it recompute from the
        // params read next rather than keep a value from an earlier init call.
        isShowIC = null;
        modelId = (Long) params.get("model");
        bizModelId = (Long) params.get("bizModel");
        dimBaseViewMap = AdjustImpExpUtil.getDimBaseViewMap(modelId, bizModelId);
        // billType must be set before isShowIC() runs below, because the control parameter check
        // reads it.
        billType = (String) params.get("billtype");

        //生成表头需要隐藏的列名
        List<String> headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        if (ModelUtil.isBGModel(modelId)) {
            headHiddenColumns.add("bizmodel");
        }
        // 设置分录隐藏列
        detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        // 不显示内部公司时，隐藏内部公司列
        if (!isShowIC()) {
            detailHiddenColumns.add("internalcompany");
        }

        //生成通用,必填的
        mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();
        // Hiding groupnum here removes the column in addBillColsInfo, and the retitle and
        // mandatory step there is also skipped for this bill type.
        if ("1".equals(billType)) {
            detailHiddenColumns.add("groupnum");
        }

        // 隐藏超出业务模型自定义维度数量的自定义维度列
        customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        int maxCustomDimSize = customDimMap.size();
        // Hides the custom dimension columns beyond those the business model has, up to
        // customdim50; with 3 custom dimensions, customdim4 through customdim50 are hidden, 47
        // prefixes in all.
        for (int i = maxCustomDimSize + 1; i < 51; i++) {
            detailHiddenColumns.add("customdim" + i);
        }
        // The model cache and dataset ids are read by the row checks in beforeSaveData, so init
        // must run before any import.
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
    }

    /**
     * Runs after the base class has built the column config and edits the base columns in place:
     * it sets mandatory flags, names custom dimension columns after their dimension and removes
     * hidden ones.
     */
    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        colConfig.setMustInput(true);
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();

        // An explicit iterator is needed because entries are removed during the walk; removing
        // through the map inside a for-each would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, ExcelCol>> detialIterator = detailColumnMap.entrySet().iterator();
        while (detialIterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = detialIterator.next();
            String key = excelColEntry.getKey();
            ExcelCol excelCol = excelColEntry.getValue();

            // 设置必填列
            if (mustInputColumns.contains(key)) {
                excelCol.setMustInput(true);
            }

            // 设置调剂组号 列格式
            if ("groupnum".equals(key) && !"1".equals(billType)) {
                excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                excelCol.setMustInput(true);
            }

            // 设置自定义维度列名
            for (Map.Entry<String, Dimension> customDimEntry : this.customDimMap.entrySet()) {
                // Appending "." makes the prefix match exact: the key "customdim1" then matches
                // "customdim1.number" but not "customdim10.number".
                String customDimKey = customDimEntry.getKey() + ".";
                Dimension customDim = customDimEntry.getValue();
                if (key.startsWith(customDimKey)) {
                    ((BaseDataCol) excelCol).setTitle(customDim.getName());
                    ((BaseDataCol) excelCol).setCombineQ(false);
                }
            }

            // 去除隐藏列
            for (String column : this.detailHiddenColumns) {
                // Prefix matching removes every sub-column of a hidden field, such as
                // "internalcompany.number". The break is required because remove may be called
                // only once per next().
                if (key.startsWith(column)) {
                    detialIterator.remove();
                    break;
                }
            }

        }
    }

    /**
     * Adds model and business model restrictions to the base data query that resolves imported
     * codes, after the base class has added its own filters.
     */
    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, this.modelId);
        AdjustImpExpUtil.setBGMAndBGQueryFilter(qFilterList, baseDataKey, colKey, modelId, bizModelId);
    }

    /**
     * Removes rows that fail validation from billObjs, so only the remaining rows reach the save.
     */
    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        super.beforeSaveData(billObjs, book, args);
        checkBillDetailColumn(billObjs, args);
    }

    /**
     * Runs the row checks in a fixed order; each check logs its own error and adds the row
     * sequence, and the loop moves on at the first failure so a row gets at most one check's
     * messages.
     */
    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap, Map<String, Object> args) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        // Shared by every row and passed to each isHasInternalCompany call, so anything that
        // helper stores there per dataset id lasts for the whole import.
        Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billDetail = billEntry.getValue();

            // 校验调整金额
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // Takes the integer part from the plain string without an exponent: 12345678901234.5
            // gives "12345678901234", 14 characters, so the row is rejected.
            String intStr = adjustData.toPlainString().split("\\.")[0];
            if (intStr.length() > 13) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调整金额整数部分不允许超过13位。", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // 校验小数位数
            else if (adjustData.scale() > 2) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调整金额最多保留2位小数。", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // 校验调剂组号
            String groupNum = billDetail.getString("groupnum");
            if (groupNum.length() > 10) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调剂组号最大长度为10。", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // Removing every run of ASCII letters and digits leaves only other characters: "AB12"
            // becomes empty and passes, while "A-01" leaves "-" and is rejected.
            groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
            if (StringUtils.isNotEmpty(groupNum)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母。", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // Returns true when a required dimension value is missing, which is an error, so the
            // row is skipped.
            boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs, hasICDataIds);
            if (isEmpty) {
                continue;
            }

            // check 页面选择的维度是否存在于数据集中
            boolean isExist = isViewDetailDimExist(billDetail, billSeq, errorBillSeqs);
            if (!isExist) {
                continue;
            }

            // Runs after isViewDetailDimExist, which has already rejected rows whose custom
            // dimension members are missing from the base view, so the custom dimension lookups
            // here find a member.
            boolean isLeaf = checkMemberIsLeaf(billDetail, billSeq, errorBillSeqs, hasICDataIds);
            if (!isLeaf) {
                continue;
            }

            // 单据选择了调整规则时，校验单据成员是否在规则可选范围内
            this.validAdjustRule(billDetail, billSeq, errorBillSeqs, args);
        }

        // Rows are removed only after the loop because removing from billMap while iterating its
        // entry set would throw.
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * 校验维度成员是否为明细成员
     */
    private boolean checkMemberIsLeaf(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet, Map<Long, Boolean> hasICDataIds) {
        // 获取行维度: 组织、科目、度量
        String entityNumber = billDetail.getString("entity.number");
        // Entity is looked up in its business model view, while account and metric use a null
        // view; a member that is not found is not flagged here.
        String accountNumber = billDetail.getString("account.number");
        String metricNumber = billDetail.getString("metric.number");
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber()), entityNumber);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber);
        // 判断是否是明细节点，不是明细节点就报错
        if (entityMember != null && !entityMember.isLeaf()) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码“%1”无权限或非明细节点。", "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin", new Object[]{entityNumber}));
            return false;
        }
        if (accountMember != null && !accountMember.isLeaf()) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("无科目的成员编码“%1”的权限，或为非明细节点。", "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin", new Object[]{accountNumber}));
            return false;
        }
        if (metricMember != null && !metricMember.isLeaf()) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("无度量的成员编码“%1”的权限，或为非明细节点。", "OverallBudgetAdjustImportPlugin_11", "epm-eb-formplugin", new Object[]{metricNumber}));
            return false;
        }

        // 获取科目所在的数据集
        Long datasetId = 0L;
        if (accountMember != null) {
            datasetId = accountMember.getDatasetId();
        }
        // 获取自定义维度
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        // Only custom dimensions of the account's dataset are checked, and an empty value is
        // skipped because isRowCustomDimEmpty has already required every one of them.
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDimension = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj != null) {
                String customDimNumber = customDimObj.getString("number");
                Member member = modelCacheHelper.getMember(customDimension.getNumber(), dimBaseViewMap.get(customDimension.getNumber()), customDimNumber);
                if (!member.isLeaf()) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", new Object[]{customDimension.getName(), customDimNumber}));
                    return false;
                }
            }
        }
        // 内部公司
        if (isShowIC() && AdjustHelper.isHasInternalCompany(modelId, datasetId, hasICDataIds)) {
            DynamicObject customDimObj = billDetail.getDynamicObject("internalcompany");
            if (customDimObj != null) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.InternalCompany.getNumber(), dimBaseViewMap.get(SysDimensionEnum.InternalCompany.getNumber()),
                        customDimObj.getString("number"));
                if (!member.isLeaf()) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", new Object[]{modelCacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getName(),
                            customDimObj.getString("number")}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the row against the adjustment rule given in args: entity, then account, metric,
     * internal company and custom dimensions, stopping at the first member outside the rule's
     * range.
     */
    private boolean validAdjustRule(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet,
                                    Map<String, Object> args) {
        Object adjustrule = args.get("adjustrule");
        if (adjustrule == null) {
            return true;
        }
        // Loads the rule by the id from args; this happens again for each row that reaches this
        // check.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adjustrule, "bgm_adjustrule");
        DynamicObjectCollection ruleDetailList = dynamicObject.getDynamicObjectCollection("entryentity");
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        Set<String> entityMemSet = new HashSet<>(16);
        boolean validEntity = false;

        // 无规则跳过校验
        if (CollectionUtils.isEmpty(ruleDetailList)) {
            return true;
        }

        // This map is local to each call, separate from the one shared across rows in
        // checkBillDetailColumn.
        Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
        // check组织
        for (DynamicObject ruleDetail : ruleDetailList) {
            // An entry with an empty entity field allows every entity, so the entity check is
            // skipped; otherwise the field holds ";"-separated tokens, and "A;B" adds A and B to
            // the set.
            String dimMemberStr = ruleDetail.getString("entity");
            if (StringUtils.isEmpty(dimMemberStr)) {
                validEntity = true;
                break;
            }
            String[] dimMemberArr = dimMemberStr.split(";");
            entityMemSet.addAll(Arrays.asList(dimMemberArr));
        }

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
        if (!validEntity) {
            Set<String> entityNumberSet = new HashSet<>(16);
            // 转换全局成员
            for (String entityStr : entityMemSet) {
                // Each rule token is expanded by the helper into entity member numbers in the
                // business model's entity view; the row's entity must be among them.
                entityNumberSet.addAll(AdjustHelper.getEntityMembersByAdjustRule(modelCacheHelper, memberPropCache, entityStr, viewId));
            }
            if (!entityNumberSet.contains(entityNumber)) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("组织“%1”不在单据所选调整规则可选范围内。", "OverallBudgetAdjustEntryImportHandler_1", "epm-eb-formplugin", new Object[]{entityNumber}));
                return false;
            }
        }

        // check科目
        Set<String> allAccountNumber = AdjustHelper.getAccountMembersByAdjustRule(modelCacheHelper, memberPropCache, ruleDetailList, entityNumber, viewId);
        // A null set from the helper means no account limit, so only a non-null set can reject the
        // row; the metric, internal company and custom dimension checks below follow the same
        // rule.
        if (allAccountNumber != null && !allAccountNumber.contains(accountNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目“%1”不在单据所选调整规则可选范围内。", "OverallBudgetAdjustEntryImportHandler_2", "epm-eb-formplugin", new Object[]{accountNumber}));
            return false;
        }

        // check度量
        String metricNumber = billDetail.getString("metric.number");
        // Metric members allowed for the row's account are resolved with view 0L.
        Set<String> metricSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList, accountNumber, "metric", SysDimensionEnum.Metric.getNumber(), 0L);
        if (metricSet != null && !metricSet.contains(metricNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("度量%1不在单据所选调整规则可选范围内", "OverallBudgetAdjustEntryImportHandler_6", "epm-eb-formplugin", new Object[]{metricNumber}));
            return false;
        }

        if (isShowIC()) {
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountNumber);
            // Internal company is checked only when the account's dataset has that dimension and
            // the row has a value for it.
            if (accountMember != null && AdjustHelper.isHasInternalCompany(modelId, accountMember.getDatasetId(), hasICDataIds)) {
                String icNumber = billDetail.getString("internalcompany.number");
                if (icNumber != null) {
                    Set<String> icSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList, accountNumber, "internalcompany", SysDimensionEnum.InternalCompany.getNumber(), dimBaseViewMap.get(SysDimensionEnum.InternalCompany.getNumber()));
                    if (icSet != null && !icSet.contains(icNumber)) {
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(billDetail, ResManager.loadResFormat("往来组织%1不在单据所选调整规则可选范围内", "OverallBudgetAdjustEntryImportHandler_7", "epm-eb-formplugin", new Object[]{icNumber}));
                        return false;
                    }
                }
            }
        }

        // check自定义维度
        for (Map.Entry<String, Dimension> entry : this.customDimMap.entrySet()) {
            String key = entry.getKey();
            DynamicObject customObj = billDetail.getDynamicObject(key);
            if (customObj == null) {
                continue;
            }
            String dimNumber = entry.getValue().getNumber();
            Set<String> dimNumberSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList, accountNumber, key, dimNumber, dimBaseViewMap.get(dimNumber));
            // 规则范围内不包含单据上的成员时报错
            if (dimNumberSet != null && !dimNumberSet.contains(customObj.getString("number"))) {
                errorBillSeqSet.add(billSeq);
                // The message names the column key, not the dimension name.
                addErrorLog(billDetail, ResManager.loadResFormat("自定义维度“%1”不在单据所选调整规则可选范围内。", "OverallBudgetAdjustEntryImportHandler_3", "epm-eb-formplugin", new Object[]{key}));
                return false;
            }
        }
        return true;
    }


    /**
     * Checks that the account's dataset belongs to the business model and holds the entity,
     * account and metric dimensions, that entity and metric are in their views, and that each
     * custom dimension is in the dataset and its base view. Unlike the other checks, it can log
     * several messages for one row before returning false.
     */
    private boolean isViewDetailDimExist(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqs) {
        // 获取科目维度的数据集
        boolean isExistViewDim = true;
        Long accountId = billDetail.getLong("account.id");
        // The account is looked up by id with view 0L; if it is not found, datasetId stays 0 and
        // the dimension map below is read for dataset 0.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        Long datasetId = 0L;
        if (accountMember != null) {
            datasetId = accountMember.getDatasetId();
        }
        // This failure marks the row and logs a message but leaves the return flag true, so the
        // remaining checks here still run and may add messages.
        if (!datasetIds.contains(datasetId)) {
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadKDString("科目所在数据集不在对应业务模型内。", "OverallBudgetAdjustImportPlugin_26", "epm-eb-formplugin", new Object[0]));
        }

        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
        // 维度是否在数据集中
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        if (entityDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", new Object[]{SysDimensionEnum.Entity.getChineseName()}));
        }
        if (accountDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", new Object[]{SysDimensionEnum.Account.getChineseName()}));
        }
        if (metricDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", new Object[]{SysDimensionEnum.Metric.getChineseName()}));
        }

        // 校验固定维度的视图是否在对应视图下
        Long entityViewId = dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber());
        Long entityId = billDetail.getLong("entity.id");
        // Entity is checked in the business model's entity view, while metric below uses view 0L.
        Member entityMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId, modelCacheHelper);
        if (entityMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("“%1”不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin", new Object[]{SysDimensionEnum.Entity.getChineseName()}));
        }

        Long metricId = billDetail.getLong("metric.id");
        Member metricMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricId, modelCacheHelper);
        if (metricMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("“%1”不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin", new Object[]{SysDimensionEnum.Metric.getChineseName()}));
        }

        List<String> dimList = new ArrayList<>(16);
        List<String> dimViewList = new ArrayList<>(16);
        // 校验自定义维度是否在数据集中
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        // A custom dimension fails in one of three ways: it is absent from the dataset (dimList),
        // it has no view in the business model, or the row's member is not in that view (both
        // dimViewList).
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            Dimension customDimension = customDimEntry.getValue();
            String dimensionNumber = customDimension.getNumber();
            String dimensionName = customDimension.getName();
            Dimension dimension = dimensionMap.get(dimensionNumber);
            if (dimension == null) {
                dimList.add(dimensionName);
                continue;
            }

            // 判断是否存在于模型的视图中
            Long dimViewId = dimBaseViewMap.get(dimensionNumber);
            if (IDUtils.isNull(dimViewId)) {
                dimViewList.add(dimensionName);
                continue;
            }

            // 判断是否在模型的基础视图中
            String customDimKey = customDimEntry.getKey();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj != null) {
                String customDimNumber = customDimObj.getString("number");
                Member customMember = modelCacheHelper.getMember(dimensionNumber, dimBaseViewMap.get(dimensionNumber), customDimNumber);
                if (customMember == null) {
                    dimViewList.add(dimensionName);
                }
            }
        }

        if (dimList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimList) {
                errorInfo.append(name).append(";");
            }
            // The names are joined with ";" and the trailing one is cut, so names X and Y give
            // "X;Y". The list is non-empty here, so lastIndexOf always finds a separator.
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("该科目所属的数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_19", "epm-eb-formplugin", new Object[]{errorInfo.toString()}));
        }

        if (dimViewList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimViewList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_20", "epm-eb-formplugin", new Object[]{errorInfo.toString()}));
        }

        return isExistViewDim;
    }

    /**
     * 校验行上的自定义维度是否都录入
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet, Map<Long, Boolean> hasICDataIds) {
        boolean isEmpty = false;
        Long accountId = billDetail.getLong("account.id");
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);

        // With no account member, datasetId stays 0 and the dimensions of dataset 0 are used.
        Long datasetId = 0L;
        if (accountMember != null) {
            datasetId = accountMember.getDatasetId();
        }
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj == null) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1编码不能为空。", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", new Object[]{customDim.getName()}));
                isEmpty = true;
                break;
            }
        }
        // Internal company is required only when no custom dimension is missing, the dataset id is
        // set, internal company is shown and the dataset has that dimension.
        if (!isEmpty && IDUtils.isNotNull(datasetId) && isShowIC() && AdjustHelper.isHasInternalCompany(modelId, datasetId, hasICDataIds)) {
            if (billDetail.getDynamicObject("internalCompany") == null) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1编码不能为空。", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", new Object[]{modelCacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getName()}));
                isEmpty = true;
            }
        }
        return isEmpty;
    }

}
