/*
 * Drives the edit form of an overall budget adjustment bill. It fills header defaults and narrows
 * each member picker by model, business model, write permission and the chosen adjust rule. It
 * recomputes budget, final and balance figures for rows whose dimensions are complete. Each entry
 * row holds one column group per selected budget period, suffixed 1, 2, 3 in period order. State
 * is shared through page cache keys such as completedRowDimsCache, CompletedRowNum,
 * customDimsInfoCache and delRowsCache, and through the lazily filled isShowIc field. A rule
 * change runs changeAdjustRule, which may ask for confirmation; confirmCallBack then deletes
 * out-of-range rows and applies the rule to the header.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.DynamicInfoCollection.InfoObject;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.calc.impl.LimitBalance;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The overall variant of the base adjust-bill form. Budget figures come from the service returned
 * by AdjustHelper.getInstance(AdjustBillEnum.OVERALL), isEbForm answers false, and the header uses
 * model, bizmodel and budgetperiods rather than year and multperiod.
 */
public class OverallBudgetAdjustPlugin extends BaseEbAdjustBillEditPlugin {


    /**
     * Runs the parent's set-up first and then overwrites the inherited key fields. entryEntityKeys
     * come from the validator's key list with the false flag. periodGroupKeys lists the eight
     * field names repeated in every period column group, and periodKey names the one among them
     * that holds the period.
     */
    @Override
    public void initialize() {
        super.initialize();
        entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
        periodGroupKeys = new String[]{
                "budgetperiod", "limitbalanceshow",
                "limitbalance", "budgetdata", "adjustdata",
                "finaldata", "adjexplain", "beyond"
        };
        periodKey = "budgetperiod";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setF7Visible() {
        // Shows the business model and period multi-select in place of year and multiperiod. The
        // hide below runs after this show and wins, so a BG-type model never sees the business
        // model field.
        getView().setVisible(false, "year", "multperiod");
        getView().setVisible(true, "bizmodel", "budgetperiods");
        Long id = getModelId();
        boolean isBG = AdjustUtil.isBGModel(id);
        if (isBG) {
            getView().setVisible(false, "bizmodel");
        }
    }

    /**
     * 分录新增行的默认数据类型
     */
    @Override
    public void setDefDataTypeMember(Long modelId) {
        // Picks the default data type for a new row. If the Budget member is a leaf it is used
        // directly; otherwise its direct leaf children are taken in seq order and the first one is
        // used. A null permission set means no restriction, so the value is cleared only when a
        // non-null set lacks the chosen id. Any failure in between, including a missing Budget
        // member, is rethrown as a KDBizException that carries the cause.
        try{
            // A null or empty model id leaves the data type field untouched.
            if (IDUtils.isNull(modelId)) {
                return;
            }
            Dimension dataTypes = ModelCacheContext.getOrCreate(modelId).getModelobj().getDimension(SysDimensionEnum.DataType.getNumber());
            // Budget is looked up by number in view 0 of the model's DataType dimension.
            Member budget = dataTypes.getMember(0L,"Budget");
            // 有权限的数据类型维度成员集合
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.DataType.getNumber(), getModelId(), getBizModelId(), 0L,DimMembPermType.WRITE,true);
            // Budget is itself a leaf: it is the default when the write set is null or contains
            // it, and the field is cleared otherwise.
            if (budget.isLeaf()) {
                if(writePermMembIds!=null && !writePermMembIds.contains(budget.getId())) {
                    getModel().setValue("datatype", null);
                }
                else {
                    getModel().setValue("datatype", budget.getId());
                }
            } else {
                // Budget has children: only leaves whose parent is Budget itself are kept, so
                // deeper descendants are dropped. Example: leaves A (seq 2) and B (seq 1) under
                // Budget sort to B, A, and B becomes the default if writable. With no such leaves
                // the field is cleared.
                List<Member> leafMembers = new ArrayList<Member>(dataTypes.getLeafMembers());
                long budgetId = budget.getId();
                leafMembers.removeIf(p -> {
                    return budgetId != p.getParentId();
                });
                leafMembers.sort(Comparator.comparingInt(BaseCache::getSeq));
                if (leafMembers.size()>0) {
                    if(writePermMembIds!=null && !writePermMembIds.contains(leafMembers.get(0).getId())) {
                        getModel().setValue("datatype", null);
                    }
                    else {
                        getModel().setValue("datatype", leafMembers.get(0).getId());
                    }
                }else {
                    getModel().setValue("datatype", null);
                }
            }
        }catch (Exception e) {
            throw new KDBizException(ResManager.loadResFormat("获取默认的数据类型成员“预算数”失败%1。","OverallBudgetAdjustPlugin_new_01","epm-eb-formplugin",e.getCause()));
        }
    }

    /**
     * 分录新增行的默认变动类型
     */
    @Override
    public void setDefChangeTypeMember(Long modelId) {
        // A null model id leaves the field untouched. The member numbered CurrentPeriod in the
        // model's change type tree is the default. It is set when the write-permission set is null
        // or contains it and cleared otherwise, and its absence from the tree throws.
        if (IDUtils.isNull(modelId)) {
            return;
        }
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("number", "=", "CurrentPeriod");
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qb.toArray());
        if (memberObj != null) {
            // Permissions here are read in the change type dimension's default view for this
            // business model, whereas the data type default uses view 0.
            Long dimViewId = AdjustHelper.getDimDefaultViewId(getModelId(),getBizModelId(),SysDimensionEnum.ChangeType.getNumber());
            // 有权限的变动类型维度成员集合
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.ChangeType.getNumber(), getModelId(), getBizModelId(), dimViewId,DimMembPermType.WRITE,true);
            if(writePermMembIds!=null && !writePermMembIds.contains(memberObj.get("id"))) {
                getModel().setValue("changetype", null);
            }
            else {
                getModel().setValue("changetype", memberObj.get("id"));
            }
        }else {
            throw new KDBizException(ResManager.loadKDString("获取默认的变动类型成员“本期”失败。", "BaseEbAdjustBillEditPlugin_1", "epm-eb-formplugin"));
        }
    }

    /**
     * 按调整期间获取日期值
     */
    @Override
    public List<Date> getPeriodDateList() {
        // Builds a flat list of dates, two per selected period: the effective date followed by the
        // expiry date. Example: two periods found in the tree give four entries, ordered eff1,
        // exp1, eff2, exp2. Periods missing from epm_bperiodmembertree are skipped, so the list
        // can be shorter than twice the selection.
        List<Date> periodDateList = new ArrayList<>(16);
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        for (DynamicObject period : periods) {
            Long baseDataId = period.getLong("fbasedataid.id");
            String periodNumber = period.getString("fbasedataid.number");
            // The year is the four characters after the first two of the period number, so every
            // selected period number needs at least six characters. Month and day come from the
            // period member's effmonth/effday and expmonth/expday fields.
            String year = periodNumber.substring(2, 6);
            DynamicObject periodDim = QueryServiceHelper.queryOne("epm_bperiodmembertree",
                    "effmonth,effday,expmonth,expday",
                    new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("id", "=", baseDataId)});
            if (periodDim == null) {
                continue;
            }
            String effMonth = periodDim.getString("effmonth");
            String effDay = periodDim.getString("effday");
            String expMonth = periodDim.getString("expmonth");
            String expDay = periodDim.getString("expday");
            try {
                // A new formatter is made for each period. A parse failure is rethrown as a
                // KDBizException with the parser's message and stops the whole list.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date effDate = dateFormat.parse(year + "/" + effMonth + "/" + effDay);
                periodDateList.add(effDate);
                Date expDate = dateFormat.parse(year + "/" + expMonth + "/" + expDay);
                periodDateList.add(expDate);
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return periodDateList;
    }

    @Override
    public DynamicInfoCollection getCustomDimsInfo() {
        // Custom dimension info is built from the current model and business model on each call.
        return AdjustHelper.buildCustomDimInfo(getModelId(), getBizModelId());
    }

    @Override
    public void openAdjustCollect(DynamicObjectCollection dynamicObjects, String opType){
        // Only the projectexport operation is gated. A non-null message from
        // AdjustHelper.checkEntryIC stops the export with an error notification before the
        // parent's handling runs; every other operation goes straight to the parent.
        if (opType.equals("projectexport")) {
            String msg = AdjustHelper.checkEntryIC(this);
            if (msg != null) {
                getView().showErrorNotification(msg);
                return;
            }
        }
        super.openAdjustCollect(dynamicObjects, opType);
    }

    /**
     * Prepares the picker form bgm_adjustproject. It passes the business model id, an isBgm marker
     * and the parameter string from AdjustHelper, and sets isShowIC to "1" only when the internal
     * company column is in use; otherwise that parameter is left out.
     */
    @Override
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        // 基础资料的id
        formShowParameter.setFormId("bgm_adjustproject");
        // 业务模型
        formShowParameter.setCustomParam("bizmodelId", getBizModelId());
        formShowParameter.setCustomParam("isBgm", true);
        formShowParameter.setCustomParam("paramString", AdjustHelper.getParamString(this));
        if (isShowIC()) {
            formShowParameter.setCustomParam("isShowIC", "1");
        }
    }

    @Override
    public boolean checkAdjustment(String itemClickBar) {


        IDataModel dataModel = this.getModel();
        DynamicInfoCollection customDimsInfoCache = this.getCustomDimsInfoCache();
        // Chooses the checker by form type. "1" goes to CheckAdjustment.bgmIsAdjustment and "2" to
        // CheckAdjust.bgmIsAdjust, each given the model, the cached custom dimension info, the
        // view, the clicked item and both form type values. Any other form type answers false.
        if(this.getFormType().equals("1")){
            return CheckAdjustment.bgmIsAdjustment(dataModel, customDimsInfoCache, this.getView(),  itemClickBar, this.getFormType(), AdjustUtil.getFormType(dataModel));
        }else if(this.getFormType().equals("2")){
            return CheckAdjust.bgmIsAdjust(dataModel,
                    customDimsInfoCache, this.getView(),
                    itemClickBar, this.getFormType(), AdjustUtil.getFormType(dataModel));
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Configures the picker for the field being edited. Except for bizmodel and adjustrule, a
        // selected adjust rule first adds its filters to qs and collects its dataset ids. Each
        // branch then adds its own filters, and most open a member picker limited to leaves
        // without the root, with the combination map from getCurrMembers. Branches that depend on
        // the business model throw when its id is 0.
        super.beforeF7Select(evt);
        // 分录行号
        int row = evt.getRow();
        // 获取相应模型数据
        Long modelId = getModelId();

        // 字段名
        String propName = evt.getProperty().getName();

        ListShowParameter showP = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qs = new ArrayList<>(16);

        List<Long> datasetList = new ArrayList<>(16);
        // Rule filters are skipped for the bizmodel and adjustrule fields. For the other fields
        // they are added only when IDUtils.isNotNull accepts the rule id.
        if ("bizmodel".equalsIgnoreCase(propName) || "adjustrule".equalsIgnoreCase(propName)) {
            // 不做处理
        } else {
            Long ruleId = getAdjustRuleId();
            if (IDUtils.isNotNull(ruleId)) {
                setAdjustRuleFilter(qs, propName, ruleId, row,datasetList);
            }
        }

        // 业务模型：基础资料
        if ("bizmodel".equals(propName)) {
            // For the business-model picker, qs is replaced by the list's own filter list. The
            // model filter therefore goes straight into the show parameter, and anything gathered
            // earlier is dropped.
            qs = showP.getListFilterParameter().getQFilters();
            qs.add(new QFilter("model", "=", modelId));
        }
        // 数据类型：成员
        else if ("datatype".equals(propName)) {
            // Data type choices are limited to members whose long number starts with
            // DataType!Budget or DataType!RollBudget, on top of any rule filter already in qs.
            qs.add(new QFilter("longnumber","like","DataType!Budget%").or(new QFilter("longnumber","like","DataType!RollBudget%")));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.DataType.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            f7Param.setBusModelId(getBizModelId());
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(evt, f7Param);
        } else if ("adjustrule".equals(propName)) {
            // The rule picker lists only enabled rules of this model and business model. A rule
            // also needs billtype 0 or the current form type, and assigntype 0 or a userid text
            // that contains the current user id as a substring.
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin"));
            }
            qs = showP.getListFilterParameter().getQFilters();
            qs.add(new QFilter("model", "=", getModelId()));
            qs.add(new QFilter("bizmodel", "=", getBizModelId()));
            //启用调整规则
            qs.add(new QFilter("rulestate","=","1"));
            qs.add(new QFilter("billtype", "=", "0").or(new QFilter("billtype", "=", getFormType())));
            qs.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
        }
        // 实体：成员 多选限制最底层
        else if ("adjentity".equals(propName)) {
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin"));
            }
            // Entity picks exclude the RatePreset member, allow several leaves with write
            // permission, and open in the business model's default organisation view.
            qs.add(new QFilter("number", "!=", "RatePreset"));
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setViewId(AdjustHelper.getDefaultOrgViewId(modelId,getBizModelId()));
            f7Param.setSwitchViewBySelMem(false);
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            // Multi-select pickers register a close callback named after the field. The data type
            // picker and the single-select fallback below open without one.
            NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, propName));
        }
        // 科目：科目 多选
        else if ("adjaccount".equals(propName)) {
            showP.setCustomParam("account", "adjaccount");
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin"));
            }
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()),
                    ListSelectedRow.class.getName());
            // Accounts are offered from datasets, not from the whole model: first from the
            // datasets named by the adjust rule.
            f7Param.setBusModelId(getBizModelId());
            // 调整规则限定了数据集时，按这些数据集取科目
            if(!datasetList.isEmpty()){
                f7Param.setDatasetIds(datasetList);
            }else {
                // An empty dataset list falls back to every dataset of the business model. The
                // list is empty when no rule is set or when a rule row has no dataset.
                f7Param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(f7Param.getBusModelId()));
            }
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, propName));

        }
        // 度量：度量
        else if ("adjmetric".equals(propName)) {
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin"));
            }
            // Metrics are limited to those whose data type index is currency, non-monetary or
            // rate.
            Set<String> metricMemNums = new HashSet<>(3);
            metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());
            qs.add(new QFilter("datatype", "in", metricMemNums));
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.Metric.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, propName));
        } else if ("adjinternalcompany".equals(propName)) {
            // Internal company picks follow the metric pattern without a data type filter. They
            // still require a business model and write permission.
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin"));
            }
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.InternalCompany.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, propName));
        }
        // 自定义
        else if (propName.contains("customdim")) {
            // A custom dimension field maps to its dimension number through getCurrentDimNumber.
            // The picker opens in that dimension's default view for the business model, and the
            // combination map is keyed by the same number.
            String dimNumber = getCurrentDimNumber(propName);
            // 自定义：多选
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setViewId(AdjustHelper.getDimDefaultViewId(modelId,getBizModelId(),dimNumber));
            f7Param.setSwitchViewBySelMem(false);
            f7Param.setOnlySelLeaf(true);
            // 限制自定义维度
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(dimNumber));
            NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, propName));
        } else if("model".equals(propName)) {
            qs = showP.getListFilterParameter().getQFilters();
            // Model picks are filtered by ModelUtil.getModelQfilterByApp for the current view.
            qs.add(ModelUtil.getModelQfilterByApp(getView()));
        } else {

            // Remaining fields, including budgetperiods and changetype, get a single-select picker
            // plus any filter from getDimQFilter. budgetperiods alone becomes multi-select, and
            // changetype opens in its default view. No permission type is set in this branch.
            QFilter _filter = getDimQFilter(propName);
            if (_filter != null)
                qs.add(_filter);
            String dimNumber = this.getCurrentDimNumber(propName);
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, dimNumber),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getBizModelId());
            if ("budgetperiods".equals(propName))
                f7Param.setMultiSelect(true);
            if ("changetype".equals(propName)) {
                // 使用维度的默认视图
                f7Param.setViewId(AdjustHelper.getDimDefaultViewId(modelId,getBizModelId(),dimNumber));
                f7Param.setSwitchViewBySelMem(false);
            }
            f7Param.addCustomFilter(qs);
            f7Param.setOnlySelLeaf(true);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(this.getCurrMembers(this.getCurrentDimNumber(propName)));
            NewF7Utils.openF7(evt, f7Param);
        }
    }

    @Override
    public void setRowEntity(DynamicObjectCollection entryWin, int count) {
        // Adds one entry row per record in entryWin, copying entity, account, metric, internal
        // company and adjcustomdim1..count. Change responses are switched off for the batch and
        // switched back on at the end.
        setResponseTheChanged(false);
        Map<Integer, String> rowDimMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryWin) {
            int row = getModel().createNewEntryRow("entryentity");
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", row);
            rowEntity.set("adjentity", dynamicObject.get("adjentity"));
            rowEntity.set("adjaccount", dynamicObject.get("adjaccount"));
            rowEntity.set("adjmetric", dynamicObject.get("adjmetric"));
            rowEntity.set("adjinternalcompany", dynamicObject.get("adjinternalcompany"));
            // count is the number of custom dimension columns to copy, numbered from 1. Zero or a
            // negative value copies none.
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    rowEntity.set("adjcustomdim" + i, dynamicObject.get("adjcustomdim" + i));
                }
            }
            // getDimMemsForRow returns an empty string when entity, account or metric is missing,
            // so such rows are not written to completedRowDimsCache.
            String rowDims = getDimMemsForRow(dynamicObject);
            if(StringUtils.isNotEmpty(rowDims)) {
                rowDimMap.put(row, rowDims);
            }
        }
        if(!rowDimMap.isEmpty()) {
            getPageCache().put("completedRowDimsCache", SerializationUtils.serializeToBase64(rowDimMap));
        }
        setResponseTheChanged(true);
    }

    /**
     * 改变指定行的预算数
     *
     * @param completedRowNums
     */
    @Override
    public void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums) {
        // Recomputes the given completed rows for every period column. periodColumns is simply
        // 0..n-1 for the n period numbers passed in.
        Set<Integer> periodColumns = new HashSet<>(periodNums.size());
        for (int i = 0; i < periodNums.size(); i++) {
            periodColumns.add(i);
        }
        // 构建预算表
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        AdjustBill adjustBill = AdjustBillConvertor
                .dataModel2AdjustBill(this.getModel(), completedRowNums, periodColumns);

        // 计算预算数
        IAdjustBillService adjustBillService = AdjustHelper
                .getInstance(AdjustBillEnum.OVERALL);
        // getRowBudgetData maps each cell key to pairs of (row index, budget amount).
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        // 更新预算数
        for (Entry<String, List<Pair<Integer, BigDecimal>>> entry : rowBudgetData.entrySet()) {
            // 根据key获取期间
            String key = entry.getKey();
            // The period number is the text after the first '@' in the part before the first '!!'.
            // Example: key 'D@P2!!X@Y' gives 'P2'; at position 1 of periodNums it targets columns
            // suffixed 2.
            String periodNum = key.substring(0, key.indexOf("!!")).split("@")[1];
            int periodIndex = periodNums.indexOf(periodNum) + 1;
            for (Pair<Integer, BigDecimal> rowValue : entry.getValue()) {
                // Budget and final amounts are written per cell, with a null adjustment counted as
                // zero. Example: budget 100 with no adjustment gives final 100, and with
                // adjustment -20 gives 80.
                getModel().setValue("adjbudgetdata" + periodIndex, rowValue.getValue(), rowValue.getKey());
                Object value = getModel().getValue("adjadjustdata" + periodIndex, rowValue.getKey());
                BigDecimal adjustData = BigDecimal.ZERO;
                if (value != null)
                    adjustData = (BigDecimal) value;
                // 调整后预算数 = 原预算数 + 调整数
                getModel().setValue("adjfinaldata" + periodIndex, adjustData.add(rowValue.getValue()), rowValue.getKey());
            }
        }

        // 计算余额
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        // Balances are computed only when a page cache flag asks for a budget or a limit balance
        // column. Both flags are parsed as booleans, so a missing entry counts as false.
        boolean isShowLimitBalance = Boolean.parseBoolean(this.getPageCache().get("isShowLimitBalance"));
        if (isShowBudgetBalance || isShowLimitBalance) {
            // With control dimensions present, balances come from the control engine and are
            // matched to rows. Otherwise the balance is budget minus actual, taken from a second
            // pass of the same service with the bill switched to actual data.
            boolean isExistControlDim = Boolean.parseBoolean(this.getPageCache().get("isExistControlDim"));
            if (isExistControlDim) {
                LimitBalance limitCalc = new LimitBalance();
                List<CompareDataPojo> compareDataPojoList = adjustBillService.getCompareDataList(adjustBill);
                log.info("queryBudgetBalance start");
                Collection<IBudgetBalance> budgetBalances = adjustBillService.queryBudgetBalance(adjustBill, compareDataPojoList);
                log.info("queryBudgetBalance end");
                // 每个余额计算与哪个分录行匹配，赋值
                for (IBudgetBalance budgetBalance : budgetBalances) {
                    // Each balance is compared with every remaining row-period pojo. Every pojo
                    // whose members match gets its figures and is removed, so each pojo is filled
                    // by the first balance that matches it.
                    if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                        Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                        while (iterator.hasNext()) {
                            CompareDataPojo compareDataPojo = iterator.next();
                            if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)) {
                                // 根据行号获取期间
                                String periodNum = compareDataPojo.getPreiod();
                                int periodIndex = periodNums.indexOf(periodNum) + 1;
                                BigDecimal balance = budgetBalance.getBalance();
                                BigDecimal limitbalance = limitCalc.getLimitBalance(budgetBalance);
                                // The limit to show is computed from the balance and from the
                                // budget amount just written for that row and period. That is why
                                // budget data must be updated before this step.
                                BigDecimal limitbalanceshow = limitCalc.calc(budgetBalance, getModel().getValue("adjbudgetdata" + periodIndex, compareDataPojo.getRow()));

                                // Missing figures are shown as zero rather than left empty.
                                if (balance == null) {
                                    balance = BigDecimal.ZERO;
                                }
                                if (limitbalance == null) {
                                    limitbalance = BigDecimal.ZERO;
                                }
                                if (limitbalanceshow == null) {
                                    limitbalanceshow = BigDecimal.ZERO;
                                }

                                if (isShowBudgetBalance) {
                                    getModel().setValue("adjbudgetbalance" + periodIndex, balance, compareDataPojo.getRow());
                                }
                                if (isShowLimitBalance) {
                                    // A row counts as beyond when the balance has no control
                                    // setting or its setting reports isBeyond. With the limit
                                    // column hidden, both limit fields are cleared and beyond is
                                    // forced to true.
                                    boolean beyond = (budgetBalance == null) || budgetBalance.getSetting() == null || budgetBalance.getSetting().isBeyond();
                                    getModel().setValue("adjlimitbalance" + periodIndex, limitbalance, compareDataPojo.getRow());
                                    getModel().setValue("adjlimitbalanceshow" + periodIndex, limitbalanceshow, compareDataPojo.getRow());
                                    getModel().setValue("adjbeyond" + periodIndex, beyond, compareDataPojo.getRow());
                                } else {
                                    getModel().setValue("adjlimitbalance" + periodIndex, null, compareDataPojo.getRow());
                                    getModel().setValue("adjlimitbalanceshow" + periodIndex, null, compareDataPojo.getRow());
                                    getModel().setValue("adjbeyond" + periodIndex, true, compareDataPojo.getRow());
                                }
                                // Removing the matched pojo keeps later balances from writing to
                                // the same row and period again.
                                iterator.remove();
                            }
                        }
                    }
                }
            } else {
                // setActual(true) makes the same service return actual amounts per cell instead of
                // budget amounts.
                adjustBill.setActual(true);
                Map<String, List<Pair<Integer, BigDecimal>>> rowActualData = adjustBillService.getRowBudgetData(adjustBill);
                for (Entry<String, List<Pair<Integer, BigDecimal>>> entry : rowActualData.entrySet()) {
                    // 根据key获取期间
                    String key = entry.getKey();
                    String periodNum = key.substring(0, key.indexOf("!!")).split("@")[1];
                    int periodIndex = periodNums.indexOf(periodNum) + 1;
                    for (Pair<Integer, BigDecimal> rowValue : entry.getValue()) {
                        Object value = getModel().getValue("adjbudgetdata" + periodIndex, rowValue.getKey());
                        BigDecimal budgetData = BigDecimal.ZERO;
                        if (value != null)
                            budgetData = (BigDecimal) value;
                        BigDecimal budgetBalance = budgetData.subtract(rowValue.getValue());
                        // Example: budget 100 and actual 30 give balance 70, and the limit to show
                        // is LimitBalance.getMinValue(70, 100). An exact zero balance is written
                        // as null, so that cell stays empty.
                        getModel().setValue("adjbudgetbalance" + periodIndex, budgetBalance.compareTo(BigDecimal.ZERO) == 0 ? null : budgetBalance, rowValue.getKey());
                        // 无控制维度时，按余额与预算数的较小值显示
                        getModel().setValue("adjlimitbalanceshow" + periodIndex, LimitBalance.getMinValue(budgetBalance, budgetData), rowValue.getKey());
                    }
                }
            }
        }
    }

    /**
     * 打开单据时初始化数据
     */
    @Override
    public void updateDataAfterOpen() {
        // Refreshes figures on the stored detail entity adjdetailentity when a bill opens, writing
        // straight onto the row objects instead of through setValue. It stops when billHeadOver
        // reports an incomplete header, for approved or discarded bills, and when no row is
        // complete. The timing log is written only when the method reaches its end.
        LogStats stats = new LogStats("adjustBill-updateDataAfterOpen-log:");
        stats.addInfo("adjustBill-updateDataAfterOpen-start");
        if (!billHeadOver()) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // 单据状态
        String billStatus = (String) dataModel.getValue("billstatus");
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }

        // The completed-row cache is refreshed from adjdetailentity first. Those rows use
        // unprefixed keys such as account.id, and this pass adds no entries to
        // completedRowDimsCache.
        this.checkRowsCompleted("adjdetailentity");
        Set<Integer> completedRowNums = getCompletedRowNum();
        if (CollectionUtils.isEmpty(completedRowNums))
            return;
        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(dataModel, completedRowNums);

        // 计算预算数
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);

        // 更新预算数
        DynamicObjectCollection entityRows = dataModel.getEntryEntity("adjdetailentity");
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                // The pair key is the detail row index and indexes adjdetailentity directly. Final
                // data is the stored adjustment plus the fetched budget, so an adjustment of 15 on
                // a budget of 200 gives 215.
                DynamicObject entityObj = entityRows.get(rowValue.getKey());
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                // 调整后预算数 = 原预算数 + 调整数
                entityObj.set("finaldata", adjustData.add(rowValue.getValue()));
                entityObj.set("budgetdata", rowValue.getValue());
            }
        }
        stats.add("getRowBudgetData end");
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        // 计算余额
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        boolean isShowLimitBalance = Boolean.parseBoolean(this.getPageCache().get("isShowLimitBalance"));
        if (isShowBudgetBalance || isShowLimitBalance) {
            boolean isExistControlDim = Boolean.parseBoolean(this.getPageCache().get("isExistControlDim"));
            if (isExistControlDim) {
                // 获取存在的主维度的分录行号，且余额只需要计算更新这些分录行的
                Set<Integer> completedRowNum = getCompletedRowNum();
                if (CollectionUtils.isEmpty(completedRowNum)) {
                    return;
                }
                List<CompareDataPojo> compareDataPojoList = adjustBillService.getCompareDataList(adjustBill);
                LimitBalance limitCalc = new LimitBalance();
                log.info("updateDataAfterOpen queryBudgetBalance start");
                Collection<IBudgetBalance> budgetBalances = adjustBillService.queryBudgetBalance(adjustBill, compareDataPojoList);
                log.info("updateDataAfterOpen queryBudgetBalance end");
                // 每个余额计算与哪个分录行匹配，赋值
                for (IBudgetBalance budgetBalance : budgetBalances) {
                    if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                        Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                        while (iterator.hasNext()) {
                            CompareDataPojo compareDataPojo = iterator.next();
                            if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo,customDims)) {
                                DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());
                                BigDecimal balance = budgetBalance.getBalance();
                                BigDecimal limitbalance = limitCalc.getLimitBalance(budgetBalance);
                                // The limit to show is computed from the budgetdata just stored on
                                // the same row.
                                BigDecimal limitbalanceshow = limitCalc.calc(budgetBalance, entityObj.get("budgetdata"));

                                if (balance == null) {
                                    balance = BigDecimal.ZERO;
                                }
                                if (limitbalance == null) {
                                    limitbalance = BigDecimal.ZERO;
                                }
                                if (limitbalanceshow == null) {
                                    limitbalanceshow = BigDecimal.ZERO;
                                }

                                if (isShowBudgetBalance) {
                                    entityObj.set("budgetbalance", balance);
                                }
                                if (isShowLimitBalance) {
                                    // Beyond follows the same rule as in the grid refresh: true
                                    // when there is no setting or the setting reports beyond, and
                                    // forced to true when the limit column is hidden.
                                    boolean beyond = (budgetBalance == null) || budgetBalance.getSetting() == null || budgetBalance.getSetting().isBeyond();
                                    entityObj.set("limitbalance", limitbalance);
                                    entityObj.set("limitbalanceshow", limitbalanceshow);
                                    entityObj.set("beyond", beyond);
                                } else {
                                    entityObj.set("limitbalance", null);
                                    entityObj.set("limitbalanceshow", null);
                                    entityObj.set("beyond", true);
                                }
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            } else {
                // Without control dimensions the balance is budget minus actual, and here it is
                // stored even when it is zero.
                adjustBill.setActual(true);
                Map<String, List<Pair<Integer, BigDecimal>>> rowActualData = adjustBillService.getRowBudgetData(adjustBill);
                for (List<Pair<Integer, BigDecimal>> rowValueList : rowActualData.values()) {
                    for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                        DynamicObject entityObj = entityRows.get(rowValue.getKey());
                        BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
                        entityObj.set("budgetbalance", budgetData.subtract(rowValue.getValue()));
                        // 无控制维度时，按余额与预算数的较小值显示
                        entityObj.set("limitbalanceshow", LimitBalance.getMinValue(budgetData.subtract(rowValue.getValue()), budgetData));
                    }
                }
            }
        }
        stats.add("queryBudgetBalance end");

        stats.addInfo("adjustBill-updateDataAfterOpen-end");
        log.info(stats.toString());
    }

    @Override
    public void buildCustomDimInfo(int index) {
        IFormView formView = getView();
        // Every one of the fifty custom dimension columns is hidden first. Only columns named by
        // the business model's custom dimension info are relabelled and shown again, so columns
        // from another business model disappear.
        formView.setVisible(false,
                "adjcustomdim1",
                "adjcustomdim2",
                "adjcustomdim3",
                "adjcustomdim4",
                "adjcustomdim5",
                "adjcustomdim6",
                "adjcustomdim7",
                "adjcustomdim8",
                "adjcustomdim9",
                "adjcustomdim10",
                "adjcustomdim11",
                "adjcustomdim12",
                "adjcustomdim13",
                "adjcustomdim14",
                "adjcustomdim15",
                "adjcustomdim16",
                "adjcustomdim17",
                "adjcustomdim18",
                "adjcustomdim19",
                "adjcustomdim20",
                "adjcustomdim21",
                "adjcustomdim22",
                "adjcustomdim23",
                "adjcustomdim24",
                "adjcustomdim25",
                "adjcustomdim26",
                "adjcustomdim27",
                "adjcustomdim28",
                "adjcustomdim29",
                "adjcustomdim30",
                "adjcustomdim31",
                "adjcustomdim32",
                "adjcustomdim33",
                "adjcustomdim34",
                "adjcustomdim35",
                "adjcustomdim36",
                "adjcustomdim37",
                "adjcustomdim38",
                "adjcustomdim39",
                "adjcustomdim40",
                "adjcustomdim41",
                "adjcustomdim42",
                "adjcustomdim43",
                "adjcustomdim44",
                "adjcustomdim45",
                "adjcustomdim46",
                "adjcustomdim47",
                "adjcustomdim48",
                "adjcustomdim49",
                "adjcustomdim50");
        // 业务模型下自定义维度信息
        DynamicInfoCollection customDimInfo = this.getCustomDimsInfoCache();
        // The custom dimension info is stored under customDimsInfoCache even when it is empty.
        getPageCache().put("customDimsInfoCache",SerializationUtils.serializeToBase64(customDimInfo));
        if (!customDimInfo.isEmpty()) {
            IDataModel dataModel = getModel();
            int rowCounts = getModel().getEntryRowCount("entryentity");
            EntryGrid grid = (EntryGrid) getControl("entryentity");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            IModelCacheHelper modelCacheHelper  = getModelCache(getModelId());
            for (InfoObject info : customDimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                String id = (String) info.getValueByPropName("id");
                String name = (String) info.getValueByPropName("name");
                grid.setColumnProperty(controlKey, "header", new LocaleString(name));
                formView.setVisible(true, controlKey);
                // index -1 means every row; any other value limits the work to that row. For each
                // row the account's dataset decides: when the dataset lacks this custom dimension
                // among its non-preset dimensions (compared by id text), the cell is disabled and
                // cleared, and otherwise it is enabled. Rows without an account, or with an
                // account unknown to the model cache, are left unchanged.
                if (index == -1) {
                    for (int i = 0; i < rowCounts; i++) {
                        // 按科目所在数据集的维度控制单元格是否可编辑
                        DynamicObject rowObj = entryEntity.get(i);
                        Long adjAccountId = rowObj.getLong("adjaccount.id");
                        if (IDUtils.isNull(adjAccountId)) {
                            continue;
                        }
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, adjAccountId);
                        if (accountMember == null) continue;
                        Long datasetId = accountMember.getDatasetId();
                        //获取当前数据集的自定义维度
                        List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                        List<String> ids = new ArrayList<>();
                        for (Dimension dimension : dimensions) {
                            if (!dimension.isPreset()){
                                ids.add(String.valueOf(dimension.getId()));
                            }
                        }
                        if (!ids.contains(id)) {
                            formView.setEnable(false, i, controlKey);
                            dataModel.setValue(controlKey, null, i);
                        } else {
                            formView.setEnable(true, i, controlKey);
                        }
                    }
                } else {
                    DynamicObject rowObj = entryEntity.get(index);
                    Long adjAccountId = rowObj.getLong("adjaccount.id");
                    // In the single-row case a missing account moves on to the next custom
                    // dimension, so that row keeps its current editability.
                    if (IDUtils.isNull(adjAccountId)) {
                        continue;
                    }
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, adjAccountId);
                    if (accountMember == null) continue;
                    Long datasetId = accountMember.getDatasetId();
                    //获取当前数据集的自定义维度
                    List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                    List<String> ids = new ArrayList<>();
                    for (Dimension dimension : dimensions) {
                        if (!dimension.isPreset()){
                            ids.add(String.valueOf(dimension.getId()));
                        }
                    }
                    if (!ids.contains(id)) {
                        formView.setEnable(false, index, controlKey);
                        dataModel.setValue(controlKey, null, index);
                    } else {
                        formView.setEnable(true, index, controlKey);
                    }
                }
            }
        }
        // Internal company visibility is refreshed last, for the same row scope.
        setICVisable(index);
    }

    @Override
    public void setICVisable(int index) {
        // Handles the internal company column. For approved, discarded or closed bills only a full
        // refresh (index below 0) does anything: the column is shown exactly when some row holds
        // an internal company number, and the method then returns.
        String billStatus = (String) getModel().getValue("billstatus");
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus) || AdjustBillStateEnum.CLOSE.getShortNumber().equals(billStatus)) {
            if (index < 0) {
                int max = getModel().getEntryRowCount("entryentity");
                boolean hasNoEmpty = false;
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                for (int i = 0; i < max; i++) {
                    DynamicObject rowObj = entryEntity.get(i);
                    String ic = rowObj.getString("adjinternalcompany.number");
                    if (StringUtils.isNotEmpty(ic)) {
                        AdjustHelper.getParamString(this);
                        hasNoEmpty = true;
                        break;
                    }
                }
                getView().setVisible(hasNoEmpty, "adjinternalcompany");
            }
            return;
        }
        // With IC in use, the column is shown and each row in scope is enabled only if its
        // account's dataset has the internal company dimension; rows in other datasets are
        // disabled and cleared. Rows without a known account are skipped.
        if (isShowIC()) {
            getView().setVisible(true, "adjinternalcompany");
            int min = 0;
            int max = getModel().getEntryRowCount("entryentity");
            if (index >= 0) {
                min = index;
                max = index + 1;
            }
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = min; i < max; i++) {
                // 按科目所在数据集是否含内部公司维度控制单元格是否可编辑
                DynamicObject rowObj = entryEntity.get(i);
                Long adjAccountId = rowObj.getLong("adjaccount.id");
                if (IDUtils.isNull(adjAccountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, adjAccountId);
                if (accountMember == null) continue;
                Long datasetId = accountMember.getDatasetId();
                if (!AdjustHelper.isHasInternalCompany(getModelId(), datasetId)) {
                    getView().setEnable(false, i, "adjinternalcompany");
                    getModel().setValue("adjinternalcompany", null, i);
                } else {
                    getView().setEnable(true, i, "adjinternalcompany");
                }
            }
        } else {
            // With IC not in use, a full refresh still checks existing data. If any row holds a
            // member other than ICNone, an error notification is shown and the column is made
            // visible; otherwise the column is hidden.
            if (index < 0) {
                int max = getModel().getEntryRowCount("entryentity");
                boolean hasIC = false;
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                for (int i = 0; i < max; i++) {
                    DynamicObject rowObj = entryEntity.get(i);
                    String ic = rowObj.getString("adjinternalcompany.number");
                    if (StringUtils.isNotEmpty(ic) && !"ICNone".equals(ic)) {
                        // 分录中已有内部公司数据时提示，并显示内部公司列
                        String paramString = AdjustHelper.getParamString(this);
                        getView().showErrorNotification(BusinessTipUtils.adjustICEntry(paramString));
                        hasIC = true;
                        break;
                    }
                }
                getView().setVisible(hasIC, "adjinternalcompany");
            }
        }
    }

    /**
     * 检查分录行维度是否录入完整，并更新完整行缓存
     * @param entryEntity
     */
    @Override
    public void checkRowsCompleted(String entryEntity) {
        // Recomputes which rows have every required dimension. For adjdetailentity the keys lose
        // their adj prefix and the account is read from account.id; for the grid it is read from
        // adjaccount.id. An empty entity returns at once and leaves both caches as they were.
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        boolean needReplace = StringUtils.equals("adjdetailentity",entryEntity);
        String accountIdKey = needReplace ? "account.id" : "adjaccount.id";
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryEntity);
        IModelCacheHelper modelCacheHelper =  getModelCache(this.getModelId());
        boolean isShowIC = isShowIC();
        // hasICDataIds is shared by every isHasInternalCompany call of this pass.
        Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
        if (rows.isEmpty()) {
            return;
        }
        Map<Integer, String> rowDimMap = new HashMap<>(16);
        Set<Integer> rowNums = new HashSet<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Long accountId = rows.get(i).getLong(accountIdKey);
            if (IDUtils.isNull(accountId)) {
                // A row without an account, or with an account unknown to the model cache, is
                // incomplete and is dropped from completedRowDimsCache.
                removeCompletedRow(i);
                continue;
            }
            Member accountMember =  modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),0L, accountId);
            if (accountMember == null) {
                removeCompletedRow(i);
                continue;
            }
            Long datasetId = accountMember.getDatasetId();
            boolean hasIC = isShowIC && AdjustHelper.isHasInternalCompany(this.getModelId(), datasetId,hasICDataIds);
            //获取当前数据集的自定义维度
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims,this.getModelId(),datasetId);
            List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
            boolean completed = true;
            // Each key is checked with the adj prefix. Custom dimensions missing from the
            // account's dataset are skipped, and internal company is skipped unless IC is shown
            // and the dataset has it. Any other key whose value is null marks the row incomplete.
            // Example: a dataset without customdim2 needs no value in adjcustomdim2.
            for (String key : entryEntityKeys) {
                key = "adj" + key;
                // 排除掉不可见的自定义维度
                if((key.contains("customdim") || "adjInternalCompany".equalsIgnoreCase(key))) {
                    if (hasIC && "adjInternalCompany".equalsIgnoreCase(key)) {// 内部公司可见时必须录入
                    }
                    else{
                        if (!customDimKeys.contains(key)) {
                            continue;
                        }
                    }
                }
                if(needReplace) {
                    key = key.replace("adj", "");
                }
                if (rows.get(i).get(key) == null) {
                    completed = false;
                    break;
                }
            }
            // Complete grid rows get their dimension string cached; complete detail rows only
            // count toward the row numbers.
            if (completed) {
                if(!needReplace) {
                    // 更新completedRowDimsCache缓存
                    String rowDims = getDimMemsForRow(rows.get(i));
                    if(StringUtils.isNotEmpty(rowDims)) {
                        rowDimMap.put(i, rowDims);
                    }
                }
                rowNums.add(i);
            } else {
                removeCompletedRow(i);
            }
        }
        // The cache is written only when some grid row produced a string. Complete row numbers go
        // to updateCompletedRowNum, and when there are none at all CompletedRowNum is cleared.
        if(!rowDimMap.isEmpty()) {
            getPageCache().put("completedRowDimsCache", SerializationUtils.serializeToBase64(rowDimMap));
        }
        if (!rowNums.isEmpty()) {
            this.updateCompletedRowNum(false, false, rowNums.toArray(new Integer[1]));
        } else {
            getPageCache().put("CompletedRowNum", null);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // After binding, a saved bill that has a rule is checked again. The rule is reloaded with
        // the assignment filter, so a rule not assigned to the current user comes back null, the
        // header is locked and a tip is shown. A disabled rule also locks the whole header,
        // bizmodel and adjustrule included. An enabled rule that fails the internal company check
        // locks the rest but leaves bizmodel and adjustrule editable.
        super.afterBindData(e);
        super.setEntryEntityNewAddUserDefinedDimNoneMember();
        String billStatus = (String) getModel().getValue("billstatus");
        if (AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            Long adjustRuleId = getAdjustRuleId();
            // A rule id of 0 means no rule, and nothing is locked.
            if (adjustRuleId == 0L) {
                return;
            }
            QFBuilder qb = new QFBuilder("id", "=", adjustRuleId);
            qb.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
            DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", "billno,rulestate",qb.toArray());
            if (adjustRule != null) {
                String ruleCode = adjustRule.getString("billno");
                boolean ruleState = adjustRule.getBoolean("rulestate");
                if(!ruleState) {
                    getView().setEnable(false, "bizmodel","adjustrule","budgetperiods", "version", "datatype" ,"changetype","currency","adjustinfoap");
                    getView().showTipNotification(ResManager.loadResFormat("调整规则%1已禁用，仅可查看当前表单。","OverallBudgetAdjustPlugin_new_03","epm-eb-formplugin",ruleCode));
                }
                else {
                    String msg = AdjustHelper.checkAdjustRuleIc(this);
                    if (msg != null) {
                        getView().setEnable(false, "budgetperiods", "version", "datatype" ,"changetype","currency","adjustinfoap");
                        getView().showTipNotification(msg);
                    }
                }
            } else {
                getView().setEnable(false, "bizmodel","adjustrule","budgetperiods", "version", "datatype" ,"changetype","currency","adjustinfoap");
                getView().showTipNotification(ResManager.loadKDString("当前用户与调整规则不匹配，仅可查看当前表单。","OverallBudgetAdjustPlugin_9","epm-eb-formplugin"));
            }
            // Import stays disabled on a saved bill whenever a rule is set, whatever the checks
            // above found.
            getView().setEnable(false, "projectimport");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        // Checks a new adjust rule before the parent handles the change. The id is taken from a
        // DynamicObject or from the raw value, and AdjustHelper.checkAdjustRuleIc runs against
        // that rule's entries. A non-null message shows a tip, puts the old value back and returns
        // without calling super. Clearing the rule (a null new value) goes straight to the parent.
        if ("adjustrule".equals(propKey)) {
            //检验
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newData = e.getChangeSet()[0].getNewValue();
            if (newData != null) {
                Long ruleId = 0L;
                if (newData instanceof DynamicObject) {
                    ruleId = ((DynamicObject) newData).getLong("id");
                } else {
                    ruleId = IDUtils.toLong(newData);
                }
                String checkMsg = AdjustHelper.checkAdjustRuleIc(this,getAdjustRuleInfo(ruleId));
                if (checkMsg != null) {
                    getView().showTipNotification(checkMsg);
                    getModel().setValue("adjustrule", oldValue);
                    return;
                }
            }
        }
        super.propertyChanged(e);
    }

    @Override
    public DynamicObjectCollection getAdjustRuleInfo() {
        // Returns the entries of the currently selected rule, or null when no rule is selected or
        // it cannot be loaded.
        Object adjustrule = getModel().getValue("adjustrule");
        if (adjustrule == null) {
            return null;
        }
        return getAdjustRuleInfo(((DynamicObject)adjustrule).getLong("id"));
    }

    public DynamicObjectCollection getAdjustRuleInfo(Long adjustruleid) {
        // Loads the rule by id and returns its entryentity rows. getRuleDimMembers reads these as
        // rule details with dataset, entity, account and per-dimension member columns.
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingle(adjustruleid, "bgm_adjustrule");
        if (adjustRule == null) {
            return null;
        }
        return adjustRule.getDynamicObjectCollection("entryentity");
    }

    @Override
    public boolean judgeNeedPresetDefined(String propName, int row, DynamicObjectCollection ruleDetailList) {
        // Answers true when there are no rule details or when the rule does not restrict the field
        // for this row. Otherwise it answers true only when the allowed numbers include
        // getCurrentDimNum(propName) followed by None, so an empty allowed set answers false.
        if (ruleDetailList == null || ruleDetailList.size() == 0) return true;
        // 按行获取维度成员集合
        Set<String> dimMemNums = getRuleDimMembers(ruleDetailList, propName, row);
        if (dimMemNums != null) {
            return dimMemNums.contains(this.getCurrentDimNum(propName)+"None");
        } else {
            return true;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the two confirmations raised by this form, after the parent has seen the event.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("adjustrule".equals(callBackId)) {
            // Yes on a rule change applies the new rule to the header first and then deletes the
            // 0-based rows that deleteEntryRowByAdjustRule stored in delRowsCache.
            if (MessageBoxResult.Yes == result) {
                Object adjustRuleObj = getModel().getValue("adjustrule");
                // A rule switched to nothing needs no row deletion; import is enabled again.
                if (adjustRuleObj == null) {
                    //说明调整规则切换为空了
                    getView().setEnable(true,"projectimport");
                    return;
                }
                //当前选中规则
                Long adjustRuleId = ((DynamicObject) adjustRuleObj).getLong("id");
                DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache(adjustRuleId,"bgm_adjustrule");
                resetBillHeadByAdjustRule(adjustRule);
                String delRowCache = this.getPageCache().get("delRowsCache");
                if (StringUtils.isNotEmpty(delRowCache)) {
                    // The cached indices are copied into an int array and deleted in one call.
                    List<Integer> delRows = (List<Integer>) SerializationUtils.deSerializeFromBase64(delRowCache);
                    int[] delRowArr = new int[delRows.size()];
                    for (int i = 0; i< delRows.size(); i++) {
                        delRowArr[i] = delRows.get(i);
                    }
                    getModel().deleteEntryRows("entryentity",delRowArr);
                }
            } else {
                // No restores the rule held in oldRuleId, or clears it when none was held. This
                // runs in init mode, and the field is then refreshed on screen.
                this.getModel().beginInit();
                // 恢复调整规则
                String oldRuleId = this.getPageCache().get("oldRuleId");
                if (StringUtils.isNotEmpty(oldRuleId)) {
                    this.getModel().setValue("adjustrule", IDUtils.toLong(oldRuleId));
                } else {
                    this.getModel().setValue("adjustrule", null);
                }
                this.getModel().endInit();
                this.getView().updateView("adjustrule");
            }
        } else if ("bizModelChange".equals(callBackId)) {
            // Yes on a business model change clears the grid and the completed-row cache and flags
            // rowNumChangedCache. It then rebuilds control dimension, period group and custom
            // column state for all rows and selects the default rule of the new business model.
            if (MessageBoxResult.Yes == result) {
                getModel().deleteEntryData("entryentity");
                this.getPageCache().remove("CompletedRowNum");
                this.getPageCache().put("rowNumChangedCache", "true");
                this.putControlDimCache();
                this.adjustPeriodGroup(false);
                this.buildCustomDimInfo(-1);
                setAdjustRuleMember(getModelId());
            } else {
                // No restores the business model held in oldBizModel in init mode and refreshes
                // the field on screen.
                this.getModel().beginInit();
                // 恢复业务模型
                Long oldBizModel = IDUtils.toLong(this.getPageCache().get("oldBizModel"));
                this.getModel().setValue("bizmodel", oldBizModel);
                this.getModel().endInit();
                this.getView().updateView("bizmodel");
            }
        }
    }

    /**
     * 业务模型切换时，设置默认调整规则（取该模型下最新修改的调整规则）
     * 设置完成后，调整期间、数据类型、变动类型、币种取默认调整规则中的值
     * @param modelId
     */
    @Override
    public void setAdjustRuleMember(Long modelId) {
        // Chooses the most recently modified rule among those the adjustrule picker would list,
        // using the same model, business model, enabled, bill type and assignment filters. Only
        // one row is loaded, ordered by modifydate descending.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add(new QFilter("bizmodel", "=", getBizModelId()));
        qb.add(new QFilter("rulestate", "=", "1"));//启用调整规则
        qb.add(new QFilter("billtype", "=", "0").or(new QFilter("billtype", "=", getFormType())));
        qb.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));

        DynamicObject[] adjustRuleList = BusinessDataServiceHelper.load("bgm_adjustrule",
                "id,datatype,changetype,currency,budgetperiods",qb.toArray(), "modifydate desc", 1);
        if (adjustRuleList != null && adjustRuleList.length > 0) {
            DynamicObject memberObj = adjustRuleList[0];
            // The rule id is set in init mode and import is disabled. Header fields then follow
            // the rule: change type only if it exists and is enabled in the business model's
            // change type view (cleared otherwise), data type and currency when present, and the
            // periods trimmed to the rule.
            getModel().beginInit();
            getModel().setValue("adjustrule", memberObj.get("id"));
            getModel().endInit();
            getView().setEnable(false, "projectimport");

            if (memberObj.get("changetype") != null) {
                IModelCacheHelper modelCache = getModelCache(getModelId());
                DynamicObject changeType = memberObj.getDynamicObject("changetype") ;
                Long viewId = modelCache.getViewByBusModelAndDimNumber(getBizModelId(), SysDimensionEnum.ChangeType.getNumber());
                Member member = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), viewId, changeType.getLong("id"));
                if(member == null || member.isDisable()) {
                    getModel().setValue("changetype", null);
                }
                else {
                    getModel().setValue("changetype", changeType);
                }
            }
            if (memberObj.get("datatype") != null) {
                getModel().setValue("datatype", memberObj.get("datatype"));
            }
            if (memberObj.get("currency") != null) {
                getModel().setValue("currency", memberObj.get("currency"));
            }
            resetBudgetPeriodsByAdjustRule(memberObj);
        } else {
            // With no matching rule, the rule field is cleared in init mode and import becomes
            // available again.
            getModel().beginInit();
            getModel().setValue("adjustrule", null);
            getModel().endInit();
            getView().setEnable(true, "projectimport");
        }

        // The rule field is refreshed on screen in both cases.
        getView().updateView("adjustrule");
    }

    @Override
    public void setBudgetPeriodsForCopy() {
        // Keeps only the selected periods that the rule also lists, in their selected order. When
        // the selection was non-empty it always reapplies them and calls budgetPeriodChange.
        // Example: selected P1, P2, P3 against rule periods P2, P3, P4 leaves P2, P3. No rule, or
        // a rule without periods, leaves the selection alone.
        Object adjustRuleObj = getModel().getValue("adjustrule");
        if (adjustRuleObj == null) return;
        DynamicObject adjustRule = (DynamicObject) adjustRuleObj;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adjustRule.getLong("id"), "bgm_adjustrule");
        DynamicObjectCollection budgetPeriods = dynamicObject.getDynamicObjectCollection("budgetperiods");
        if (budgetPeriods == null || budgetPeriods.size() <= 0) return;
        Set<Long> selectedPeriodIds = new LinkedHashSet<>(16);
        DynamicObjectCollection selectedPeriods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        for (DynamicObject period : selectedPeriods) {
            Long periodId = period.getLong("fbasedataid.id");
            selectedPeriodIds.add(periodId);
        }
        if (!selectedPeriodIds.isEmpty()) {
            Set<Long> rulePeriodIds = budgetPeriods.stream().map(period -> period.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Iterator<Long> iterator = selectedPeriodIds.iterator();
            while (iterator.hasNext()) {
                Long selectedPeriodId = iterator.next();
                if (!rulePeriodIds.contains(selectedPeriodId)) {
                    iterator.remove();
                }
            }
            getModel().setValue("budgetperiods", selectedPeriodIds.toArray());
            budgetPeriodChange();
        }
    }

    //设置过滤条件
    private void setAdjustRuleFilter(List<QFilter> qFilters, String propName, Long ruleId, int row, List<Long> datasetList) {
        // Adds rule-driven filters to qFilters for the field being picked. For adj fields it also
        // fills datasetList with the rule's distinct dataset ids. A rule that cannot be loaded
        // adds nothing.
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingle(ruleId, "bgm_adjustrule");
        if (adjustRule == null) return;
        // 数据类型/变动类型/币种
        if ("datatype".equals(propName) || "changetype".equals(propName) || "currency".equals(propName)) {
            // Data type, change type and currency are pinned to the rule's member number when the
            // rule sets one, and budgetperiods is limited to the rule's period ids.
            String number = adjustRule.getString(propName + ".number");
            if (StringUtils.isNotEmpty(number)) {
                qFilters.add(new QFilter("number", "=", number));
            }
        }
        // 调整期间
        else if ("budgetperiods".equals(propName)) {
            DynamicObjectCollection budgetperiod = adjustRule.getDynamicObjectCollection("budgetperiods");
            if (budgetperiod != null && budgetperiod.size() > 0) {
                Set<Long> ids = budgetperiod.stream().map(
                        dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", "in", ids));
            }
        }
        // 按调整规则限制用户可选值
        else if (propName.startsWith("adj")) {
            DynamicObjectCollection ruleDetailList = adjustRule.getDynamicObjectCollection("entryentity");
            // A rule without detail rows adds no member or dataset limit to adj fields.
            if (ruleDetailList == null || ruleDetailList.size() == 0) return;
            //获取调整规则中配置的数据集
            for (DynamicObject ruleDetail : ruleDetailList) {
                // A rule row without a dataset empties the list, and for every field except the
                // entity field it also ends filtering. Example: rows with datasets D1 and D2 give
                // [D1, D2]. Adding a row without a dataset gives an empty list and no account
                // member filter, so every dataset of the business model is offered.
                Long datasetId = ruleDetail.getLong("dataset.id");
                if (IDUtils.isNull(datasetId)) {
                    // 存在未指定数据集的规则分录时不限制数据集
                    datasetList.clear();
                    if (!SysDimensionEnum.Entity.getNumber().equals(getCurrentDimNumber(propName))) {
                        return;
                    }
                } else if (!datasetList.contains(datasetId)){
                    datasetList.add(datasetId);
                }
            }

            // 按行获取维度成员集合
            Set<String> dimMemNums = getRuleDimMembers(ruleDetailList, propName, row);
            // A null set means no restriction. A non-null set, even an empty one, becomes a
            // number-in filter.
            if (dimMemNums != null) {
                qFilters.add(new QFilter("number", "in", dimMemNums));
            }
        }
    }

    // 按行获取维度成员集合，返回null表示不限制
    private Set<String> getRuleDimMembers(DynamicObjectCollection ruleDetailList, String propName, int row) {
        // Works out the member numbers allowed for propName on a row, or null for no restriction.
        // dimMemSet gathers the configured member strings of the rule rows that apply, and
        // dimMemNums holds the expanded numbers actually offered. Field names map to rule columns
        // by dropping the adj prefix, so adjmetric reads the rule's metric column.
        Set<String> dimMemSet = new HashSet<>(16);		// 调整规则分录中配置的维度成员集合
        Set<String> dimMemNums = new HashSet<>(16); // 实际单元格内可选值
        IModelCacheHelper modelCacheHelper = this.getModelCache(this.getModelId());
        Dimension dimension = modelCacheHelper.getDimension(this.getCurrentDimNumber(propName));
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId()); // 业务模型下各维度的默认视图
        // 按调整规则 获得 实体维度成员集合
        if ("adjentity".equals(propName)) {
            // Entity: the union of every rule row's ';'-separated entity list. i counts rule rows
            // without entities, and any such row removes the restriction.
            int i = 0;
            Set<String> entityMemSet = new HashSet<>(16);
            for (DynamicObject ruleDetail : ruleDetailList) {
                String dimMemberStr = ruleDetail.getString(propName.substring(3));
                if (StringUtils.isEmpty(dimMemberStr)) {
                    i++;
                    continue;
                }
                String[] dimMemberArr = dimMemberStr.split(";");
                entityMemSet.addAll(Arrays.asList(dimMemberArr));
            }

            if (i > 0) {
                // 存在未配置实体的规则分录时，不限制实体
                return null;
            } else {
                dimMemSet.addAll(entityMemSet);
            }
        }
        // 按调整规则 根据所选实体获得 科目维度成员集合
        else if ("adjaccount".equals(propName)) {
            // Account: the range depends on the entity already chosen on this row and is computed
            // wholly by AdjustHelper in the entity dimension's default view. Its result, null
            // included, is returned as it is.
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", row);
            String rowEntityMemNum = rowObj.getString("adjentity.number"); // 实际所选的那行实体维度成员编号
            Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            return AdjustHelper.getAccountMembersByAdjustRule(modelCacheHelper, memberPropCache, ruleDetailList,
                    rowEntityMemNum, entityViewId);
        }
        // 按调整规则 根据分录行科目维度成员，获得其他维度成员取值范围
        else {
            // Other dimensions: a rule row applies when its account list, expanded member by
            // member, contains the row's account, or when the row has no account yet. A rule row
            // without accounts applies when the row has no account or when the account's dataset
            // equals the rule row's dataset. Any applying rule row with an empty column for this
            // dimension removes the restriction at once.
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", row);
            String rowAccountMemNum = rowObj.getString("adjaccount.number"); // 实际所选的那行科目维度成员编号
            for (DynamicObject ruleDetail : ruleDetailList) {
                Set<String> accountMemSet = new HashSet<>(16);
                String accountMemberStr = ruleDetail.getString("account");
                if (StringUtils.isNotEmpty(accountMemberStr)) {
                    String[] dimMemberArr = accountMemberStr.split(";");
                    for (String perDimMem : dimMemberArr) {
                        // Each account entry is a member number and a range code joined by '!!'.
                        // getMember expands it into every member the code covers, and their
                        // numbers go into accountMemSet.
                        String[] dimMemArr = perDimMem.split("!!");
                        String memNum = dimMemArr[0];
                        int memScope = Integer.parseInt(dimMemArr[1]);
                        List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, memNum, memScope);
                        if (memberList != null) {
                            List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                            accountMemSet.addAll(memberNumbers);
                        }
                    }
                    // 判断分录中指定的科目中，是否包含选择的科目
                    if (StringUtils.isNotEmpty(rowAccountMemNum)) {
                        if (accountMemSet.contains(rowAccountMemNum)) {
                            String dimMemberStr = ruleDetail.getString(propName.substring(3));
                            if (StringUtils.isEmpty(dimMemberStr)) return null;
                            String[] accMemberArr = dimMemberStr.split(";");
                            dimMemSet.addAll(Arrays.asList(accMemberArr));
                        }
                    } else {
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) return null;
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    }
                } else {
                    if (StringUtils.isEmpty(rowAccountMemNum)) {
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) return null;
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    } else {
                        // 规则分录未配置科目时，按数据集匹配所选科目
                        long ruleDatasetId = ruleDetail.getLong("dataset.id");
                        // The account is looked up by number with a null view. An account unknown
                        // to the model cache skips this rule row, and dataset ids are compared as
                        // numbers.
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, rowAccountMemNum);
                        if (member == null) continue;
                        Long billDatasetId = member.getDatasetId();
                        if (ruleDatasetId == billDatasetId) {
                            String dimMemberStr = ruleDetail.getString(propName.substring(3));
                            if (StringUtils.isEmpty(dimMemberStr)) return null;
                            String[] accMemberArr = dimMemberStr.split(";");
                            dimMemSet.addAll(Arrays.asList(accMemberArr));
                        }
                    }
                }
            }
        }

        //获取值可选范围
        if (CollectionUtils.isNotEmpty(dimMemSet)) {
            // 实体维度成员
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                // Entity members configured in the rule are expanded one by one in the business
                // model's entity view.
                Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), SysDimensionEnum.Entity.getNumber());
                for (String dimMem : dimMemSet) {
                    dimMemNums.addAll(AdjustHelper.getEntityMembersByAdjustRule(modelCacheHelper, memberPropCache, dimMem, viewId));
                }
            }
            // 其他维度成员：按调整规则及分录行科目获得取值范围
            else {
                // For other dimensions dimMemSet only decides whether any rule row applied. The
                // offered numbers come from AdjustHelper.getDimMembersByAdjustRule over all rule
                // rows, using the row's account, the rule column name and the dimension's business
                // model view. When no rule row applied, the result is an empty set rather than
                // null.
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", row);
                String rowAccountMemNum = rowObj.getString("adjaccount.number"); // 实际所选的那行科目维度成员编号
                String dimKey = propName.substring(3);
                String dimNumber = dimension.getNumber();
                Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimNumber);
                dimMemNums.addAll(AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList,
                        rowAccountMemNum, dimKey, dimNumber, viewId));
            }
        }

        return dimMemNums;
    }

    /**
     * 设置科目后按调整规则检查度量、内部公司与自定义维度：规则限定为唯一可用成员时自动带出（需有权限），已选成员不在规则范围内时清空
     *
     * @param e
     * @param rowNum
     */
    @Override
    public void checkMetricAndCustomDimAfterSetAccount(PropertyChangedArgs e, int rowNum) {
        super.checkMetricAndCustomDimAfterSetAccount(e, rowNum);
        DynamicObjectCollection adjustRuleInfo = this.getAdjustRuleInfo();
        // Does nothing without rule details or without a new account; an account that is empty by
        // id or unknown to the model cache also stops here.
        if (adjustRuleInfo == null || adjustRuleInfo.size() == 0) return;
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) return;
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        long accountId = ((DynamicObject) newValue).getLong("id");
        if (IDUtils.isNull(accountId)) return;

        IModelCacheHelper modelCacheHelper = getModelCache(this.getModelId());

        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        if (accountMember == null) {
            return;
        }
        Long datasetId = accountMember.getDatasetId();
        // Member lookups below use the views of the account's dataset, not the business model's
        // views.
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(datasetId);

        //获取当前数据集的自定义维度
        DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, this.getModelId(), datasetId);
        List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");

        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity",rowNum);
        // The fields checked are adjmetric, then adjinternalcompany, then the dataset's custom
        // dimension columns. Each fixed field is inserted at the front of the list.
        customDimKeys.add(0,"adjinternalcompany");
        customDimKeys.add(0,"adjmetric");

        //修改度量与控制维度
        Map<String,Long> dimMemMap = new HashMap<>(16);
        boolean needCheckPerm = false;//标识是否按维度成员检查维度权限
        for(Object dimKey : customDimKeys) {
            String propName = (String) dimKey;

            // 按调整规则获得值范围
            Set<String> dimMemNums = getRuleDimMembers(adjustRuleInfo, propName, rowNum);
            // Only enabled leaf members in the rule's range count. Exactly one candidate becomes
            // the new value and turns on the permission check. Otherwise the current value is kept
            // if its number is in the range and cleared if not. Example: a range {M1, M2} with M2
            // disabled leaves the single candidate M1. A null or empty range changes nothing.
            if (CollectionUtils.isNotEmpty(dimMemNums)) {
                List<Long> dimMemIds = new ArrayList<>(16);
                for (String dimNum : dimMemNums) {
                    String dimensionNumber = this.getCurrentDimNumber(propName);
                    Member member = modelCacheHelper.getMember(dimensionNumber, viewIds.get(dimensionNumber), dimNum);
                    // A member number that is missing from the dataset's view gives a null member,
                    // which is skipped.
                    if (member != null && member.isLeaf() && !member.isDisable()) {
                        dimMemIds.add(member.getId());
                    }
                }
                if (dimMemIds.size() == 1) {
                    dimMemMap.put(propName, dimMemIds.get(0));
                    needCheckPerm = true;
                } else {
                    Object dynamicObject = rowObj.get(propName);
                    if (dynamicObject != null) {
                        String number = ((DynamicObject)dynamicObject).getString("number");
                        if (!dimMemNums.contains(number)) dimMemMap.put(propName, null);
                    }
                }
            }
        }

        // Candidates are set only if the user may write them. The permission-controlled dimensions
        // are those of the model (for EB or BG models) or of the business model that appear in
        // DimMembPermUtil's list. A dimension with reference group dimensions is checked against
        // the group permission set for the current members, where null means allowed. Other
        // dimensions go through the checker with the single member, and clearing entries are
        // always applied.
        if (needCheckPerm) {
            Long modelId = getModelId();
            List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            Long userId = UserUtils.getUserId();
            List<String> permControlDim = new ArrayList<>(10);
            List<Dimension> dimensionList;
            if (ModelUtil.isEbOrBgModel(modelId)) {
                dimensionList = modelCacheHelper.getDimensionList();
            } else {
                dimensionList = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
            }
            for (Dimension dimension : dimensionList) {
                if (permControlDims.contains(dimension.getNumber())) {
                    permControlDim.add(dimension.getNumber());
                }
            }
            DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, this.getBizModelId(),
                    permControlDim, userId, DimMembPermType.WRITE);
            for (Map.Entry<String,Long> dimMem : dimMemMap.entrySet()) {
                if (dimMem.getValue() != null) {
                    Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
                    String currentDimNumber = this.getCurrentDimNumber(dimMem.getKey());
                    Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(this.getModelId(), currentDimNumber);
                    if (!CollectionUtils.isEmpty(refDimGroupNums)) {
                        Map<String, Set<Long>> currMembers = this.getCurrMembers(currentDimNumber);
                        Long dimViewId = AdjustHelper.getDimDefaultViewId(modelId, this.getBizModelId(), currentDimNumber);
                        Set<Long> permMembIdsByGroup = DimMembPermHelper.getPermMembIdsByGroup(currentDimNumber, modelId, this.getBizModelId(),
                                dimViewId, currMembers, DimMembPermType.WRITE);
                        if(permMembIdsByGroup!=null && !permMembIdsByGroup.contains(dimMem.getValue())) {
                            continue;
                        }
                        else{
                            this.getModel().setValue(dimMem.getKey(),dimMem.getValue(),rowNum);
                        }
                    }
                    else {
                        MemberItem memberItem = new MemberItem(true, dimMem.getValue());
                        memberGroup.put(currentDimNumber, memberItem);
                        if (permChecker.check(memberGroup)) {
                            this.getModel().setValue(dimMem.getKey(),dimMem.getValue(),rowNum);
                        }
                    }
                }
                else {
                    this.getModel().setValue(dimMem.getKey(),dimMem.getValue(),rowNum);
                }
            }
        }
        else {
            // Without a candidate only clearing entries exist, and they are applied directly.
            for (Map.Entry<String,Long> dimMem : dimMemMap.entrySet()) {
                this.getModel().setValue(dimMem.getKey(),dimMem.getValue(),rowNum);
            }
        }
    }

    /**
     * 设置实体后按调整规则检查科目，科目不在该实体对应的规则范围内时清空科目
     *
     * @param e
     * @param propKey
     * @param rowNum
     */
    @Override
    public void checkAccountAfterSetEntity(PropertyChangedArgs e, String propKey, int rowNum) {
        // After the entity changes, the account is kept when the rule sets no account limit for
        // the new entity (null) or the limit contains it; otherwise it is cleared. Rows without an
        // account, a null new entity or a rule without details are left alone.
        super.checkAccountAfterSetEntity(e, propKey, rowNum);
        DynamicObjectCollection adjustRuleInfo = this.getAdjustRuleInfo();
        if (adjustRuleInfo == null || adjustRuleInfo.size() == 0) return;
        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowNum);
        // 科目
        String rowAccountMemNum = rowObj.getString("adjaccount.number");
        if (StringUtils.isEmpty(rowAccountMemNum)) return;

        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) return;
        String entityNumber = ((DynamicObject) newValue).getString("number");
        IModelCacheHelper modelCacheHelper = getModelCache(this.getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        // The account range is computed in the business model's entity view, with the entity given
        // by number.
        Long entityViewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), SysDimensionEnum.Entity.getNumber());

        // 按调整规则获得值范围
        Set<String> accountNumberSet = AdjustHelper.getAccountMembersByAdjustRule(modelCacheHelper, memberPropCache,
                adjustRuleInfo, entityNumber, entityViewId);
        if (accountNumberSet == null || accountNumberSet.contains(rowAccountMemNum)) {
            return;
        } else {
            this.getModel().setValue("adjaccount", null, rowNum);
        }
    }

    /**
     * 缓存自定义维度
     */
    @Override
    public void cacheCustomDimJson() {
        // Builds, once per page, the map from each custom adj field to its dimension number in
        // entryEntityKeys order. Entity, account, metric and internal company are left out, and an
        // already cached JSON returns at once. When no such key exists nothing is cached, so the
        // next call tries again.
        String customdimjson = getPageCache().get("customdimjson");
        if (StringUtils.isNotEmpty(customdimjson)) {
            return;
        }
        Map<String, String> customDimJsonMap = new LinkedHashMap<>(16);

        for (String key : entryEntityKeys) {
            //排除实体、科目、度量、内部公司
            if (!"Entity".equals(key) && !"Account".equals(key) && !"Metric".equals(key) && !SysDimensionEnum.InternalCompany.getNumber().equals(key)) {
                customDimJsonMap.put("adj" + key, getCurrentDimNum("adj" + key));
            }
        }
        if (customDimJsonMap.size() > 0) {
            String string = SerializationUtils.toJsonString(customDimJsonMap);
            getPageCache().put("customdimjson", string);
        }
    }

    /**
     * 获取自定义维度JSON集合
     *
     * @return
     */
    @Override
    public Map<String, String> getCustomDimMap() {
        // Returns the cached map read back as a LinkedHashMap, which keeps the field order, or
        // null when there are no custom fields.
        cacheCustomDimJson();
        String customdimjson = getPageCache().get("customdimjson");
        if (StringUtils.isNotEmpty(customdimjson)) {
            Map<String, String> customDimMap = (Map<String, String>) SerializationUtils.fromJsonString(customdimjson, LinkedHashMap.class);
            return customDimMap;
        }
        return null;
    }

    public String getModelFieldKey() {
        return "model";
    }

    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    /**
     * 复制了新单据
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // Marks the page with isCopyNew set to 1 after the parent has copied the data.
        super.afterCopyData(e);
        this.getPageCache().put("isCopyNew","1");
    }

    @Override
    protected void openBudgetForm() {
        // Opens the add-rows dialog bgm_adjust_addrow as a modal window. A business model and at
        // least one period are both required; each one missing stops with a tip. The dialog
        // receives the model and business model ids, every period id in the years of the selected
        // periods as JSON, and the entity of the first selected grid row (0 when none). Its close
        // comes back through callback_add_row.
        Long bizModelId = getBizModelId();
        if (IDUtils.isNull(bizModelId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "RpaSchemeEditPlugin_3", "epm-eb-formplugin"));
            return;
        }
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        if (CollectionUtils.isEmpty(periods)) {
            getView().showTipNotification(ResManager.loadKDString("请维护基本信息的预算期间后按表增行。", "AdjustBudgetForm_3", "epm-eb-formplugin"));
            return;
        }
        // 获取当前选中行的组织
        Long selectOrgId = getSelectOrgId();
        Set<Long> periodIds = getAllPeriodIds(periods);
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("modelId",getModelId());//模型id
        paramMap.put("bizModelId",bizModelId);//业务模型id
        paramMap.put("periodIds", SerializationUtils.toJsonString(periodIds));//预算期间
        paramMap.put("selectOrgId", selectOrgId);//调整项组织
        paramMap.put("isBudgetForm", "true");//是否从表单打开
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(paramMap);
        showParameter.setFormId("bgm_adjust_addrow");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_add_row"));
        getView().showForm(showParameter);
        // The flex_budget_form panel is made visible once the dialog has been requested.
        this.getView().setVisible(true, new String[]{"flex_budget_form"});
    }

    @Override
    protected Set<Integer> getSameDimRowNums(int rowNum) {
        // Returns the completed rows whose dimension string equals this row's current one,
        // including this row when its cached string still matches. It returns null when the cache
        // is missing, when the row is not in it, or when entity, account or metric is empty.
        String completedDimRowCache = getPageCache().get("completedRowDimsCache");
        if(StringUtils.isEmpty(completedDimRowCache)) {
            return null;
        }
        Map<Integer, String> completedRowDimMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(completedDimRowCache);
        if(!completedRowDimMap.containsKey(rowNum)) {
            return null;
        }
        Map<String, Set<Integer>> sameDimRowMap = new HashMap<>(16);

        // Turns the cache around into string -> row set. Example: {0: S, 2: S, 3: T} becomes {S:
        // {0, 2}, T: {3}}.
        for (Entry<Integer, String> entry : completedRowDimMap.entrySet()) {
            int row = entry.getKey();
            String rowDimMembers = entry.getValue();
            Set<Integer> rows = sameDimRowMap.computeIfAbsent(rowDimMembers, v -> new HashSet<>(16));
            rows.add(row);
        }

        StringBuilder rowDimMembers = new StringBuilder();
        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowNum);
        DynamicObject entityObj = rowObj.getDynamicObject("adjentity");
        DynamicObject accountObj = rowObj.getDynamicObject("adjaccount");
        DynamicObject metricObj = rowObj.getDynamicObject("adjmetric");
        if(entityObj == null || accountObj == null || metricObj == null) {
            return null;
        }
        DynamicObject icObj = rowObj.getDynamicObject("adjinternalcompany");
        String entityNumber = entityObj.getString("number");
        String accountNumber = accountObj.getString("number");
        String metricNumber = metricObj.getString("number");
        String icNumber = icObj == null ? "ICNone" : icObj.getString("number");
        // The string is built as in getDimMemsForRow: entity, account, metric and internal company
        // (ICNone when empty) as dimension@member joined by '!!'. Then come the custom dimensions
        // of the account's dataset, using a dimension's none member when its cell is empty.
        rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
                .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
                .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber).append("!!")
                .append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);
        Long accountId = rowObj.getLong("adjaccount.id");
        IModelCacheHelper modelCacheHelper  = getModelCache(this.getModelId());
        Member accountMember =  modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        Long datasetId = accountMember.getDatasetId();

        // 获取自定义维度
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(this.getModelId(), this.getBizModelId());
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(this.getModelId(), datasetId, customDimMap);
        for (Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
            String dimKey = entry.getKey();
            Dimension dimension = entry.getValue();
            String customDimMem;
            DynamicObject customDimObj = rowObj.getDynamicObject("adj" + dimKey);
            if (customDimObj != null) {
                customDimMem = customDimObj.getString("number");
            }
            else {
                customDimMem = dimension.getNoneNumber();
            }
            rowDimMembers.append("!!").append(dimension.getNumber()).append("@").append(customDimMem);
        }
        return sameDimRowMap.get(rowDimMembers.toString());
    }

    /**
     * Collects every budget period member id under the roots of the selected periods. The first
     * six characters of a period number are taken as its root, and each distinct root is expanded
     * once with RangeEnum.ALL, so two periods sharing a root need one lookup.
     */
    private Set<Long> getAllPeriodIds(DynamicObjectCollection periods) {
        Set<String> periodNumbers = new HashSet<>(16);
        for (DynamicObject period : periods) {
            String periodNumber = period.getString("fbasedataid.number");
            // 年
            String rootNumber = periodNumber.substring(0, 6);
            periodNumbers.add(rootNumber);
        }
        Set<Long> allPeriodIds = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper  = getModelCache(this.getModelId());
        for (String periodNumber : periodNumbers) {
            List<Member> memberList =  modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                    0L, periodNumber,RangeEnum.ALL.getIndex());
            Set<Long> memberIds = memberList.stream().map(Member::getId).collect(Collectors.toSet());
            allPeriodIds.addAll(memberIds);
        }
        return allPeriodIds;
    }

    private Long getSelectOrgId() {
        // Only the first selected row counts. No selection, or an empty entity on that row, gives
        // 0.
        Long selectOrgId = 0L;
        EntryGrid control = (EntryGrid) getView().getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows.length > 0) {
            int selectRow = selectRows[0];
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", selectRow);
            DynamicObject entityObj = rowObj.getDynamicObject("adjentity");
            if (entityObj != null) {
                selectOrgId = entityObj.getLong("id");
            }
        }
        return selectOrgId;
    }

    /**
     * Drops one row from completedRowDimsCache and writes the map back. Other rows keep their
     * keys, so indices are not shifted, and a missing cache stays missing.
     */
    private void removeCompletedRow(int row) {
        String sameDimRowCache = getPageCache().get("completedRowDimsCache");
        if (StringUtils.isNotEmpty(sameDimRowCache)) {
            Map<Integer, String> rowDimMap = (Map<Integer, String>) SerializationUtils
                    .deSerializeFromBase64(sameDimRowCache);
            if(rowDimMap.containsKey(row)) {
                rowDimMap.remove(row);
            }
            getPageCache().put("completedRowDimsCache", SerializationUtils.serializeToBase64(rowDimMap));
        }
    }

    @Override
    protected void updateEntryShowAfterImport(Object returnDataObj) {
        // Applies imported rows. returnData carries hasError, data (import row key -> one detail
        // object per period value) and importType. A row fails if its period is not selected on
        // the bill, if the file repeats a dimension combination the model forbids, or if a member
        // permission check fails. Survivors are grouped and numbered, merged into existing rows
        // for add-and-update or replacing all rows for cover, and then written by batchFillEntry.
        if (Objects.isNull(returnDataObj)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        Object hasErrorStr = returnData.get("hasError");
        // hasError must be present in returnData, because its text is parsed here.
        boolean hasError = Boolean.parseBoolean(hasErrorStr.toString());
        // 处理导入的数据，获得键值为行号，值为实体对象的map集合
        Object data = returnData.get("data");

        // Without data nothing on the form changes and no notification is shown.
        if (data == null) {
            return;
        }

        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(this.getModelId(), this.getBizModelId());
        Map<Integer, DynamicObject> billDetailMap = (Map<Integer, DynamicObject>) data;
        int count = billDetailMap.size();
        Map<String, List<Integer>> sameDimMemberMap = AdjustImpExpUtil.getRowCustomDimMap(billDetailMap, this.getModelId(), customDimMap, isShowIC());
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection periods = dataEntity.getDynamicObjectCollection("budgetperiods");
        List<String> periodNumbers = new ArrayList<>(periods.size());
        for (DynamicObject period : periods) {
            periodNumbers.add(period.getString("fbasedataid.number"));
        }
        // isAllowSameDim comes from the model's setting for this form type and decides whether
        // repeated dimension combinations within one file are rejected.
        boolean isAllowSameDim = AdjustHelper.isAllowSameDim(this.getModelId(), this.getFormType());

        // 用于存放错误信息，键值对：行号、行错误信息set集合
        Map<Integer, Set<String>> errorRowMap = new HashMap<>(billDetailMap.size());

        StringBuilder rowDimMemberStr = new StringBuilder();
        Map<String, List<DynamicObject>> sameDimRowMap = new LinkedHashMap<>(billDetailMap.size());
        Iterator<Map.Entry<Integer, DynamicObject>> iterator = billDetailMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, DynamicObject> entry = iterator.next();
            DynamicObject row = entry.getValue();
            String periodNumber = row.getString("budgetperiod.number");
            if (!periodNumbers.contains(periodNumber)) {
                String errorMsg = ResManager.loadKDString("请选择单据体内所选期间。", "BaseEbAdjustBillEditPlugin_32", "epm-eb-formplugin");
                Set<String> errorMsgSet = new HashSet<>(1);
                errorMsgSet.add(errorMsg);
                // Row errors are keyed by the import row key plus three, and each failing row
                // leaves billDetailMap.
                errorRowMap.put(entry.getKey() + 3, errorMsgSet);
                iterator.remove();
                continue;
            }
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(row, this.getModelId(), customDimMap, isShowIC());
            List<Integer> rows = sameDimMemberMap.get(rowCustomDim);
            // sameDimMemberMap lists the file rows of each combination built by AdjustImpExpUtil.
            // When repeats are not allowed, every row of a repeated combination fails, not only
            // the later ones.
            if (!isAllowSameDim && CollectionUtils.isNotEmpty(rows) && rows.size() > 1) {
                String errorMsg = ResManager.loadKDString("文件中存在相同维度组合数据。", "BaseEbAdjustBillEditPlugin_33", "epm-eb-formplugin");
                Set<String> errorMsgSet = new HashSet<>(1);
                errorMsgSet.add(errorMsg);
                errorRowMap.put(entry.getKey() + 3, errorMsgSet);
                iterator.remove();
                continue;
            }
            // checkImportMemberPerm records its own message in errorRowMap, so a failing row only
            // needs to be removed here.
            boolean permCheckPass = checkImportMemberPerm(dataEntity, row, errorRowMap, Sets.newHashSet(), entry.getKey());
            if (!permCheckPass) {
                iterator.remove();
                continue;
            }
            Long entityId = row.getLong("entity.id");
            Long accountId = row.getLong("account.id");
            Long metricId = row.getLong("metric.id");
            // Rows are grouped by entity, account, metric and internal company ids, the custom
            // dimension ids that are present, and the group number when one is set. Each group
            // becomes one or more entry rows with one column per period.
            rowDimMemberStr.append(entityId).append("!!").append(accountId).append("!!").append(metricId)
                    .append("!!").append(row.getLong("internalcompany.id"));
            for (Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String key = customDimEntry.getKey();
                DynamicObject customDimObj = row.getDynamicObject(key);
                if (customDimObj != null) {
                    Long customDimId = customDimObj.getLong("id");
                    rowDimMemberStr.append("!!").append(customDimId);
                }
            }

            // A group number, when present, splits otherwise identical combinations into separate
            // groups.
            String groupNum = row.getString("groupnum");
            if(StringUtils.isNotEmpty(groupNum)) {
                rowDimMemberStr.append("!!").append(groupNum);
            }
            List<DynamicObject> rowList = sameDimRowMap.computeIfAbsent(rowDimMemberStr.toString(), v -> new ArrayList<>(16));
            rowList.add(row);
            rowDimMemberStr.setLength(0);
        }

        // Numbers each group's rows as 'entry row index:period column'. A new entry row index
        // starts every periodNumbers.size() rows, so rows beyond one full set of periods move to
        // another grid row. Example: with three periods, a group of five rows gives index 0 to the
        // first three and 1 to the last two, and the next group starts at 2. The period column
        // counts from 1, so the second selected period gives ':2'.
        int i = 0;
        for (Entry<String, List<DynamicObject>> entry : sameDimRowMap.entrySet()) {
            List<DynamicObject> rowList =  entry.getValue();
            for (int j = 0; j < rowList.size(); j++) {
                if (j != 0 && j % periodNumbers.size() == 0) {
                    i++;
                }
                DynamicObject billDetail = rowList.get(j);
                String periodNumber = billDetail.getString("budgetperiod.number");
                int index = periodNumbers.indexOf(periodNumber);
                billDetail.set("ordersign", i + ":" + (index + 1));
            }
            i++;
        }

        String importType = (String) returnData.get("importType");
        // Add-and-update merges into existing rows with the same entity, account, metric, internal
        // company (only when shown) and custom members. Group numbers are not part of this key.
        if (ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(importType)) {
            DynamicObjectCollection oldRows = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isNotEmpty(oldRows)) {
                Map<String, List<Integer>> oldDimRowMap = getOldDimRowMap(oldRows, customDimMap);

                Iterator<Map.Entry<Integer, DynamicObject>> iteratorV = billDetailMap.entrySet().iterator();
                while (iteratorV.hasNext()) {
                    Map.Entry<Integer, DynamicObject> entry = iteratorV.next();
                    DynamicObject row = entry.getValue();
                    Long entityId = row.getLong("entity.id");
                    Long accountId = row.getLong("account.id");
                    Long metricId = row.getLong("metric.id");
                    StringBuilder dimKeys = new StringBuilder();
                    dimKeys.append(entityId).append("!!").append(accountId).append("!!").append(metricId);
                    if (isShowIC()) {
                        dimKeys.append("!!").append(row.getLong("internalcompany.id"));
                    }
                    for (Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                        String key = customDimEntry.getKey();
                        DynamicObject customDimObj = row.getDynamicObject(key);
                        if (customDimObj != null) {
                            Long customDimId = customDimObj.getLong("id");
                            dimKeys.append("!!").append(customDimId);
                        }
                    }
                    List<Integer> oldRowNums = oldDimRowMap.get(dimKeys.toString());
                    if (CollectionUtils.isNotEmpty(oldRowNums)) {
                        // Several existing rows with the key make the import row fail, listing
                        // their 1-based row numbers joined by '、'. Exactly one matching row is
                        // updated in place for the import row's period.
                        if (oldRowNums.size() > 1) {
                            StringBuilder errorRows = new StringBuilder();
                            for (int oldRowNum : oldRowNums) {
                                errorRows.append(oldRowNum + 1).append("、");
                            }
                            errorRows.deleteCharAt(errorRows.lastIndexOf("、"));
                            String billNo = dataEntity.getString("billno");
                            String errorMsg = ResManager.loadResFormat("单据（%1）第%2行分录，存在相同的维度组合，无法更新导入。", "OverallBudgetAdjustPlugin_10", "epm-eb-formplugin", billNo, errorRows.toString());
                            Set<String> errorMsgSet = new HashSet<>(1);
                            errorMsgSet.add(errorMsg);
                            errorRowMap.put(entry.getKey() + 3, errorMsgSet);
                        } else {
                            int oldRow = oldRowNums.get(0);
                            // Example: old adjustment 10 and row sum 50 with an imported 25 give a
                            // sum of 50 + (25 - 10) = 65. The period's final data is set to the
                            // imported adjustment.
                            String periodIndex = row.getString("ordersign").split(":")[1];
                            BigDecimal oldAdjustData = (BigDecimal) getModel().getValue("adjadjustdata" + periodIndex, oldRow);
                            BigDecimal adjustDataSum = (BigDecimal) getModel().getValue("adjadjustdatasum", oldRow);
                            getModel().beginInit();
                            BigDecimal newAdjustData = row.getBigDecimal("adjustdata");
                            getModel().setValue("adjadjustdata" + periodIndex, newAdjustData, oldRow);
                            getModel().setValue("adjfinaldata" + periodIndex, newAdjustData, oldRow);
                            getModel().setValue("adjadjexplain" + periodIndex, row.getString("adjexplain"), oldRow);
                            // 累计调整数 - 原调整数 + 导入新的调整数之差
                            BigDecimal diffData = newAdjustData.subtract(oldAdjustData);
                            adjustDataSum = adjustDataSum.add(diffData);
                            getModel().setValue("adjadjustdatasum", adjustDataSum, oldRow);
                            getModel().endInit();
                        }
                        // Matched rows, whether updated or failed, leave billDetailMap so
                        // batchFillEntry does not add them again.
                        iteratorV.remove();
                    }
                }
            }
        } else if (ImportEnum.IMPORTTYPE_COVER.getIndex().equals(importType)) {
            // Cover clears both the grid and the detail entity, but only when at least one row
            // passed validation.
            if (!billDetailMap.isEmpty()) {
                getModel().deleteEntryData("entryentity");
                // 删除分录明细的数据
                getModel().deleteEntryData("adjdetailentity");
            }
        }

        batchFillEntry(billDetailMap, customDimMap, sameDimRowMap);

        // When every row failed here, a single error is shown. Partial failure refreshes period
        // groups, budget data and custom columns and shows a tip. Both cases download the error
        // file.
        if (errorRowMap.size() > 0) {
            if (errorRowMap.size() == count) {
                getView().showErrorNotification(ResManager.loadKDString("导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_35", "epm-eb-formplugin"));
            } else {
                adjustPeriodGroup(true);
                changeBudgetData(-1);
                this.buildCustomDimInfo(-1);
                getView().showTipNotification(ResManager.loadKDString("部分导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_37", "epm-eb-formplugin"));
            }
            //下载错误文件
            AdjustImpExpUtil.downErrorFile(getView(), returnData, errorRowMap, hasError);
        } else {
            // With no failures here, a hasError flag from the import step still gives the
            // partial-failure tip and the error file.
            if (hasError) {
                getView().showTipNotification(ResManager.loadKDString("部分导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_37", "epm-eb-formplugin"));
                AdjustImpExpUtil.downErrorFile(getView(), returnData, errorRowMap, true);
                if (errorRowMap.size() != count) {
                    adjustPeriodGroup(true);
                    changeBudgetData(-1);
                    this.buildCustomDimInfo(-1);
                }
            } else {
                this.adjustPeriodGroup(true);
                changeBudgetData(-1);
                this.buildCustomDimInfo(-1);
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BaseEbAdjustBillEditPlugin_40", "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        // After the add-rows dialog closes, a period id set left in needFreshBudgetDataCache
        // becomes the header's period selection. The entry is then emptied so it is applied only
        // once.
        if ("callback_add_row".equals(actionKey)) {
            String needUpdateBudgetData = this.getPageCache().get("needFreshBudgetDataCache");
            if (StringUtils.isEmpty(needUpdateBudgetData)) return;
            Set<Long> periodIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(needUpdateBudgetData);
            getModel().setValue("budgetperiods", periodIds.toArray());
            getView().getPageCache().put("needFreshBudgetDataCache", "");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Opens the balance detail for one budget balance cell. The field suffix is the period
        // column: 'adjbudgetbalance' has 16 characters, so 'adjbudgetbalance3' reads
        // adjbudgetperiod3. The header needs data type, change type, version and currency, and the
        // row needs a period, a known account and a place among the completed rows; otherwise
        // nothing happens.
        if (StringUtils.isEmpty(fieldName) || !fieldName.startsWith("adjbudgetbalance")) {
            return;
        }
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");

        if (dataTypeObj == null || changeTypeObj == null || versionObj == null || currencyObj == null ) {
            return;
        }
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // 获取实际行数据
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowIndex);
        if (rowObj == null) {
            return;
        }

        String periodIndex = fieldName.substring(16);
        DynamicObject periodObj = (DynamicObject) rowObj.get("adjbudgetperiod" + periodIndex);
        if (periodObj == null) {
            return;
        }
        String periodNumber = periodObj.getString("number");
        Long accountId = rowObj.getLong("adjaccount.id");
        if (IDUtils.isNull(accountId)) {
            return;
        }
        // 获取科目成员.数据集
        IModelCacheHelper modelCacheHelper  = getModelCache(this.getModelId());
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        if (accountMember == null) {
            return;
        }
        Set<Integer> completedRowNums = getBgmCompletedRowNum();
        if (!completedRowNums.contains(rowIndex)) {
            return;
        }
        // 获取维度成员编号
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isBGModel(getModelId()));
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        String entryNumber = rowObj.getString("adjentity.number");
        String accountNumber = rowObj.getString("adjaccount.number");
        String metricNumber = rowObj.getString("adjmetric.number");
        String icNumber = rowObj.getString("adjinternalcompany.number");
        // 组合维度成员map
        Map<String, String> dimMemberMap = new HashMap<>(16);
        dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
        dimMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
        dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
        dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
        dimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
        dimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
        dimMemberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
        dimMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
        dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
        // Internal company and custom dimensions are added only when filled. Custom dimensions
        // come from the account's dataset and are keyed by dimension number.
        if (!StringUtils.isEmpty(icNumber)) {
            dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), icNumber);
        }
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        // 科目所在数据集的自定义维度
        DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims,this.getModelId(),accountMember.getDatasetId());
        for (InfoObject customDim : rowCustomDims.getValues()) {
            String controlKey = (String) customDim.getValueByPropName("controlkey");
            DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
            if (customDimObj != null) {
                dimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
            }
        }

        log.info("[OverallBudgetAdjust] showBudgetBalance dimMemberMap={}", dimMemberMap.toString());
        // 按维度成员获取余额
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(getModelId(),
                Lists.newArrayList(dimMemberMap), Lists.newArrayList(BgControlSettingTypeEnum.MONTH.getNumber()),
                true, true, this.getBizModelId());
        // Balances are queried for this single member map with the MONTH control setting type. If
        // checkHasCtrlRule throws, its message is shown as a tip and the detail form is not
        // opened.
        try {
            BgControlRuleUtils.getInterface().checkHasCtrlRule(true, balances, false);
        } catch (Exception e) {
            log.info("", e);
            getView().showTipNotification(e.getMessage());
            return;
        }
        if (balances == null || balances.size() == 0) {
            return;
        }
        // Only the first balance is shown. Its map form, plus the user-defined dimension member
        // string, is passed Base64-serialised to eb_balancecaldetail in a modal window.
        IBudgetBalance balance = balances.iterator().next();
        Collection<kd.epm.eb.common.model.Dimension> userDefineDims = balance.getBizModel().getUserDefinedDimensions();
        String memberString = BgControlUtils.getMemberString(balance, true, userDefineDims);
        Map<String, Object> params = new HashMap<>(16);
        Map<String, Object> toMaps = balance.toMap();
        toMaps.put("definedDimMem", memberString);
        params.put("budgetBalance", SerializationUtils.serializeToBase64(toMaps));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_balancecaldetail");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    public boolean isEbForm() {
        return false;
    }

    @Override
    public String getDimMemsForRow(DynamicObject rowObj) {
        // Builds the key that groups rows with identical dimensions. Example: entity E1, account
        // A1, metric M1, an empty internal company and one custom dimension C with an empty cell
        // give '<Entity>@E1!!<Account>@A1!!<Metric>@M1!!<InternalCompany>@ICNone!!<C>@<C none
        // member>', where each <...> is that dimension's number. A missing entity, account or
        // metric gives ''.
        StringBuilder rowDimMembers = new StringBuilder();
        DynamicObject entityObj = rowObj.getDynamicObject("adjentity");
        DynamicObject accountObj = rowObj.getDynamicObject("adjaccount");
        DynamicObject metricObj = rowObj.getDynamicObject("adjmetric");
        if(entityObj == null || accountObj == null || metricObj == null) {
            return "";
        }
        DynamicObject icObj = rowObj.getDynamicObject("adjinternalcompany");
        String entityNumber = entityObj.getString("number");
        String accountNumber = accountObj.getString("number");
        String metricNumber = metricObj.getString("number");
        String icNumber = icObj == null ? "ICNone" : icObj.getString("number");
        rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
                .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
                .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber).append("!!")
                .append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);
        Long accountId = rowObj.getLong("adjaccount.id");
        Member accountMember =  getModelCache(this.getModelId()).getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        Long datasetId = accountMember.getDatasetId();
        // 获取自定义维度
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(this.getModelId(), this.getBizModelId());
        // Only custom dimensions of the account's dataset take part, so columns the dataset lacks
        // never affect the key. The account must be known to the model cache.
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(this.getModelId(), datasetId, customDimMap);
        for (Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
            String dimKey = entry.getKey();
            Dimension dimension = entry.getValue();
            String customDimMem;
            DynamicObject customDimObj = rowObj.getDynamicObject("adj" + dimKey);
            if (customDimObj != null) {
                customDimMem = customDimObj.getString("number");
            }
            else {
                customDimMem = dimension.getNoneNumber();
            }
            rowDimMembers.append("!!").append(dimension.getNumber()).append("@").append(customDimMem);
        }
        return rowDimMembers.toString();
    }

    /**
     * 按期间调整数缓存计算行调整数合计
     * @param rowNums
     */
    @Override
    protected void addAdjustDataForRows(List<Integer> rowNums) {
        // Recomputes adjadjustdatasum for the given rows from periodAdjustCache, a map of period
        // id -> (row -> adjustment), summing over the selected periods only. Missing periods or
        // rows count as zero, so 10 in P1 and -4 in P2 give 6. It does nothing without rows, cache
        // or periods, and change responses are off while it writes.
        if (CollectionUtils.isEmpty(rowNums)) return;
        String periodAdjustCache = this.getPageCache().get("periodAdjustCache");
        if (StringUtils.isEmpty(periodAdjustCache)) return;
        DynamicObjectCollection periodList = getModel().getDataEntity().getDynamicObjectCollection("budgetperiods");
        if (CollectionUtils.isEmpty(periodList)) return;
        this.setResponseTheChanged(false);
        Map<Long, Map<Integer, BigDecimal>> periodAdjustMap = (Map<Long, Map<Integer, BigDecimal>>) SerializationUtils
                .deSerializeFromBase64(periodAdjustCache);
        for (int rowNum : rowNums) {
            BigDecimal rowAdjustDataSum = BigDecimal.ZERO;
            for (int j = 1; j <= periodList.size(); j++) {
                DynamicObject period = periodList.get(j-1);
                // Periods are looked up by their id in fbasedataid_id. A period absent from the
                // cache, or empty there, adds nothing.
                Map<Integer, BigDecimal> rowDataMap = periodAdjustMap.get(period.getLong("fbasedataid_id"));
                if(rowDataMap == null || rowDataMap.size() == 0) continue;
                BigDecimal adjustData = rowDataMap.get(rowNum);
                if(adjustData != null) {
                    rowAdjustDataSum = rowAdjustDataSum.add(adjustData);
                }
            }
            getModel().setValue("adjadjustdatasum", rowAdjustDataSum, rowNum);
        }
        this.setResponseTheChanged(true);
    }

    private void batchFillEntry(Map<Integer, DynamicObject> billDetailMap, Map<String, Dimension> customDimMap,
                                Map<String, List<DynamicObject>> sameDimRowMap) {
        // Writes the surviving import rows as new grid rows. A row's signature is its entry row
        // index from ordersign plus its dimension ids and group number. Only the first row of a
        // signature creates a grid row, whose period columns are then filled from every row of its
        // group with the same index.
        StringBuilder rowSignDimMemberStr = new StringBuilder();
        Set<String> rowDimMembers = new HashSet<>(16);
        for (Entry<Integer, DynamicObject> entry : billDetailMap.entrySet()) {
            DynamicObject row = entry.getValue();
            Long entityId = row.getLong("entity.id");
            Long accountId = row.getLong("account.id");
            Long metricId = row.getLong("metric.id");
            Long icId = row.getLong("internalcompany.id");
            String rowSign = row.getString("ordersign").split(":")[0];
            StringBuilder dimKeys = new StringBuilder();
            rowSignDimMemberStr.append(rowSign).append("!!").append(entityId).append("!!").append(accountId).append("!!").append(metricId)
                    .append("!!").append(icId);
            dimKeys.append(entityId).append("!!").append(accountId).append("!!").append(metricId).append("!!").append(icId);
            for (Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String key = customDimEntry.getKey();
                DynamicObject customDimObj = row.getDynamicObject(key);
                if (customDimObj != null) {
                    Long customDimId = customDimObj.getLong("id");
                    rowSignDimMemberStr.append("!!").append(customDimId);
                    dimKeys.append("!!").append(customDimId);
                }
            }

            String groupNum = row.getString("groupnum");
            if(StringUtils.isNotEmpty(groupNum)) {
                dimKeys.append("!!").append(groupNum);
                rowSignDimMemberStr.append("!!").append(groupNum);
            }
            // Set.add returns false for a signature already handled, so its later rows are skipped
            // here; their values were written together with the first.
            if (!rowDimMembers.add(rowSignDimMemberStr.toString())) {
                rowSignDimMemberStr.setLength(0);
                continue;
            }
            rowSignDimMemberStr.setLength(0);
            // Each new row is inserted at index rowCount + 1 and filled in init mode, with
            // updateCache called after the insert and before values are set.
            getModel().beginInit();
            int rowCount = getModel().getEntryRowCount("entryentity");
            int newEntryRow = getModel().insertEntryRow("entryentity", rowCount + 1);
            getModel().updateCache();
            getModel().setValue("adjentity", entityId, newEntryRow);
            getModel().setValue("adjaccount", accountId, newEntryRow);
            getModel().setValue("adjmetric", metricId, newEntryRow);
            getModel().setValue("adjinternalcompany", icId, newEntryRow);
            if(StringUtils.isNotEmpty(groupNum)) {
                getModel().setValue("adjgroupnum", groupNum, newEntryRow);
            }
            for (Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String key = customDimEntry.getKey();
                DynamicObject customDimObj = row.getDynamicObject(key);
                if (customDimObj != null) {
                    Long customDimId = customDimObj.getLong("id");
                    getModel().setValue("adj" + key, customDimId, newEntryRow);
                }
            }

            // dimKeys leaves out the index and matches the grouping key of
            // updateEntryShowAfterImport, so rowList is the whole group. Only entries whose
            // ordersign index equals this signature's index are written, each to its own period
            // column, and their adjustments are summed into adjadjustdatasum.
            List<DynamicObject> rowList = sameDimRowMap.get(dimKeys.toString());
            if (CollectionUtils.isNotEmpty(rowList)) {
                BigDecimal sumAdjustData = BigDecimal.ZERO;
                for (int j = 1; j <= rowList.size(); j++) {
                    DynamicObject rowObj = rowList.get(j - 1);
                    String rowIndex = rowObj.getString("ordersign").split(":")[0];
                    String periodIndex = rowObj.getString("ordersign").split(":")[1];
                    if (rowIndex.equals(rowSign)) {
                        BigDecimal adjustData = rowObj.getBigDecimal("adjustdata");
                        getModel().setValue("adjadjustdata" + periodIndex, adjustData, newEntryRow);
                        getModel().setValue("adjfinaldata" + periodIndex, adjustData, newEntryRow);
                        getModel().setValue("adjadjexplain" + periodIndex, rowObj.getString("adjexplain"), newEntryRow);
                        sumAdjustData = sumAdjustData.add(adjustData);
                    }
                }
                getModel().setValue("adjadjustdatasum", sumAdjustData, newEntryRow);
            }
            getModel().endInit();
        }
    }

    /**
     * Groups existing grid rows by entity, account and metric ids, the internal company id when IC
     * is shown, and the ids of filled custom dimensions. Each key maps to its 0-based row indices.
     * The layout matches the key built for import rows in add-and-update mode, so a lookup finds
     * rows with the same combination.
     */
    private Map<String, List<Integer>> getOldDimRowMap(DynamicObjectCollection oldRows, Map<String, Dimension> customDimMap) {
        StringBuilder rowDims = new StringBuilder();
        Map<String, List<Integer>> oldDimRowMap = new HashMap<>(16);
        // 按维度组合对已有分录行分组，用于与导入数据比较是否重复
        for (int j = 0; j < oldRows.size(); j++) {
            DynamicObject oldRow = oldRows.get(j);
            Long entityId = oldRow.getLong("adjentity.id");
            Long accountId = oldRow.getLong("adjaccount.id");
            Long metricId = oldRow.getLong("adjmetric.id");
            rowDims.append(entityId).append("!!").append(accountId).append("!!").append(metricId);
            if (isShowIC()) {
                rowDims.append("!!").append(oldRow.getLong("adjinternalcompany.id"));
            }
            for (Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String key = "adj" + customDimEntry.getKey();
                DynamicObject customDimObj = oldRow.getDynamicObject(key);
                if (customDimObj != null) {
                    Long customDimId = customDimObj.getLong("id");
                    rowDims.append("!!").append(customDimId);
                }
            }
            List<Integer> rows = oldDimRowMap.computeIfAbsent(rowDims.toString(), v -> new ArrayList<>(16));
            rows.add(j);
            rowDims.setLength(0);
        }
        return oldDimRowMap;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityKey = e.getEntryProp().getName();
        // Only rows of entryentity are handled.
        if(!entityKey.equals("entryentity")) return;


        RowDataEntity[] newRows = e.getRowDataEntities();

        List<Integer> rowIndexs = new ArrayList<>(newRows.length);
        // For copied rows: when more than ten arrive, duplicate and permission checks run per row
        // and custom columns and budget data are then refreshed once for all rows. Up to ten are
        // refreshed row by row. The period adjustment cache is rebuilt in both cases, and
        // rowIndexs stays empty, so copied rows get no default periods.
        if (isCopy) {
            int rowCounts = newRows.length;
            if(rowCounts > 10) {
                for (RowDataEntity newRow : newRows) {
                    int rowIndex = newRow.getRowIndex();
                    copyCheckSameRow(rowIndex);
                    checkGroupMemberPerm(null, rowIndex);
                }
                cachePeriodAdjustDataMap();
                buildCustomDimInfo(-1);
                changeBudgetData(-1);
            }
            else {
                for (RowDataEntity newRow : newRows) {
                    int rowIndex = newRow.getRowIndex();
                    copyCheckSameRow(rowIndex);
                    buildCustomDimInfo(rowIndex);
                    checkGroupMemberPerm(null, rowIndex);
                    changeBudgetData(rowIndex);
                }
                cachePeriodAdjustDataMap();
            }
        } else {
            // A normal add handles only the first new row, which receives the default periods
            // below.
            RowDataEntity newRow = newRows[0];
            int rowIndex = newRow.getRowIndex();
            rowIndexs.add(rowIndex);
        }

        // 默认期间、组
        DynamicInfoCollection periods = getCachePeriodInfo();
        // Each cached period's id goes into field adj + period group name + its order on the new
        // rows. Example: order 2 fills the field suffixed 2.
        for (InfoObject period : periods.getValues()) {
            String id = (String) period.getValueByPropName("id");
            int order = (Integer) period.getValueByPropName("order");
            for (Integer rowIndex : rowIndexs) {
                getModel().setValue("adj" + this.getPeriodNameForGroup() + order, id, rowIndex);
            }
        }
    }

    //-----------------------------------------界面互斥系列-------------------------------------------
    // 切换调整规则时检查已有分录是否在规则范围内
    @Override
    protected void changeAdjustRule() {
        // Header fields are enabled first. With no rule, import is enabled and nothing else
        // happens; otherwise the rule is loaded from cache and checked against the rows.
        getView().setEnable(true,
                "budgetperiods", "version", "datatype", "changetype", "currency","adjustinfoap");

        Object adjustRuleObj = getModel().getValue("adjustrule");
        if (adjustRuleObj == null) {
            String billStatus = (String) getModel().getValue("billstatus");
            getView().setEnable(true, "projectimport");
            return;
        }
        //当前选中规则
        Long adjustRuleId = ((DynamicObject) adjustRuleObj).getLong("id");
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache(adjustRuleId, "bgm_adjustrule");
        this.deleteEntryRowByAdjustRule(adjustRule);

    }

    /**
     * Finds grid rows that fall outside the rule. With no rows or no rule details, the rule is
     * applied directly.
     */
    private void deleteEntryRowByAdjustRule(DynamicObject adjustRule) {
        DynamicObjectCollection adjustDetailList = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(adjustDetailList)) {
            resetBillHeadByAdjustRule(adjustRule);
            return;
        }
        DynamicObjectCollection ruleDetailList = adjustRule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(ruleDetailList)) {
            resetBillHeadByAdjustRule(adjustRule);
            return;
        }
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId); // 业务模型下的自定义维度
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId); // 业务模型下各维度的默认视图
        Set<String> ruleEntitySet = new HashSet<>(16);
        boolean checkEntity = true;
        // The entity set is the union of every rule row's entities expanded in the entity view. A
        // rule row without entities turns the entity check off.
        for (DynamicObject ruleDetail : ruleDetailList) {
            String entityStr = ruleDetail.getString("entity");
            if (StringUtils.isEmpty(entityStr)) {
                checkEntity = false;
                break;
            }
            Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            String[] dimMemberArr = entityStr.split(";");
            for (String dimMember : dimMemberArr) {
                ruleEntitySet.addAll(AdjustHelper.getEntityMembersByAdjustRule(modelCacheHelper, memberPropCache, dimMember, entityViewId));
            }
        }
        StringBuilder rowStr = new StringBuilder();
        List<Integer> delRows = new ArrayList<>(adjustDetailList.size());
        for (int i = 0; i < adjustDetailList.size(); i++) {
            DynamicObject adjustDetail = adjustDetailList.get(i);
            String entityNumber = adjustDetail.getString("adjentity.number");
            // A row is marked, with its 1-based number, at the first failing check in this order:
            // entity, account range for the row's entity, metric (view 0), internal company, then
            // each filled custom dimension. An empty cell or a null range passes.
            if (checkEntity && StringUtils.isNotEmpty(entityNumber) && !ruleEntitySet.contains(entityNumber)) {
                delRows.add(i);
                rowStr.append(i + 1).append("、");
                continue;
            }
            String accountNumber = adjustDetail.getString("adjaccount.number");
            Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            Set<String> ruleAccountSet = AdjustHelper.getAccountMembersByAdjustRule(modelCacheHelper, memberPropCache, ruleDetailList, entityNumber, entityViewId);
            if (StringUtils.isNotEmpty(accountNumber) && ruleAccountSet != null && !ruleAccountSet.contains(accountNumber)) {
                delRows.add(i);
                rowStr.append(i + 1).append("、");
                continue;
            }
            String metricNumber = adjustDetail.getString("adjmetric.number");
            Set<String> metricSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList, accountNumber, "metric", SysDimensionEnum.Metric.getNumber(), 0L);
            if (StringUtils.isNotEmpty(metricNumber) && metricSet != null && !metricSet.contains(metricNumber)) {
                delRows.add(i);
                rowStr.append(i + 1).append("、");
                continue;
            }
            String icNumber = adjustDetail.getString("adjinternalcompany.number");
            Set<String> icSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList,
                    accountNumber, "internalcompany", SysDimensionEnum.InternalCompany.getNumber(),
                    IDUtils.toLong(dimViewMap.get(SysDimensionEnum.InternalCompany.getNumber())));
            if (StringUtils.isNotEmpty(icNumber) && icSet != null && !icSet.contains(icNumber)) {
                delRows.add(i);
                rowStr.append(i + 1).append("、");
                continue;
            }
            for (Entry<String, Dimension> entry : customDimMap.entrySet()) {
                String key = entry.getKey();
                DynamicObject customObj = adjustDetail.getDynamicObject("adj" + key);
                if (customObj == null) {
                    continue;
                }
                String dimNumber = entry.getValue().getNumber();
                Set<String> customDimSet = AdjustHelper.getDimMembersByAdjustRule(modelCacheHelper, ruleDetailList, accountNumber, key, dimNumber, dimViewMap.get(dimNumber));
                if (customDimSet != null && !customDimSet.contains(customObj.getString("number"))) {
                    delRows.add(i);
                    rowStr.append(i + 1).append("、");
                    break;
                }
            }
        }
        // Marked rows are cached 0-based in delRowsCache, and a Yes/No prompt lists them as '1、3'.
        // The answer arrives in confirmCallBack under callback id adjustrule. Without marked rows
        // the rule is applied at once.
        if (!delRows.isEmpty()) {
            this.getPageCache().put("delRowsCache", SerializationUtils.serializeToBase64(delRows));
            rowStr.deleteCharAt(rowStr.lastIndexOf("、"));

            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adjustrule",this);
            getView().showConfirm(ResManager.loadResFormat("第%1行分录，不在调整规则范围内，切换调整规则将清空以上分录行维度数据，是否继续？",
                    "BaseEbAdjustBillEditPlugin_3", "epm-eb-formplugin", rowStr.toString()),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
        } else {
            resetBillHeadByAdjustRule(adjustRule);
        }
    }

    /**
     * 按调整规则重置界面的关联控制字段值
     * @param adjustRule
     */
    private void resetBillHeadByAdjustRule(DynamicObject adjustRule) {
        //设置变动类型
        IModelCacheHelper modelCache = getModelCache(getModelId());
        // Applies rule values to the header. The change type is used only if it exists and is
        // enabled in the business model's change type view, and cleared otherwise. Data type and
        // currency are copied when set, import is disabled, and the periods are trimmed to the
        // rule.
        DynamicObject changeType = adjustRule.getDynamicObject("changetype");
        if (changeType != null) {
            //成员不存在或已禁用时清空
            Long viewId = modelCache.getViewByBusModelAndDimNumber(getBizModelId(), SysDimensionEnum.ChangeType.getNumber());
            Member member = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), viewId, changeType.getLong("id"));
            if(member == null || member.isDisable()) {
                getModel().setValue("changetype", null);
            }
            else {
                getModel().setValue("changetype", changeType);
            }
        }

        //设置数据类型
        DynamicObject dataType = adjustRule.getDynamicObject("datatype");
        if (dataType != null) {
            getModel().setValue("datatype", dataType);
        }

        //设置币种
        DynamicObject currency = adjustRule.getDynamicObject("currency");
        if (currency != null) {
            getModel().setValue("currency", currency);
        }
        //导入按钮不可用
        getView().setEnable(false, "projectimport");
        // 调整期间只保留调整规则中包含的期间
        resetBudgetPeriodsByAdjustRule(adjustRule);
    }

    /**
     * 按调整规则设置调整期间
     * @param adjustRule
     */
    private void resetBudgetPeriodsByAdjustRule(DynamicObject adjustRule) {
        // Keeps only the selected periods that the rule also lists, in their selected order, and
        // calls budgetPeriodChange only if some period was removed. Example: P1, P2 selected
        // within rule periods P1, P2, P3 changes nothing. A rule without periods, or an empty
        // selection, leaves the header as it is.
        DynamicObjectCollection rulePeriods = adjustRule.getDynamicObjectCollection("budgetperiods");
        if (CollectionUtils.isNotEmpty(rulePeriods)) {
            Set<Long> selectedPeriodIds = new LinkedHashSet<>(16);
            DynamicObjectCollection selectedPeriods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
            for (DynamicObject period : selectedPeriods) {
                Long periodId = period.getLong("fbasedataid.id");
                selectedPeriodIds.add(periodId);
            }
            if (!selectedPeriodIds.isEmpty()) {
                Set<Long> rulePeriodIds = rulePeriods.stream().map(period -> period.getLong("fbasedataid.id")).collect(Collectors.toSet());
                Iterator<Long> iterator = selectedPeriodIds.iterator();
                boolean isChanged = false;
                while (iterator.hasNext()) {
                    Long selectedPeriodId = iterator.next();
                    if (!rulePeriodIds.contains(selectedPeriodId)) {
                        iterator.remove();
                        isChanged = true;
                    }
                }
                if(isChanged) {
                    getModel().setValue("budgetperiods", selectedPeriodIds.toArray());
                    budgetPeriodChange();
                }
            }
        }
    }

    /**
     * Cached answer for isShowIC; null means not yet computed.
     */
    private Boolean isShowIc = null;
    @Override
    public boolean isShowIC() {
        // True only when the business model has an internal company dimension and the control
        // parameter setting for the model and form type enables internal company adjustment. The
        // answer is kept until resetShowIC.
        if(isShowIc == null) {
            isShowIc = false;
            boolean hasIC =
                    getModelCache(getModelId()).getDimensionListByBusModel(getBizModelId()).stream().anyMatch(
                            dim -> dim.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber())
                    );
            if(hasIC) {
                isShowIc = ControlParamsSettingUtil.isAdjustInternalCompany(getModelId(), getFormType());
            }
        }
        return isShowIc;
    }

    public void resetShowIC() {
        // Makes the next isShowIC call compute its answer again.
        isShowIc = null;
    }
}
