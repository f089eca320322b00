/*
 * Supports the budget adjustment form in four ways: it tells which application or model type is in
 * use from the model's report type, narrows member-number filters to members the user may write,
 * fills default handling orgs, and checks cells picked from a report before copying their
 * dimension members into the detail entry. handleReportDimMember is the main path. Each distinct
 * dimension combination runs through checks in a fixed order: completeness, numeric metric,
 * current view, leaf members, adjustment rule and write permission. The first check it fails
 * decides which error bucket its cells go into. Only combinations that pass every check reach the
 * period limit and fillMember2EntryEntity, and fillMember2EntryEntity writes entry rows and
 * records the period ids in the page cache. Model data comes from ModelCacheContext.getOrCreate by
 * model id, which every check shares.
 */
package kd.epm.eb.formplugin.bgadjust.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.common.adjust.AdjustDimMem;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Holds only static methods and a logger; the private constructor stops anyone creating an
 * instance.
 */
public class AdjustUtil {

    private static final Log log = LogFactory.getLog(AdjustUtil.class);

    private AdjustUtil() {
    }

    /**
     * When IDUtils reports the model id as set, the model's report type decides. Otherwise the
     * shown form's app id is used. If that id is not one of the EB, BG or BGM app numbers, the app
     * id from the form configuration replaces it. BGM and BGMD both count as true.
     */
    public static boolean isBgm(IFormView view, long modelId) {
        if (IDUtils.isNotNull(modelId)) {
            return isBGMModel(modelId);
        }else{
            String appnumber = view.getFormShowParameter().getAppId();
            if(!ApplicationTypeEnum.EB.getAppnum().equals(appnumber)
                    && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
                    && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)){
                appnumber = view.getFormShowParameter().getFormConfig().getAppId();
            }
            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appnumber,view);
            return ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGMD == app;
        }

    }

    /**
     * Zero returns false before the cache is touched. Any other id compares the cached model's
     * report type with the index of BGM and of BGMD.
     */
    public static boolean isBGMModel(long modelId) {
        if (modelId == 0) {
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId)
                .getModelobj()
                .getReportType();
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType) ||
                ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
    }

    /**
     * Finds the app the same way as isBgm, but only the EB enum gives true, so BG, BGM and BGMD
     * give false.
     */
    public static boolean isEB(IFormView view, long modelId) {
        if (IDUtils.isNotNull(modelId)) {
            return isEBModel(modelId);
        }else {
            String appnumber = view.getFormShowParameter().getAppId();
            if(!ApplicationTypeEnum.EB.getAppnum().equals(appnumber)
                    && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
                    && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)){
                appnumber = view.getFormShowParameter().getFormConfig().getAppId();
            }
            return ApplicationTypeEnum.EB == ApplicationTypeEnum.getEnumByNumber(appnumber, view);
        }
    }

    /**
     * Same shape as isBGMModel, but only the EB index matches.
     */
    public static boolean isEBModel(long modelId) {
        if (modelId == 0) {
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId)
                .getModelobj()
                .getReportType();
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /**
     * 按编辑权限过滤可选的维度成员编码
     */
    public static void setWriteDimMemFilter(List<QFilter> qFilters, Long modelId, Long bizModelId, String dimNumber) {
        // Write-permitted member ids come from the dimension's default view for this business
        // model. A null set leaves qFilters untouched, so no number restriction is added. An empty
        // set still goes on and ends in an "in" filter on an empty number set.
        Long dimViewId = AdjustHelper.getDimDefaultViewId(modelId, bizModelId, dimNumber);
        Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, dimViewId,
                DimMembPermType.WRITE, true);
        if (writePermMembIds == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = modelCacheHelper.getDimension(dimNumber)
                .getMembers(writePermMembIds, dimViewId);
        Set<String> numbers;
        // No members found gives an empty, modifiable set, so the retainAll and the final filter
        // below still work.
        if (members == null) {
            numbers = new HashSet<>(16);
        }else{
            numbers = members.stream()
                    .map(m -> m.getNumber())
                    .collect(Collectors.toSet());
        }
        // The model cache context is cleared here, after the member numbers have been copied into
        // a plain set.
        ModelCacheContext.remove();
        // Any existing plain number-in filters are taken out of qFilters and intersected with the
        // permitted numbers, so the list ends with one number filter. Example: permitted {A, B, C}
        // with an earlier filter number in (B, C, D) gives number in (B, C). With no earlier
        // filter, all permitted numbers are kept.
        Set<String> numbersQfilter = getNumbersQfilter(qFilters);
        if (numbersQfilter.size() > 0) {
            numbers.retainAll(numbersQfilter);
        }
        qFilters.add(new QFilter("number", "in", numbers));
    }

    /**
     * Removes from the list every filter on property "number" with operator "in" that has no
     * nested filters and at least one value, and returns the union of their de-duplicated values
     * as strings. Filters with nests or with no values stay in the list and add nothing to the
     * result.
     */
    private static Set<String> getNumbersQfilter(List<QFilter> qFilters) {
        Set<String> numbers = new HashSet<>(16);
        qFilters.removeIf(q -> {
            if ("number".equals(q.getProperty()) && "in".equals(q.getCP())) {
                List<QFilter.QFilterNest> nests = q.getNests(false);
                if (nests == null || nests.size() == 0) {
                    Object[] ob = QFilterUtil.getWithoutDuplicateInValues(q.getValue());
                    if (ob != null && ob.length > 0) {
                        for (Object o : ob) {
                            numbers.add(o.toString());
                        }
                        return true;
                    }
                }
            }
            return false;
        });
        return numbers;
    }

    /**
     * Finds the app the same way as isBgm, but only the BG enum gives true.
     */
    public static boolean isBG(IFormView view, long modelId) {
        if (IDUtils.isNotNull(modelId)) {
            return isBGModel(modelId);
        }else{
            String appnumber = view.getFormShowParameter().getAppId();
            if(!ApplicationTypeEnum.EB.getAppnum().equals(appnumber)
                    && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
                    && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)){
                appnumber = view.getFormShowParameter().getFormConfig().getAppId();
            }
            return ApplicationTypeEnum.BG == ApplicationTypeEnum.getEnumByNumber(appnumber,view);
        }
    }

    /**
     * Zero returns false. Otherwise only the BG index matches, so BGM and BGMD models give false
     * here.
     */
    public static boolean isBGModel(long modelId) {
        if (modelId == 0) {
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId)
                .getModelobj()
                .getReportType();
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    /**
     * A missing "billtype" value falls back to the adjust bill type number. Any non-null value is
     * returned unchanged.
     */
    public static String getFormType(IDataModel dataModel) {
        String formType = (String) dataModel.getValue("billtype");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        return formType;
    }

    /**
     * 上下文中维度成员填充办理组织
     */
    public static void fillEntityBailOrg(long modelId, DynamicObject adjustBill){
        // Works on the bill object passed in, not on the form model. An empty detail collection
        // ends the method without any lookup.
        final DynamicObjectCollection entryEntity = adjustBill.getDynamicObjectCollection("adjdetailentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // Entity numbers are de-duplicated so the handling org service is asked once for the whole
        // set. Each row then takes the id mapped to its entity number, which is null when the map
        // has no entry for it.
        final Set<String> entityNumbers = entryEntity.stream()
                .map(e -> e.getString("entity.number"))
                .collect(Collectors.toSet());
        final Map<String, Long> bailOrgIds = BailOrgService.getInstance().getDefaultBailOrgIds(modelId, entityNumbers);
        for (DynamicObject object : entryEntity) {
            object.set("defaultbailorg_id", bailOrgIds.get(object.getString("entity.number")));
        }
    }

    /**
     * 校验选择的报表维度成员
     * @param cellDimMemMap 单元格点选的调整维度成员map
     * @param cellCount 点选的单元格数量
     */
    public static boolean handleReportDimMember(IFormView formView, Map<AdjustDimMem, List<String>> cellDimMemMap, int cellCount) {
        // Returns true only when every distinct combination passes. When only some pass, their
        // rows are still filled but the method returns false. An empty map shows a tip and stops.
        if (CollectionUtils.isEmpty(cellDimMemMap)) {
            formView.showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AdjustBudgetForm_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        log.info("AdjustUtil#handleReportDimMember==>cellDimMemMap size={}, cellCount={}", cellDimMemMap.size(), cellCount);

        // The limit applies to picked cells, not to distinct combinations: 100000 cells pass and
        // 100001 are rejected before any check runs.
        if (cellCount > 100000) {
            formView.showTipNotification(ResManager.loadKDString("请选择小于10万单元格填充行。", "AdjustBudgetForm_2", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // The same map is passed to every isLeafMember call in the loop, for
        // AdjustHelper.isHasInternalCompany to use across combinations.
        Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
        IDataModel dataModel = formView.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
        Long modelId = model.getLong("id");
        Long bizModelId = bizModel.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Gives the view id for each dimension number in this business model. Entity, internal
        // company and custom members are looked up in these views, while account, metric and
        // period use view 0.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);

        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        // There is one bucket of cell labels for each failure reason. Each combination stops at
        // the first check it fails, so the order of the checks below decides which bucket its
        // cells land in.
        List<String> incompleteCellList = new ArrayList<>(16);
        List<String> noNumCellList = new ArrayList<>(16);
        List<String> noCurViewDimMemList = new ArrayList<>(16);
        List<String> noDetailCellList = new ArrayList<>(16);
        List<String> noRuleCellList = new ArrayList<>(16);
        List<String> noPermCellList = new ArrayList<>(16);
        List<Map<String, String>> successDimMemList = new ArrayList<>(16);
        log.info("AdjustUtil#handleReportDimMember==>validate start");

        //是否显示内部公司
        boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId, "1");

        // Each key is one distinct combination, and its value lists the cells that produced it. A
        // failure moves all of those cells into one bucket, while a success counts the combination
        // only once.
        for (Map.Entry<AdjustDimMem, List<String>> entry : cellDimMemMap.entrySet()) {
            AdjustDimMem adjustDimMem = entry.getKey();
            Map<String, String> dimMemMap = adjustDimMem.getDimMemMap();
            // With the internal company parameter off, that dimension is dropped from this
            // combination's member map. The rule check and the row filling below then never see
            // it.
            if(!isShowIC){
                dimMemMap.remove(SysDimensionEnum.InternalCompany.getNumber());
            }
            List<String> cellList = entry.getValue();
            // Entity, account and metric must all be present and non-empty. A missing key and an
            // empty number both put the cells in the incomplete bucket.
            if (!dimMemMap.containsKey(SysDimensionEnum.Entity.getNumber())
                    || !dimMemMap.containsKey(SysDimensionEnum.Account.getNumber())
                    || !dimMemMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
                for (String cell : cellList) {
                    incompleteCellList.add(cell);
                }
                continue;
            }
            String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
            String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
            String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(metricNumber)) {
                for (String cell : cellList) {
                    incompleteCellList.add(cell);
                }
                continue;
            }

            // The metric data type is resolved from the whole combination. Only types that
            // MetricDataTypeEnum.isNumber accepts go on.
            String metricType = ModelHelper.getMetricType(dimMemMap, modelCacheHelper);
            if (!MetricDataTypeEnum.isNumber(metricType)) {
                for (String cell : cellList) {
                    noNumCellList.add(cell);
                }
                continue;
            }

            // Only the entity and the custom dimensions present are looked up in the business
            // model's views here. Account and metric are first looked up in the leaf check.
            boolean isCurViewDimMember = isCurViewDimMember(modelId, customDimMap, dimMemMap, dimViewMap);
            if (!isCurViewDimMember) {
                for (String cell : cellList) {
                    noCurViewDimMemList.add(cell);
                }
                continue;
            }

            // Needs the combination to have passed the view check, so that the entity and custom
            // members it uses can be resolved.
            boolean isLeaf = isLeafMember(modelId, customDimMap, dimMemMap, dimViewMap,isShowIC, hasICDataIds);
            if (!isLeaf) {
                for (String cell : cellList) {
                    noDetailCellList.add(cell);
                }
                continue;
            }

            // Passes at once when the form has no adjustment rule selected.
            boolean isCheckPass = checkAdjustRule(dataModel, customDimMap, dimMemMap, dimViewMap);
            if (!isCheckPass) {
                for (String cell : cellList) {
                    noRuleCellList.add(cell);
                }
                continue;
            }

            // The permission check resolves each controlled dimension in its own view, falling back
            // to the entity's view (see checkDimPerm).
            Long orgViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            boolean isCheckDimPermPass = checkDimPerm(dataModel, dimMemMap, orgViewId);
            if (!isCheckDimPermPass) {
                for (String cell : cellList) {
                    noPermCellList.add(cell);
                }
                continue;
            }

            // A combination is kept only after all six checks pass. The same map object later
            // drives row filling and the period count.
            successDimMemList.add(dimMemMap);
        }
        log.info("AdjustUtil#handleReportDimMember==>validate end");
        //合并后期间数<=36
        if (!successDimMemList.isEmpty()) {
            // Counts the periods already on the form plus the leaf periods of the passing
            // combinations, de-duplicated by id. Example: 30 periods already chosen and passing
            // cells in 8 other leaf periods give 38. That rejects the whole pick, and nothing is
            // filled, not even the passing rows.
            int periodCounts = getPeriodCounts(dataModel, modelCacheHelper, successDimMemList);
            if (periodCounts > 36) {
                formView.showTipNotification(ResManager.loadKDString("请选择36个以内的期间。",
                        "BaseEbAdjustBillEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }

        //全部校验通过
        if (successDimMemList.size() == cellDimMemMap.size()) {
            // Sizes are equal only when every map entry passed, since each entry adds at most one
            // success.
            formView.showSuccessNotification(ResManager.loadKDString("选择成功。", "AdjustBudgetForm_5", "epm-eb-formplugin", new Object[0]));
            fillMember2EntryEntity(formView, customDimMap, successDimMemList, dimViewMap);
            return true;
        }

        //错误信息集合，一种类型错误信息显示一行，放列表里
        List<String> errorMsgList = new ArrayList<>(16);
        // The buffer is reused: addErrorMsg empties it after each reason, so each reason becomes
        // exactly one line in errorMsgList.
        StringBuilder errorMsg = new StringBuilder();
        //维度组合不完整
        if (!incompleteCellList.isEmpty()) {
            // The count in each message is of cells, not of combinations.
            errorMsg.append(ResManager.loadResFormat("%1个单元格的维度组合不完整：",
                    "AdjustBudgetForm_6", "epm-eb-formplugin", new Object[] {incompleteCellList.size()}));
            addErrorMsg(incompleteCellList, errorMsgList, errorMsg);
        }
        //度量类型非数值
        if (!noNumCellList.isEmpty()) {
            errorMsg.append(ResManager.loadResFormat("%1个单元格的度量维度成员为非数值：",
                    "AdjustBudgetForm_7", "epm-eb-formplugin", new Object[] {noNumCellList.size()}));
            addErrorMsg(noNumCellList, errorMsgList, errorMsg);
        }
        //维度成员不在当前视图
        if (!noCurViewDimMemList.isEmpty()) {
            errorMsg.append(ResManager.loadResFormat("%1个单元格的维度成员不在当前视图：",
                    "AdjustBudgetForm_12", "epm-eb-formplugin", new Object[] {noCurViewDimMemList.size()}));
            addErrorMsg(noCurViewDimMemList, errorMsgList, errorMsg);
        }
        //维度组合存在非明细成员
        if (!noDetailCellList.isEmpty()) {
            errorMsg.append(ResManager.loadResFormat("%1个单元格的维度组合存在非明细成员：",
                    "AdjustBudgetForm_8", "epm-eb-formplugin", new Object[] {noDetailCellList.size()}));
            addErrorMsg(noDetailCellList, errorMsgList, errorMsg);
        }
        //维度组合不在调整规则范围内
        if (!noRuleCellList.isEmpty()) {
            errorMsg.append(ResManager.loadResFormat("%1个单元格的维度组合不在调整规则范围内：",
                    "AdjustBudgetForm_9", "epm-eb-formplugin", new Object[] {noRuleCellList.size()}));
            addErrorMsg(noRuleCellList, errorMsgList, errorMsg);
        }
        //没有维度数据权限
        if (!noPermCellList.isEmpty()) {
            errorMsg.append(ResManager.loadResFormat("%1个单元格没有维度数据权限：",
                "AdjustBudgetForm_10", "epm-eb-formplugin", new Object[] {noPermCellList.size()}));
            addErrorMsg(noPermCellList, errorMsgList, errorMsg);
        }
        //部分校验通过
        showErrorNotification(formView, cellDimMemMap, successDimMemList, errorMsgList);
        // Passing combinations are still written to the entry after the failure message, so the
        // form keeps partial rows while the method returns false. If none passed,
        // fillMember2EntryEntity returns at once.
        fillMember2EntryEntity(formView, customDimMap, successDimMemList, dimViewMap);
        return false;
    }

    /**
     * 成功添加的单元格维度成员填充到维度明细列表
     */
    private static void fillMember2EntryEntity(IFormView formView, Map<String, Dimension> customDimMap,
         List<Map<String, String>> dimMemMapList, Map<String, Long> dimViewMap) {
        // An empty list returns early, so neither the entry nor the page cache changes.
        if (CollectionUtils.isEmpty(dimMemMapList)) {
            return;
        }
        log.info("AdjustUtil#fillMember2EntryEntity start, successDimMemList size={}", dimMemMapList.size());
        IDataModel dataModel = formView.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        Long modelId = model.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Holds one key string per row written in this call, so identical combinations give a
        // single row. Rows already in the entry before the call are not compared.
        Set<String> rowDimSet = new HashSet<>(dimMemMapList.size());
        StringBuilder rowDimStr = new StringBuilder();

        // Starts from the periods already selected on the form, keeps their order, and adds each
        // leaf period found in the combinations. The resulting set is stored in the page cache at
        // the end.
        Set<Long> periodIds = new LinkedHashSet<>(16);
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        for (DynamicObject period : periods) {
            Long periodId = period.getLong("fbasedataid.id");
            periodIds.add(periodId);
        }

        boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId, "1");
        //合并去重
        for (Map<String, String> dimMemMap : dimMemMapList) {
            // Periods are looked up with view id 0. A period that is unknown or not a leaf is
            // simply not added.
            String periodNumber = dimMemMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            Member periodMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L,
                    periodNumber);
            if (periodMember != null && periodMember.isLeaf()) {
                periodIds.add(periodMember.getId());
            }

            String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
            Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                    dimViewMap.get(SysDimensionEnum.Entity.getNumber()), entityNumber);

            String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L,
                    accountNumber);

            String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
            Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L,
                    metricNumber);

            // Builds the de-duplication key from entity, account and metric. Each part is written
            // as the dimension number, "@" and the member number, and parts are joined by "!!".
            // The internal company and each custom dimension present are appended in the same
            // form. The budget period is not part of the key, so two cells that differ only in
            // period add one row.
            rowDimStr.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber)
                    .append("!!").append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber)
                    .append("!!").append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);

            Member icMember = null;
            if (isShowIC) {
                String icNumber = dimMemMap.get(SysDimensionEnum.InternalCompany.getNumber());
                if (icNumber!=null) {
                    icMember = modelCacheHelper.getMember(SysDimensionEnum.InternalCompany.getNumber(),
                            dimViewMap.get(SysDimensionEnum.InternalCompany.getNumber()), icNumber);
                    rowDimStr.append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);
                }
            }

            for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                Dimension dimension = entry.getValue();
                String dimNumber = dimension.getNumber();
                if (dimMemMap.containsKey(dimNumber)) {
                    String dimMemNum = dimMemMap.get(dimNumber);
                    rowDimStr.append("!!").append(dimNumber).append("@").append(dimMemNum);
                }
            }

            // A repeated key skips the row. The shared buffer must be cleared on both paths, or
            // the next key would start with this one.
            if (!rowDimSet.add(rowDimStr.toString())) {
                rowDimStr.setLength(0);
                continue;
            }
            rowDimStr.setLength(0);
            //赋值
            dataModel.beginInit();
            int rowCount = dataModel.getEntryRowCount("entryentity");
            // Inserts at rowCount + 1, and the returned index is used for every setValue on this
            // row.
            int newEntryRow = dataModel.insertEntryRow("entryentity", rowCount + 1);
            // The leaf check has already required the entity, account and metric members to
            // resolve, so their ids are read without null checks.
            dataModel.setValue("adjentity", entityMember.getId(), newEntryRow);
            dataModel.setValue("adjaccount", accountMember.getId(), newEntryRow);
            dataModel.setValue("adjmetric", metricMember.getId(), newEntryRow);
            if (icMember!=null) {
                dataModel.setValue("adjinternalcompany", icMember.getId(), newEntryRow);
            }

            // Field names are "adj" plus the custom dimension map key, not the dimension number.
            // The view check has already required each custom member present to resolve in its
            // view.
            for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                String key = entry.getKey();
                Dimension dimension = entry.getValue();
                String dimNumber = dimension.getNumber();
                if (dimMemMap.containsKey(dimNumber)) {
                    String dimMemNum = dimMemMap.get(dimNumber);
                    Member customDimMember = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), dimMemNum);
                    dataModel.setValue("adj" + key, customDimMember.getId(), newEntryRow);
                }
            }
            dataModel.endInit();
        }
        formView.updateView("entryentity");
        // The stored set includes the periods that were already on the form. It is
        // Base64-serialized under "needFreshBudgetDataCache" in the page cache.
        formView.getPageCache().put("needFreshBudgetDataCache", SerializationUtils.serializeToBase64(periodIds));
        log.info("AdjustUtil#fillMember2EntryEntity end");
    }

    /**
     * 校验维度成员是否在当前视图
     */
    private static boolean isCurViewDimMember(Long modelId, Map<String, Dimension> customDimMap, Map<String, String> dimMemMap, Map<String, Long> dimViewMap) {
        // Returns true only when the entity member and every custom member present resolve in the
        // business model's views. Custom dimensions absent from the combination are skipped, and
        // the first missing custom member ends the loop.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean isCurViewEntity = true;
        Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
        String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,
                entityNumber);
        if (entityMember == null) {
            isCurViewEntity = false;
        }

        boolean isCurViewCustomDim = true;
        for (Dimension dimension : customDimMap.values()) {
            String dimNumber = dimension.getNumber();
            if (!dimMemMap.containsKey(dimNumber)) {
                continue;
            }
            Long dimViewId = dimViewMap.get(dimNumber);
            String dimMemNum = dimMemMap.get(dimNumber);
            Member customDimMember = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemNum);
            if (customDimMember == null) {
                isCurViewCustomDim = false;
                break;
            }
        }

        return isCurViewEntity && isCurViewCustomDim;
    }

    /**
     * 校验维度成员是否为明细
     */
    private static boolean isLeafMember(Long modelId, Map<String, Dimension> customDimMap, Map<String, String> dimMemMap, Map<String, Long> dimViewMap, boolean isShowIC, Map<Long, Boolean> hasICDataIds) {
        // The entity uses its business-model view. Account and metric use view 0, the internal
        // company uses its own view and each custom dimension uses its own view.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
        boolean isEntityLeaf = false;
        String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
        Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,
                entityNumber);
        if (entityMember != null && entityMember.isLeaf()) {
            isEntityLeaf = true;
        }

        boolean isAccountLeaf = false;
        String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        Member accountMember = accountDimension.getMember(0L, accountNumber);
        if (accountMember != null && accountMember.isLeaf()) {
            isAccountLeaf = true;
        }

        boolean isMetricLeaf = false;
        String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        Member metricMember = metricDimension.getMember(0L, metricNumber);
        if (metricMember != null && metricMember.isLeaf()) {
            isMetricLeaf = true;
        }

        boolean isicLeaf = false;
        // The internal company must be a leaf only when the parameter is on, the account was
        // found, and AdjustHelper reports an internal company for the account's dataset. In every
        // other case this part passes.
        if (isShowIC && accountMember!=null && AdjustHelper.isHasInternalCompany(modelId, accountMember.getDatasetId(), hasICDataIds)) {
            String icNumber = dimMemMap.get(SysDimensionEnum.InternalCompany.getNumber());
            Dimension icDimension = dimensionMap.get(SysDimensionEnum.InternalCompany.getNumber());
            Member icMember = icDimension.getMember(dimViewMap.get(SysDimensionEnum.InternalCompany.getNumber()), icNumber);
            if (icMember != null && icMember.isLeaf()) {
                isicLeaf = true;
            }
        }else{
            isicLeaf = true;
        }

        // A custom member that cannot be found does not fail this check; only a found member that
        // is not a leaf does. On the main path, isCurViewDimMember has already rejected missing
        // ones.
        boolean isCustomDimLeaf = true;
        for (Dimension dimension : customDimMap.values()) {
            String dimNumber = dimension.getNumber();
            if (!dimMemMap.containsKey(dimNumber)) {
                continue;
            }

            String dimMemNum = dimMemMap.get(dimNumber);
            Long dimViewId = dimViewMap.get(dimNumber);
            Member customDimMember = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemNum);
            if (customDimMember != null && !customDimMember.isLeaf()) {
                isCustomDimLeaf = false;
                break;
            }
        }

        return isEntityLeaf && isAccountLeaf && isMetricLeaf && isCustomDimLeaf && isicLeaf;
    }

    private static boolean checkAdjustRule(IDataModel dataModel, Map<String, Dimension> customDimMap, Map<String, String> dimMemMap, Map<String, Long> dimViewMap) {
        // With no rule, every combination passes. Otherwise the rule is loaded from
        // "bgm_adjustrule" with BusinessDataServiceHelper.loadSingle on each call, which means
        // once per combination checked.
        Object adjustRuleObj = dataModel.getValue("adjustrule");
        if (adjustRuleObj == null) {
            return true;
        }
        //获取调整范围规则
        DynamicObject adjustRule = (DynamicObject) adjustRuleObj;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adjustRule.getLong("id"), "bgm_adjustrule");

        //校验期间
        DynamicObjectCollection budgetPeriods = dynamicObject.getDynamicObjectCollection("budgetperiods");
        // An empty period list on the rule leaves periods unrestricted. Otherwise the cell's
        // period number must be one of the rule's period numbers.
        if (CollectionUtils.isNotEmpty(budgetPeriods)) {
            //单元格期间
            String periodNumber = dimMemMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            Set<String> periodNumbers = budgetPeriods.stream().map(period -> period.getString("fbasedataid.number"))
                    .collect(Collectors.toSet());

            //赋值单元格期间不在调整范围规则的返回false
            if (!periodNumbers.contains(periodNumber)) {
                return false;
            }
        }

        //获取调整范围规则明细数据
        DynamicObjectCollection ruleDetailList = dynamicObject.getDynamicObjectCollection("entryentity");
        // With no detail rows, only the period check applies.
        if (CollectionUtils.isEmpty(ruleDetailList)) {
            return true;
        }

        //实体
        boolean validEntity = true;
        // Entity strings from all detail rows are split on ";" and pooled together. If any row has
        // an empty entity string, validEntity becomes false and the entity check below is skipped
        // entirely, so that row leaves entities unrestricted.
        Set<String> entityMemSet = new HashSet<>(16);
        for (DynamicObject ruleDetail : ruleDetailList) {
            String dimMemberStr = ruleDetail.getString("entity");
            if (StringUtils.isEmpty(dimMemberStr)) {
                validEntity = false;
                break;
            }
            String[] dimMemberArr = dimMemberStr.split(";");
            entityMemSet.addAll(Arrays.asList(dimMemberArr));
        }

        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
        Long modelId = model.getLong("id");
        Long bizModelId = bizModel.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId,
                SysDimensionEnum.Entity.getNumber());
        String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());

        //所有实体
        if (validEntity) {
            // Each pooled entity string is expanded by AdjustHelper using the member property
            // cache and the entity view. The cell's entity must be in the union of the results.
            Set<String> entityNumberSet = new HashSet<>(16);
            for (String entityStr : entityMemSet) {
                entityNumberSet.addAll(AdjustHelper.getEntityMembersByAdjustRule(modelCacheHelper, memberPropCache,
                        entityStr, viewId));
            }
            if (!entityNumberSet.contains(entityNumber)) {
                return false;
            }
        }

        //科目
        String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
        // The allowed accounts depend on the cell's entity. A null result means no account
        // restriction, while any returned set, even an empty one, must contain the account.
        Set<String> allAccountNumber = AdjustHelper.getAccountMembersByAdjustRule(modelCacheHelper, memberPropCache,
                ruleDetailList, entityNumber, viewId);
        if (allAccountNumber != null && !allAccountNumber.contains(accountNumber)) {
            return false;
        }

        //度量
        String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
        // Allowed metrics are worked out for the cell's account in view 0. A null result again
        // means no restriction.
        Set<String> metricNumberSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList,
                accountNumber, "metric", SysDimensionEnum.Metric.getNumber(), 0L);
        if (metricNumberSet != null && !metricNumberSet.contains(metricNumber)) {
            return false;
        }
        //内部公司
        String icNumber = dimMemMap.get(SysDimensionEnum.InternalCompany.getNumber());
        Set<String> icNumberSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList,
                accountNumber, "internalcompany", SysDimensionEnum.InternalCompany.getNumber(), 0L);
        // Checked only when the combination has an internal company member. It has none once
        // handleReportDimMember has removed it with the parameter off.
        if (icNumber!=null && icNumberSet!=null && !icNumberSet.contains(icNumber)) {
            return false;
        }
        //自定义维度
        for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
            String key = entry.getKey();
            Dimension dimension = entry.getValue();
            String dimNumber = dimension.getNumber();
            String dimMemNum = dimMemMap.get(dimNumber);
            if (StringUtils.isEmpty(dimMemNum)) {
                continue;
            }
            Set<String> customNumberSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList,
                    accountNumber, key, dimNumber, dimViewMap.get(dimNumber));
            if (customNumberSet != null && !customNumberSet.contains(dimMemNum)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkDimPerm(IDataModel dataModel, Map<String, String> dimMemMap, Long entityViewId) {
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
        Long modelId = model.getLong("id");
        Long bizModelId = bizModel.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Controlled dimensions are those DimMembPermUtil reports for the model, limited to the
        // dimensions of the whole model for EB or BG models and of the business model otherwise,
        // in that dimension list's order.
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream()
                .map(BaseCache::getNumber)
                .collect(Collectors.toList());
        List<String> permControlDim = new ArrayList<>(16);
        List<Dimension> dimensionList;
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = modelCacheHelper.getDimensionList();
        }else{
            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        }
        for (Dimension dimension : dimensionList) {
            if (permControlDims.contains(dimension.getNumber())) {
                permControlDim.add(dimension.getNumber());
            }
        }
        Long userId = UserUtils.getUserId();
        // The checker is built for the current user and for write permission on the controlled
        // dimensions.
        final DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, bizModelId, permControlDim, userId, DimMembPermType.WRITE);
        Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        for (String dimNumber : permControlDim) {
            String memberNumber = dimMemMap.get(dimNumber);
            // Each controlled dimension is resolved in its own view, or the entity view id when it
            // has none. Members that cannot be found are left out of the group passed to the checker.
            Long dimViewId = dimViewMap == null ? null : dimViewMap.get(dimNumber);
            if (dimViewId == null) {
                dimViewId = entityViewId;
            }
            Member member = modelCacheHelper.getMember(dimNumber, dimViewId, memberNumber);
            if (member != null) {
                MemberItem memberItem = new MemberItem(true, member.getId());
                memberGroup.put(dimNumber, memberItem);
            }
        }
        // Only members that were resolved are in the group. How a partial or empty group is judged
        // depends on DimMemberPermChecker.
        return permChecker.check(memberGroup);
    }

    /**
     * Appends each cell followed by "、", removes the last separator, and stores the line, whose
     * reason prefix is already in the buffer. The buffer is then emptied for the next reason. The
     * list must not be empty, because with no separator lastIndexOf gives -1 and deleteCharAt
     * fails; every caller checks isEmpty first.
     */
    private static void addErrorMsg(List<String> errorCellList, List<String> errorMsgList, StringBuilder errorMsg) {
        for (String cell : errorCellList) {
            errorMsg.append(cell).append("、");
        }
        errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
        errorMsgList.add(errorMsg.toString());
        errorMsg.setLength(0);
    }

    /**
     * 选择结果提示框
     */
    private static void showErrorNotification(IFormView formView, Map<AdjustDimMem, List<String>> cellDimMemMap, List<Map<String, String>> successDimMemList, List<String> errorMsgList) {
        // Counts here are of distinct combinations (map entries), while the per-reason lines count
        // cells. Example: one failing combination covering 3 cells adds 1 to failSize and 3 to its
        // reason's count.
        int totalSize = cellDimMemMap.size();
        int successSize = successDimMemList.size();
        int failSize = totalSize - successSize;
        String title = ResManager.loadResFormat("已选择%1个有效单元格，%2个添加成功，%3个添加失败，失败详情：",
            "AdjustBudgetForm_11", "epm-eb-formplugin", new Object[] {totalSize, successSize, failSize});
        // Lines are joined with CRLF, one for each failure reason, in the fixed order in which the
        // buckets were checked.
        String content = String.join("\r\n", errorMsgList);
        formView.showMessage(title, content, MessageTypes.Default);
    }

    private static int getPeriodCounts(IDataModel dataModel, IModelCacheHelper modelCacheHelper, List<Map<String, String>> successDimMemList) {
        // Builds the period set the same way as fillMember2EntryEntity, so the number checked
        // against 36 equals the size of the set that fill later stores.
        Set<Long> periodIds = new LinkedHashSet<>(16);
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        for (DynamicObject period : periods) {
            Long periodId = period.getLong("fbasedataid.id");
            periodIds.add(periodId);
        }

        //合并去重
        for (Map<String, String> dimMemMap : successDimMemList) {
            String periodNumber = dimMemMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            Member periodMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L,
                    periodNumber);
            if (periodMember != null && periodMember.isLeaf()) {
                periodIds.add(periodMember.getId());
            }
        }
        return periodIds.size();
    }
}
