/*
 * Imports overall budget adjustment bills from Excel. It shapes the template columns, fills each
 * bill's header and hidden row values as the bill is read, and checks bills before saving. init
 * must run first, because it sets the model, business model, bill type, custom-dimension map, view
 * map and cache that every later hook reads. beforeSaveData runs three checks in a fixed order:
 * header, then rows, then member leaf and write permission. Each check removes failing bills from
 * the shared map, so a later check only sees bills that passed the earlier ones. The row check
 * also fills the header period collection that the permission check reads.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 全局预算调整单数据导入插件。
 */
public class OverallBudgetAdjustImportPlugin extends AbstractBillImportHandler {

    /**
     * 单据头需隐藏字段。
     */
    private List<String> headHiddenColumns;

    /**
     * 单据分录需隐藏字段。
     */
    private List<String> detailHiddenColumns;

    /**
     * 单据分录需设为必录列。
     */
    private List<String> mustInputColumns;

    /**
     * Entity key from init, passed to the code rule service when each bill number is generated.
     */
    private String formKey;
    private Long modelId;
    private Long bizModelId;
    private String billType;
    /**
     * Cache for the current model, created in init and used for member and dimension lookups in
     * the row checks.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * Maps row field keys of custom dimensions to their dimensions. The keys are used as
     * column-key prefixes, as row field names, and, through the map's size, to number the
     * customdim columns.
     */
    private Map<String, Dimension> customDimMap;
    /**
     * Maps dimension number to the base view id used for member lookups. A null or 0 entry is
     * treated as "no view configured" in isViewDetailDimExist.
     */
    private Map<String, Long> dimBaseViewMap;
    /**
     * Adjustment rule loaded for the bill being checked. Both checkBillHeaderColumn and
     * checkBillDetailColumn reassign it per bill, and validAdjustRule reads whatever value was set
     * last.
     */
    private DynamicObject adjustRuleObj;

    /**
     * Lazy cache for isShowIC: null means not yet computed.
     */
    private Boolean isShowIC;

    /**
     * Returns true only when the control parameter for this model and bill type allows internal
     * company, and the business model has the InternalCompany dimension. The first result is
     * cached, so modelId, bizModelId and billType must already be set; init assigns all three
     * before it first calls this.
     */
    @Override
    public boolean isShowIC() {
        // Evaluated once per handler instance; later calls return the stored value even if the
        // settings change.
        if (isShowIC == null) {
            isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId, billType)
                && ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId).stream()
                    .anyMatch(dim -> dim.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber()));
        }
        return isShowIC;
    }

    /**
     * Reads the model, business model and bill type from the import parameters, and builds the
     * header and row hidden-column lists and the required-column list used by addBillColsInfo. It
     * also loads the custom dimensions and the model cache. The order matters here: billType must
     * be assigned before isShowIC is first called, or the cached result would be computed with a
     * null bill type.
     */
    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        this.formKey = entityKey;
        this.modelId = (Long)params.get("model");
        this.bizModelId = (Long)params.get("bizmodel");
        // Built once per import and shared by the member checks for the whole run.
        this.dimBaseViewMap = AdjustImpExpUtil.getDimBaseViewMap(this.modelId, this.bizModelId);
        this.billType = (String)params.get("billtype");

        // 获取隐藏列
        this.headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        // In a BG model the business-model column is hidden from the template, and
        // setBillHeadHiddenColumnValue fills it from bizModelId instead.
        if (ModelUtil.isBGModel(modelId)) {
            this.headHiddenColumns.add("bizmodel");
        }
        this.detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        // The internal company column only appears when internal company is enabled for this bill
        // type and present in the business model.
        if (!isShowIC()) {
            this.detailHiddenColumns.add("internalcompany");
        }

        // 获取必填列
        this.mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();

        // 单据类型为1时隐藏【调剂组号】列
        if ("1".equals(billType)) {
            // Group numbers are only used for bill types other than "1"; addBillColsInfo makes the
            // column required in those cases.
            this.detailHiddenColumns.add("groupnum");
        }

        // The size of this map decides how many customdim columns stay visible, and it is reused
        // for row validation.
        this.customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        // 隐藏多余的自定义维度列
        int maxCustomDimSize = customDimMap.size();
        // Hides every custom dimension column numbered above the business model's count, up to
        // customdim50. For example, with 3 custom dimensions it hides customdim4 to customdim50.
        // Because every index above the count is hidden, prefix matching such as "customdim2"
        // against "customdim20" removes nothing extra.
        for (int i = maxCustomDimSize + 1; i < 51; i++) {
            detailHiddenColumns.add("customdim" + i);
        }

        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * Trims the column configuration built by the base handler. It drops hidden header columns and
     * the whole "entryentity" sub-entry, and in the "adjdetailentity" entry it marks required
     * columns, renames the group and custom dimension columns, and drops hidden detail columns.
     */
    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        // 删除需要隐藏的单据头字段列
        Map<String, ExcelCol> headColumnMap = colConfig.getBaseCols();
        // Removal goes through the iterator so entries can be deleted while the map is being
        // walked.
        Iterator<Map.Entry<String, ExcelCol>> headIterator = headColumnMap.entrySet().iterator();
        while (headIterator.hasNext()) {
            Map.Entry<String, ExcelCol> headEntry = headIterator.next();
            String fieldKey = headEntry.getKey();
            // 隐藏字段或者前端单独渲染的字段
            for (String column : headHiddenColumns) {
                // Matching by prefix removes every sub-column of a field. For example, hidden
                // "bizmodel" drops both "bizmodel.number" and "bizmodel.name" style keys.
                if (fieldKey.startsWith(column)) {
                    headIterator.remove();
                    break;
                }
            }
        }

        Map<String, BillColGroup> childMap = colConfig.getChildEntrys();
        Iterator<Map.Entry<String, BillColGroup>> childIterator = childMap.entrySet().iterator();
        while (childIterator.hasNext()) {
            Map.Entry<String, BillColGroup> childEntry = childIterator.next();
            String fieldKey = childEntry.getKey();
            // This sub-entry is removed entirely, so the template has no sheet or columns for it.
            if ("entryentity".equals(fieldKey)) {
                childIterator.remove();
                continue;
            }
            if ("adjdetailentity".equals(fieldKey)) {
                BillColGroup billColGroup = childEntry.getValue();
                // The detail entry itself is required, so a bill must bring at least the rows this
                // group describes.
                billColGroup.setMustInput(true);
                Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
                Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
                while (detailIterator.hasNext()) {
                    Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
                    String key = excelColEntry.getKey();
                    ExcelCol excelCol = excelColEntry.getValue();
                    if (mustInputColumns.contains(key)) {
                        excelCol.setMustInput(true);
                    }
                    // For bill types other than "1", the group number gets a localized title and
                    // becomes a required column.
                    if ("groupnum".equals(key) && !"1".equals(billType)) {
                        excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                        excelCol.setMustInput(true);
                    }
                    // Custom dimension keys are field keys, so a column like "customdim1.number"
                    // matches "customdim1." and is titled with the dimension's name.
                    for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                        String customDimKey = customDimEntry.getKey() + ".";
                        Dimension customDim = customDimEntry.getValue();
                        if (key.startsWith(customDimKey)) {
                            // The cast assumes every column under a custom dimension key is a
                            // base-data column.
                            BaseDataCol col = (BaseDataCol)excelCol;
                            col.setTitle(customDim.getName());
                            col.setCombineQ(false);
                        }
                    }
                    // 隐藏需要隐藏的字段
                    for (String column : detailHiddenColumns) {
                        // The hidden check runs after the retitling, so a custom dimension column
                        // that is also listed as hidden is still removed.
                        if (key.startsWith(column)) {
                            detailIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds model and business-model filters to every base data lookup, so imported codes are
     * resolved only against members of the current model and business model.
     */
    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, this.modelId);
        AdjustImpExpUtil.setBGMAndBGQueryFilter(qFilterList, baseDataKey, colKey, this.modelId, this.bizModelId);
    }

    /**
     * Validation runs in this order on purpose. Bills rejected by the header check never reach the
     * row check, and the row check fills "budgetperiods" before checkMemberPerm reads it for the
     * period leaf check.
     */
    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        super.beforeSaveData(billObjs, book, args);
        // 校验单据头合法性
        checkBillHeaderColumn(billObjs);
        // 校验分录行字段合法性
        checkBillDetailColumn(billObjs);
        // 校验维度成员权限
        checkMemberPerm(billObjs);
    }

    // 校验维度成员权限
    private void checkMemberPerm(Map<Integer, DynamicObject> billObjs) {
        // Runs the leaf and write-permission checks for each remaining bill. Failing sequence
        // numbers are only collected during the loop and removed afterwards, so the map is not
        // changed while it is being iterated.
        Set<Integer> errorBillSeqSet = new HashSet<>(billObjs.size());
        for (Map.Entry<Integer, DynamicObject> entry : billObjs.entrySet()) {
            Integer billSeq = entry.getKey();
            DynamicObject dataEntity = entry.getValue();

            hasPermForDimMember(dataEntity, billSeq, errorBillSeqSet);
        }
        errorBillSeqSet.forEach(billObjs::remove);
    }

    @Override
    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs,
                         StringBuilder logInfo) {
        // The base log is written first, then the adjustment-specific operation log for the saved
        // bills.
        super.addOpLog(entityKey, sussSize, errorSize, savedBillobjs, logInfo);
        AdjustImpExpUtil.saveOperateLog(savedBillobjs, logInfo);
    }

    /**
     * Runs for each bill as soon as it is read. It fills the header and row values that have no
     * template column, so the later checks in beforeSaveData see complete bills.
     */
    @Override
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
        super.afterReadOneBill(billSeq, billObj);
        // 设置单据头隐藏字段的值
        setBillHeadHiddenColumnValue(billObj);
        // 设置分录行中隐藏字段的值
        setBillDetailHiddenColumnValue(billObj);
    }

    // 设置单据头隐藏字段的值
    private void setBillHeadHiddenColumnValue(DynamicObject billObj) {
        // The applier is always the importing user; company, department and position come from
        // that user's info map, not from the file.
        Long userId = UserUtils.getUserId();
        Map<String, String> userInfo = AdjustImpExpUtil.getUserInfo(userId);
        billObj.set("applier", userId);
        billObj.set("company", userInfo.get("company"));
        billObj.set("department", userInfo.get("department"));
        billObj.set("position", userInfo.get("position"));
        // Imported bills start in status "A" and take the bill type chosen for this import,
        // overwriting any value read from the file.
        billObj.set("billstatus", "A");
        billObj.set("billtype", billType);
        billObj.set("applydate", new Date());
        billObj.set("model", modelId);

        // 业务模型
        if (ModelUtil.isBGModel(modelId)) {
            // Only BG models get the business model filled here, matching the column hidden in
            // init.
            billObj.set("bizmodel", bizModelId);
        }

        // The bill number is requested last, with the filled bill passed to the code rule service,
        // so any rule fields it reads already hold the values set above.
        ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
        String billNumber = service.getNumber(formKey, billObj, null);
        billObj.set("billno", billNumber);
    }

    // 设置分录行中隐藏字段的值
    private void setBillDetailHiddenColumnValue(DynamicObject billObj) {
        DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
        // Fills hidden row values for every detail row, using the model and custom dimensions and
        // "budgetperiod" as the period field.
        AdjustImpExpUtil.setHiddenEntryData(billDetails, modelId, customDimMap, "budgetperiod", null);
    }

    // 校验单据头合法性
    private void checkBillHeaderColumn(Map<Integer, DynamicObject> billMap) {
        // Checks each bill header against the current business model and its chosen adjustment
        // rule. Each bill stops at its first error, and all failing bills are removed from the map
        // at the end.
        Set<Integer> errorBillSeqSet = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> entry : billMap.entrySet()) {
            Integer billSeq = entry.getKey();
            DynamicObject billObj = entry.getValue();
            Long curBizModelId = billObj.getLong("bizmodel.id");

            // 校验导入的业务模型与当前选中的业务模型是否一致
            if (!this.bizModelId.equals(curBizModelId) && !ModelUtil.isBGModel(modelId)) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billObj,
                    ResManager.loadKDString("导入的业务模型与当前选中的业务模型不符。", "OverallBudgetAdjustImportPlugin_22", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            DynamicObject adjustRule = billObj.getDynamicObject("adjustrule");
            // A bill without an adjustment rule passes the header check unrestricted.
            if (adjustRule == null) {
                continue;
            }

            // 校验调整规则是否存在、是否被启用、是否为当前业务模型数据、是否适用于当前用户及当前单据类型
            Long ruleId = adjustRule.getLong("id");
            // This local value shadows the field, so the rule is matched against the bill's own
            // type.
            String billType = billObj.getString("billtype");
            QFBuilder qb = new QFBuilder("id", "=", ruleId);
            qb.add(new QFilter("bizmodel", "=", bizModelId));
            qb.add(new QFilter("rulestate", "=", "1"));
            // A rule with bill type "0" matches every bill type; otherwise the types must be
            // equal.
            qb.add(new QFilter("billtype", "=", "0").or(new QFilter("billtype", "=", billType)));
            // A rule with assign type "0" is open to all users; otherwise its userid text must
            // contain the current user id.
            qb.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
            // One query checks all conditions at once: the rule exists, is enabled ("1"), belongs
            // to the business model, and fits the bill type and user.
            boolean exists = QueryServiceHelper.exists("bgm_adjustrule", qb.toArray());
            if (!exists) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billObj,
                    ResManager.loadResFormat("调整规则%1不存在或无权限。", "OverallBudgetAdjustImportPlugin_27", "epm-eb-formplugin", new Object[] {adjustRule.getString("billno")}));
                continue;
            }

            // 查询调整规则并校验数据类型、变动类型、币种是否在范围内
            adjustRuleObj =
                BusinessDataServiceHelper.loadSingle(ruleId, "bgm_adjustrule");
            // The IC check on the rule runs only when internal company is not shown. A non-null
            // message from AdjustHelper rejects the bill with that text.
            if (!isShowIC()) {
                String icMsg = AdjustHelper.checkAdjustRuleIc(isShowIC(), billType,
                    adjustRuleObj.getDynamicObjectCollection("entryentity"));
                if (icMsg != null) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billObj, icMsg);
                    continue;
                }
            }

            // A rule with no data type leaves it open. Otherwise the bill's data type id must
            // equal the rule's, and the bill's number is shown in the error.
            DynamicObject datatypeForRule = adjustRuleObj.getDynamicObject("datatype");
            if (datatypeForRule != null) {
                Long datatypeIdForRule = datatypeForRule.getLong("id");
                Long datatypeId = billObj.getLong("datatype.id");
                if (!datatypeIdForRule.equals(datatypeId)) {
                    String datatypeNumber = billObj.getString("datatype.number");
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billObj,
                        ResManager.loadResFormat("数据类型%1不在调整规则范围内。", "OverallBudgetAdjustImportPlugin_28", "epm-eb-formplugin", new Object[] {datatypeNumber}));
                    continue;
                }
            }

            // Same pattern for change type: an empty rule value means any change type is accepted.
            DynamicObject changeTypeForRule = adjustRuleObj.getDynamicObject("changetype");
            if (changeTypeForRule != null) {
                Long changeTypeIdForRule = changeTypeForRule.getLong("id");
                Long changeTypeId = billObj.getLong("changetype.id");
                if (!changeTypeIdForRule.equals(changeTypeId)) {
                    String changeTypeNumber = billObj.getString("changetype.number");
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billObj,
                        ResManager.loadResFormat("变动类型%1不在调整规则范围内。", "OverallBudgetAdjustImportPlugin_29", "epm-eb-formplugin", new Object[] {changeTypeNumber}));
                    continue;
                }
            }

            // Same pattern for currency. Because each mismatch ends with continue, a bill that
            // breaks several of these rules gets only the first error.
            DynamicObject currencyForRule = adjustRuleObj.getDynamicObject("currency");
            if (currencyForRule != null) {
                Long currencyIdForRule = currencyForRule.getLong("id");
                Long currencyId = billObj.getLong("currency.id");
                if (!currencyIdForRule.equals(currencyId)) {
                    String currencyNumber = billObj.getString("currency.number");
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billObj,
                        ResManager.loadResFormat("币种%1不在调整规则范围内。", "OverallBudgetAdjustImportPlugin_30", "epm-eb-formplugin", new Object[] {currencyNumber}));
                    continue;
                }
            }
        }
        // Bills are removed only after the loop, so every header is still checked in a single
        // pass.
        errorBillSeqSet.forEach(billMap::remove);
    }

    // 校验分录行字段合法性
    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        // Read once per import, because it depends only on the model and bill type. It decides
        // whether rows may repeat a dimension combination.
        boolean allowSameDims = AdjustHelper.isAllowSameDim(modelId, billType);
        Set<Integer> errorBillSeqSet = new HashSet<>(billMap.size());
        // Passed to isRowCustomDimEmpty for each row.
        Map<Long, Boolean> hasICDataSetIds = new HashMap<>(16);

        for (Map.Entry<Integer, DynamicObject> entry : billMap.entrySet()) {
            Integer billSeq = entry.getKey();
            DynamicObject billObj = entry.getValue();
            // Distinct period ids in the bill's rows, in first-seen order; they feed the header
            // period collection and the 36-period limit.
            List<Long> periodIds = new ArrayList<>(16);

            // 使用当前单据自身的调整规则校验分录
            DynamicObject adjustRule = billObj.getDynamicObject("adjustrule");
            // The rule is reloaded from each bill's own reference, so validAdjustRule never reuses
            // the rule of another bill; null means no rule.
            adjustRuleObj = adjustRule == null ? null
                : BusinessDataServiceHelper.loadSingle(adjustRule.getLong("id"), "bgm_adjustrule");

            DynamicObjectCollection budgetPeriods = billObj.getDynamicObjectCollection("budgetperiods");
            DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");

            // Dimension keys seen so far in this bill, across all rows.
            Set<String> rowCustomDimSet = new HashSet<>(billDetails.size());
            // Keys seen so far within group numbers, used only when duplicates are allowed
            // overall.
            Set<String> rowCustomDimSetForGroup = new HashSet<>(billDetails.size());
            // Rows are checked in order, and the first failing row ends the loop for that bill, so
            // each bill logs one row error at most.
            for (int i = 0; i < billDetails.size(); i++) {
                DynamicObject billDetail = billDetails.get(i);
                Long periodId = billDetail.getLong("budgetperiod.id");
                // Each new period id also becomes an entry in the header's multi-select
                // "budgetperiods" collection. checkMemberPerm later reads that collection.
                if (!periodIds.contains(periodId)) {
                    periodIds.add(periodId);
                    DynamicObject period = budgetPeriods.addNew();
                    period.set("fbasedataid_id", periodId);
                }
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                // Counts integer digits from the plain string so exponent forms are expanded
                // first. For example, 12345678901234.50 gives "12345678901234", which is 14
                // characters and is rejected.
                String intStr = adjustData.toPlainString().split("\\.")[0];
                if (intStr.length() > 13) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billDetail,
                        ResManager.loadKDString("调整金额整数部分不允许超过13位。", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                    break;
                }

                // Scale is the number of stored decimal places. For example, 10.125 has scale 3
                // and is rejected, while 10.12 passes.
                if (adjustData.scale() > 2) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billDetail,
                        ResManager.loadKDString("调整金额最多保留2位小数。", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin", new Object[0]));
                    break;
                }

                // 校验行自定义维度是否为空
                boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqSet, hasICDataSetIds);
                // A missing required dimension ends the row checks, since the later checks need
                // those values.
                if (isEmpty) {
                    break;
                }
                // 校验分录维度是否存在于数据集及视图中
                boolean isExist = isViewDetailDimExist(billDetail, billSeq, errorBillSeqSet);
                // isViewDetailDimExist has already logged its errors and recorded the bill; here
                // the row loop just stops.
                if (!isExist) {
                    break;
                }
                // 校验行自定义维度是否相同
                if (!allowSameDims) {
                    // When duplicates are not allowed, every row's dimension key must be unique
                    // within the bill.
                    boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSet);
                    if (isSame) {
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(billDetail,
                            ResManager.loadKDString("单据分录存在相同的维度组合，请重新设置。", "OverallBudgetAdjustImportPlugin_3", "epm-eb-formplugin", new Object[0]));
                        break;
                    }
                }

                // Bill type "2" rows carry a group number that must be at most 10 characters and
                // only ASCII letters and digits.
                if ("2".equals(billType)) {
                    // 校验调剂组号是否合法
                    String groupNum = billDetail.getString("groupnum");
                    if (groupNum.length() > 10) {
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(billDetail,
                            ResManager.loadKDString("调剂组号最大长度为10。", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                        break;
                    }

                    // Removing every run of letters and digits leaves only the other characters.
                    // For example, "A1-B2" leaves "-", which is rejected.
                    String groupNumStr = groupNum.replaceAll("[a-zA-Z0-9]+", "");
                    if (StringUtils.isNotEmpty(groupNumStr)) {
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(billDetail,
                            ResManager.loadKDString("调剂组号只能包含数值和字母。", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                        break;
                    }
                    // 调剂组号相同时，校验调剂组下的行自定义维度是否相同
                    if (allowSameDims) {
                        // When duplicate combinations are allowed in general, they are still
                        // rejected inside one group number.
                        boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSetForGroup, groupNum);
                        if (isSame) {
                            errorBillSeqSet.add(billSeq);
                            addErrorLog(billDetail,
                                ResManager.loadResFormat("调剂组号%1存在相同的维度组合，请重新设置。", "OverallBudgetAdjustImportPlugin_31", "epm-eb-formplugin", new Object[] {groupNum}));
                            break;
                        }
                    }
                }

                // 校验调整规则是否在可选范围内
                boolean checkPass = validAdjustRule(billDetail, billSeq, errorBillSeqSet);
                // Rule checks run last, after the row is known to have complete and existing
                // members.
                if (!checkPass) {
                    break;
                }
            }
            // Checked after the row loop for each bill, even one already failed. The limit is 36
            // distinct periods; a 37th distinct period id fails the bill.
            if (periodIds.size() > 36) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billObj,
                    ResManager.loadKDString("请选择36个以内的期间成员。", "OverallBudgetAdjustImportPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        }
        errorBillSeqSet.forEach(billMap::remove);
    }

    /**
     * Checks that one row's members exist in the account's dataset and the business model's views.
     * Unlike the other checks it does not stop at the first problem: it logs each one, records the
     * bill, and returns false if any check failed.
     */
    private boolean isViewDetailDimExist(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isExistViewDim = true;
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.bizModelId);
        // The account's dataset must be one of the business model's datasets.
        if (!datasetIds.contains(datasetId)) {
            isExistViewDim = false;
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                ResManager.loadKDString("科目所在数据集不在对应业务模型内。", "OverallBudgetAdjustImportPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
        // The dataset's dimensions are still read when the dataset is outside the business model,
        // so the missing-dimension checks below also run.
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
        // Entity, Account and Metric must each be present in the dataset; each missing one is
        // logged separately.
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        if (entityDimension == null) {
            isExistViewDim = false;
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", new Object[] {SysDimensionEnum.Entity.getChineseName()}));
        }
        if (accountDimension == null) {
            isExistViewDim = false;
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, 
                ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", new Object[] {SysDimensionEnum.Account.getChineseName()}));
        }
        if (metricDimension == null) {
            isExistViewDim = false;
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", new Object[] {SysDimensionEnum.Metric.getChineseName()}));
        }
        // The entity member is looked up in the business model's entity view, while the metric
        // below uses view 0L.
        Long entityViewId = dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber());
        Long entityId = billDetail.getLong("entity.id");
        Member entityMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId, modelCacheHelper);
        if (entityMember == null) {
            isExistViewDim = false;
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                ResManager.loadResFormat("“%1”不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin", new Object[] {SysDimensionEnum.Entity.getChineseName()}));
        }
        Long metricId = billDetail.getLong("metric.id");
        Member metricMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricId, modelCacheHelper);
        if (metricMember == null) {
            isExistViewDim = false;
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                ResManager.loadResFormat("“%1”不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin", new Object[] {SysDimensionEnum.Metric.getChineseName()}));
        }
        Set<Long> customDimMemberIds = new HashSet<>(16);
        // Reads customdim1 to customdimN, with N the number of custom dimensions; empty values are
        // skipped.
        int maxCustomDimSize = this.customDimMap.size();
        for (int i = 1; i <= maxCustomDimSize; i++) {
            Long customDimId = billDetail.getLong("customdim" + i + ".id");
            if (IDUtils.isNotNull(customDimId)) {
                customDimMemberIds.add(customDimId);
            }
        }
        List<String> dimList = new ArrayList<>(16);
        List<String> dimViewList = new ArrayList<>(16);
        // Loads the custom dimension member records in one query, keyed by member id.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", customDimMemberIds);
        // This local map shadows the field: it maps member id to member record, not field key to
        // dimension.
        Map<Object, DynamicObject> customDimMap = BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree", filter.toArray());
        // 添加往来组织
        if (!isShowIC()) {
            // When internal company is hidden, the row's value is cleared, so it is neither
            // checked here nor kept on the row.
            billDetail.set("internalcompany", null);
        }
        Long icId = billDetail.getLong("internalcompany.id");
        if (IDUtils.isNotNull(icId)) {
            QFilter icFilter = new QFilter("model", "=", modelId);
            icFilter.and("id", "=", icId);
            // The internal company member is added to the same map, so the loop below checks it
            // exactly like a custom dimension.
            customDimMap.put(icId, BusinessDataServiceHelper.loadSingleFromCache(
                SysDimensionEnum.InternalCompany.getMemberTreemodel(), icFilter.toArray()));
        }

        // For each member, its dimension must be in the dataset, must have a configured view, and
        // must exist in that view. Failures collect dimension names into two lists.
        for (Map.Entry<Object, DynamicObject> mapEntry : customDimMap.entrySet()) {
            Object dimMemberId = mapEntry.getKey();
            DynamicObject value = mapEntry.getValue();
            DynamicObject dimensionObj = value.getDynamicObject("dimension");
            String dimensionNumber = dimensionObj.getString("number");
            String dimensionName = dimensionObj.getString("name");
            Dimension dimension = dimensionMap.get(dimensionNumber);
            if (dimension == null) {
                dimList.add(dimensionName);
                continue;
            }
            Long dimViewId = dimBaseViewMap.get(dimensionNumber);
            // A view id of 0 counts as not configured, the same as a missing entry.
            if (dimViewId == null || dimViewId == 0L) {
                dimViewList.add(dimensionName);
                continue;
            }
            Member customMember = AdjustImpExpUtil.getMember(dimensionNumber, dimViewId, (Long)dimMemberId, modelCacheHelper);
            if (customMember == null) {
                dimViewList.add(dimensionName);
            }
        }
        // Names are joined with ";" and the trailing one removed. For example, ["A", "B"] becomes
        // "A;B".
        if (dimList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, 
                ResManager.loadResFormat("该科目所属的数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_19", "epm-eb-formplugin", new Object[] {errorInfo.toString()}));
        }
        if (dimViewList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimViewList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, 
                ResManager.loadResFormat("%1不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_20", "epm-eb-formplugin", new Object[] {errorInfo.toString()}));
        }
        // True only when none of the checks above failed.
        return isExistViewDim;
    }

    /**
     * Checks one bill for non-leaf members and then for write permission, stopping at the first
     * problem with one error on the bill. definedDim lists the business model's non-preset
     * dimensions in cache order, and the code assumes field customdimN holds the member of
     * definedDim[N-1]. permControlDim keeps only the business-model dimensions that are under
     * permission control.
     */
    private boolean hasPermForDimMember(DynamicObject dataEntity, Integer billSeq, Set<Integer> errorBillSeqSet) {
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Long userId = UserUtils.getUserId();
        // This local helper is the same cache as the field but is fetched again per call.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(this.bizModelId);
        List<String> headCheckLeaf = Arrays.asList("Version", "Currency", "ChangeType", "DataType");
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            if(permControlDims.contains(dimension.getNumber())){
                permControlDim.add(dimension.getNumber());
            }
        }

        DynamicObjectCollection adjdetailentity = dataEntity.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject detail : adjdetailentity) {
            DynamicObject dyObj = null;
            // Checks custom dimension members in order. The member is looked up with the view from
            // dimBaseViewMap for that dimension, and a non-leaf member fails the bill.
            for (int i = 1; i <= definedDim.size(); i++) {
                dyObj = detail.getDynamicObject("customdim" + i);
                if (dyObj != null) {
                    Member member =
                        modelCacheHelper.getMember(definedDim.get(i - 1), dimBaseViewMap.get(definedDim.get(i - 1)), dyObj.getLong("id"));
                    if (!member.isLeaf()) {
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(dataEntity, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12",
                            "epm-eb-formplugin", new Object[] {definedDim.get(i - 1), member.getNumber()}));
                        return false;
                    }
                }
            }

            //校验实体、科目、度量
            DynamicObject entity = detail.getDynamicObject(SysDimensionEnum.Entity.getNumber().toLowerCase());
            DynamicObject account = detail.getDynamicObject(SysDimensionEnum.Account.getNumber().toLowerCase());
            DynamicObject metric = detail.getDynamicObject(SysDimensionEnum.Metric.getNumber().toLowerCase());
            // Entity, account and metric leaf checks run only when the row has all three.
            if (entity != null && account != null && metric != null) {
                Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber()), entity.getLong("id"));
                // Account and metric are looked up with view 0L, and the entity with its
                // business-model view.
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, account.getLong("id"));
                Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metric.getLong("id"));

                if (!entityMember.isLeaf()) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12",
                            "epm-eb-formplugin", new Object[] {SysDimensionEnum.Entity.getNumber(), entityMember.getNumber()}));
                    return false;
                }
                if (!accountMember.isLeaf()) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12",
                            "epm-eb-formplugin", new Object[] {SysDimensionEnum.Account.getNumber(), accountMember.getNumber()}));
                    return false;
                }
                if (!metricMember.isLeaf()) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12",
                            "epm-eb-formplugin", new Object[] {SysDimensionEnum.Metric.getNumber(), metricMember.getNumber()}));
                    return false;
                }
                // The internal company leaf check applies only when it is shown and the account's
                // dataset has that dimension. A member not found in the view is skipped, not
                // failed.
                if (isShowIC()) {
                    List<Dimension> dimList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
                    boolean hasIcDim = dimList.stream().anyMatch(d -> d.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber()));
                    if (hasIcDim) {
                        DynamicObject ic = detail.getDynamicObject(SysDimensionEnum.InternalCompany.getNumber().toLowerCase());
                        if(ic != null) {
                            Member icMember = modelCacheHelper.getMember(SysDimensionEnum.InternalCompany.getNumber(),
                                    dimBaseViewMap.get(SysDimensionEnum.InternalCompany.getNumber()), ic.getLong("id"));
                            if (icMember != null && !icMember.isLeaf()) {
                                errorBillSeqSet.add(billSeq);
                                addErrorLog(dataEntity, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12",
                                        "epm-eb-formplugin", new Object[] {SysDimensionEnum.InternalCompany.getNumber(), icMember.getNumber()}));
                                return false;
                            }
                        }

                    }
                }
            }
        }

        DynamicObject headObj = null;
        // Header dimensions are checked for leaf members too; the field key is the dimension
        // number lowercased, so "ChangeType" reads "changetype".
        for (String dim : headCheckLeaf) {
            headObj = dataEntity.getDynamicObject(dim.toLowerCase());
            if (headObj != null) {
                Member member = modelCacheHelper.getMember(dim, dimBaseViewMap.get(dim), headObj.getLong("id"));
                if (!member.isLeaf()) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12",
                        "epm-eb-formplugin", new Object[] {dim, member.getNumber()}));
                    return false;
                }
            }
        }

        // 预算期间校验
        DynamicObjectCollection budgetperiods = dataEntity.getDynamicObjectCollection("budgetperiods");
        // Periods come from the header collection that checkBillDetailColumn filled from the rows.
        for (DynamicObject budgetperiod : budgetperiods) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, budgetperiod.getLong("fbasedataid_id"));
            if (!member.isLeaf()) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(dataEntity, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12",
                        "epm-eb-formplugin", new Object[] {SysDimensionEnum.BudgetPeriod.getNumber(), member.getNumber()}));
                return false;
            }
        }

        // One write-permission checker per bill, limited to the permission-controlled dimensions.
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, bizModelId, permControlDim, userId, DimMembPermType.WRITE);

        boolean includeDetail = false;
        // Permission is checked row by row when any controlled dimension is a row dimension: a
        // non-system (custom) dimension, Entity, Account or Metric. Otherwise one header-only
        // check is enough.
        for (String dimNum : permControlDim) {
            if (SysDimensionEnum.getEnumByNumber(dimNum) == null || SysDimensionEnum.Entity.getNumber().equals(dimNum) ||
                    SysDimensionEnum.Account.getNumber().equals(dimNum) || SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                includeDetail = true;
                break;
            }
        }
        // Header dimensions that take part in the permission combination. Other system dimensions,
        // such as the budget period, are skipped.
        Set<String> headNeedCheck = Sets.newHashSet(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Currency.getNumber(),
                SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.ChangeType.getNumber());
        if(includeDetail) {
            // Each row's combination mixes its own Entity, Account, Metric and custom members with
            // the bill's header members. The first denied row fails the bill.
            for (DynamicObject detail : adjdetailentity) {
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder dimensionStr = new StringBuilder();
                DynamicObject dyObj = null;
                Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
                for (String dimNum : permControlDim) {
                    if (SysDimensionEnum.getEnumByNumber(dimNum) != null) {
                        if (SysDimensionEnum.Entity.getNumber().equals(dimNum) || SysDimensionEnum.Account.getNumber().equals(dimNum) ||
                                SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                            dyObj = detail.getDynamicObject(dimNum.toLowerCase());
                        } else {
                            if (headNeedCheck.contains(dimNum)) {
                                dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                            } else {
                                continue;
                            }
                        }
                    } else {
                        // A custom dimension's position in definedDim picks its field. For
                        // example, the third non-preset dimension reads "customdim3".
                        int index = definedDim.indexOf(dimNum) + 1;
                        dyObj = detail.getDynamicObject("customdim" + index);
                    }
                    if (dyObj != null) {
                        MemberItem memberItem = new MemberItem(true, dyObj.getLong("id"));
                        dimensionStr.append(dimNum).append(",");
                        stringBuilder.append(dyObj.getString("number")).append(",");
                        memberGroup.put(dimNum, memberItem);
                    }
                }

                // The error text lists the dimension numbers and member numbers of the
                // combination, joined by commas with the trailing comma cut.
                boolean check = permChecker.check(memberGroup);
                if (!check) {
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity,
                        ResManager.loadResFormat("%1的成员编码“%2”中存在无权的成员", "OverallBudgetAdjustImportPlugin_25",
                            "epm-eb-formplugin",
                            new Object[] {dimensionStr.substring(0, dimensionStr.length() - 1), stringBuilder.substring(0, stringBuilder.length() - 1)}));
                    return false;
                }
            }
        }else {
            // Header-only case: one combination of Version, Currency, DataType and ChangeType
            // members covers the whole bill.
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder dimensionStr = new StringBuilder();
            DynamicObject dyObj = null;
            Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
            for (String dimNum : permControlDim) {
                if(!headNeedCheck.contains(dimNum)){
                    continue;
                }
                dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                if (dyObj != null) {
                    MemberItem memberItem = new MemberItem(true, dyObj.getLong("id"));
                    dimensionStr.append(dimNum).append(",");
                    stringBuilder.append(dyObj.getString("number")).append(",");
                    memberGroup.put(dimNum, memberItem);
                }
            }

            boolean check = permChecker.check(memberGroup);
            if (!check) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(dataEntity,
                    ResManager.loadResFormat("%1的成员编码“%2”中存在无权的成员", "OverallBudgetAdjustImportPlugin_25",
                        "epm-eb-formplugin",
                        new Object[] {dimensionStr.substring(0, dimensionStr.length() - 1), stringBuilder.substring(0, stringBuilder.length() - 1)}));
                return false;
            }
        }


        // Reached only when every leaf and permission check passed.
        return true;
    }

    // 校验行自定义维度是否为空
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet,
        Map<Long, Boolean> hasICDataIds) {
        // Returns true and logs when a row lacks a dimension its account's dataset requires.
        boolean isEmpty = false;
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        // Internal company is required only when it is shown and the account's dataset contains
        // it.
        if (isShowIC() && AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
            DynamicObject customDimObj =
                billDetail.getDynamicObject(SysDimensionEnum.InternalCompany.getNumber().toLowerCase());
            if (customDimObj == null) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1编码不能为空。", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", new Object[] {
                    ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.InternalCompany.getNumber()).getName()}));
                isEmpty = true;
                return isEmpty;
            }
        }
        // Only the custom dimensions of the account's dataset are required, not every dimension of
        // the business model.
        Map<String, Dimension> rowCustomDimMap =
            AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        // Stops at the first empty required dimension, so one row logs one such error.
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj == null) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1编码不能为空。", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", new Object[] {customDim.getName()}));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    // 校验行自定义维度是否相同
    private boolean isRowCustomDimSame(DynamicObject billDetail, Set<String> rowCustomDimSet) {
        // Returns true when this row's dimension key was already seen in the set. A first
        // occurrence is added to the set instead, so only the second and later rows with the same
        // key are flagged.
        boolean isSame = false;
        // An empty key is never stored or counted as a duplicate.
        String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(billDetail, modelId, customDimMap, isShowIC());
        if (StringUtils.isNotEmpty(rowCustomDim)) {
            if (rowCustomDimSet.contains(rowCustomDim)) { 
                isSame = true; 
            } else { 
                rowCustomDimSet.add(rowCustomDim); 
            }
        }
        return isSame;
    }

    // 校验调整规则是否在可选范围内
    private boolean validAdjustRule(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        // A bill without an adjustment rule accepts any row values.
        if (adjustRuleObj == null) {
            return true;
        }
        // 校验预算期间
        Long periodId = billDetail.getLong("budgetperiod.id");
        DynamicObjectCollection budgetPeriodsForRule = adjustRuleObj.getDynamicObjectCollection("budgetperiods");
        // The rule's allowed periods. An empty set means every period is allowed.
        Set<Long> rulePeriodIds = budgetPeriodsForRule.stream()
            .map(period -> period.getLong("fbasedataid.id")).collect(Collectors.toSet());
        // For example, with rule periods {p1, p2}, a row on p3 is rejected.
        if (CollectionUtils.isNotEmpty(rulePeriodIds) && !rulePeriodIds.contains(periodId)) {
            String periodNumber = billDetail.getString("budgetperiod.number");
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                ResManager.loadResFormat("预算期间%1不在单据所选调整规则可选范围内", "OverallBudgetAdjustEntryImportHandler_5",
                    "epm-eb-formplugin", new Object[] {periodNumber}));
            return false;
        }

        // 校验组织
        DynamicObjectCollection ruleDetailList = adjustRuleObj.getDynamicObjectCollection("entryentity");
        // A rule without detail rows restricts nothing else. This returns before the entity,
        // account, metric and custom checks.
        if (CollectionUtils.isEmpty(ruleDetailList)) {
            return true;
        }
        boolean validEntity = false;
        Set<String> entityMemSet = new HashSet<>(16);
        for (DynamicObject ruleDetail : ruleDetailList) {
            // Any rule detail with a blank entity makes the entity unrestricted. Otherwise the
            // ";"-separated member strings of all details are merged.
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
        String entityNumber = billDetail.getString("entity.number");

        // Each rule entity entry is expanded to member numbers under the business model's entity
        // view, and the row's entity must be in the union.
        if (!validEntity) {
            Set<String> entityNumberSet = new HashSet<>(16);
            for (String entityStr : entityMemSet) {
                entityNumberSet.addAll(AdjustHelper.getEntityMembersByAdjustRule(modelCacheHelper, memberPropCache, entityStr, viewId));
            }
            if (!entityNumberSet.contains(entityNumber)) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("组织“%1”不在单据所选调整规则可选范围内。",
                    "OverallBudgetAdjustEntryImportHandler_1", "epm-eb-formplugin", new Object[] { entityNumber }));
                return false;
            }
        }

        // 校验科目
        String accountNumber = billDetail.getString("account.number");
        // A null result means the rule does not limit accounts for this entity.
        Set<String> allAccountNumber = AdjustHelper.getAccountMembersByAdjustRule(modelCacheHelper, memberPropCache,
            ruleDetailList, entityNumber, viewId);
        if (allAccountNumber != null && !allAccountNumber.contains(accountNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目“%1”不在单据所选调整规则可选范围内。",
                "OverallBudgetAdjustEntryImportHandler_2", "epm-eb-formplugin", new Object[] { accountNumber }));
            return false;
        }

        // 校验度量
        String metricNumber = billDetail.getString("metric.number");
        // Metrics allowed for this account, looked up with view 0L; null means unrestricted.
        Set<String> metricSet =
            AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList, accountNumber, "metric",
                SysDimensionEnum.Metric.getNumber(), 0L);
        if (metricSet != null && !metricSet.contains(metricNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, 
                ResManager.loadResFormat("度量%1不在单据所选调整规则可选范围内", "OverallBudgetAdjustEntryImportHandler_6", "epm-eb-formplugin", new Object[] {metricNumber}));
            return false;
        }

        // 校验往来组织
        if (isShowIC()) {
            // Here the account is looked up by number, not by id. If it is not found, there is no
            // internal company check.
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountNumber);
            boolean hasIcDim = accountMember != null && modelCacheHelper.getDimensionList(accountMember.getDatasetId())
                    .stream().anyMatch(d -> d.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber()));
            if (hasIcDim) {
                String icNumber = billDetail.getString("internalcompany.number");
                // A row without an internal company value skips this check.
                if (icNumber != null) {
                    Set<String> icSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList, accountNumber,
                        "internalcompany", SysDimensionEnum.InternalCompany.getNumber(),
                        dimBaseViewMap.get(SysDimensionEnum.InternalCompany.getNumber()));
                    if (icSet != null && !icSet.contains(icNumber)) {
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(billDetail, ResManager.loadResFormat("往来组织%1不在单据所选调整规则可选范围内",
                                "OverallBudgetAdjustEntryImportHandler_7", "epm-eb-formplugin", new Object[] {icNumber}));
                        return false;
                    }
                }
            }
        }

        // 校验自定义维度是否在可选范围内
        for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
            // Each filled custom dimension must be among the rule's allowed members for this
            // account. An empty field or a null allowed set passes, and the error names the field
            // key.
            String key = entry.getKey();
            DynamicObject customObj = billDetail.getDynamicObject(key);
            if (customObj == null) {
                continue;
            }
            String dimNumber = entry.getValue().getNumber();
            Set<String> dimNumberSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList, accountNumber,
                key, dimNumber, dimBaseViewMap.get(dimNumber));
            if (dimNumberSet != null && !dimNumberSet.contains(customObj.getString("number"))) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail,
                    ResManager.loadResFormat("自定义维度“%1”不在单据所选调整规则可选范围内。", "OverallBudgetAdjustEntryImportHandler_3",
                        "epm-eb-formplugin", new Object[] {key}));
                return false;
            }
        }

        // Every rule check passed for this row.
        return true;
    }

    // 校验调剂组下的行自定义维度是否相同
    private boolean isRowCustomDimSame(DynamicObject billDetail, Set<String> rowCustomDimSet, String groupNum) {
        // Works like the two-argument overload, but the group number is also passed to the key
        // builder. The set is only used for bill type "2" rows when duplicates are otherwise
        // allowed.
        boolean isSame = false;
        String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(billDetail, modelId, customDimMap, groupNum, isShowIC());
        if (StringUtils.isNotEmpty(rowCustomDim)) {
            if (rowCustomDimSet.contains(rowCustomDim)) { 
                isSame = true; 
            } else { 
                rowCustomDimSet.add(rowCustomDim); 
            }
        }
        return isSame;
    }
}
