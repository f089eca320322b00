/*
 * Backs the edit form for one version copy scheme record. Each entry row pairs a dimension with a
 * member range; the rows are held in the page cache as JSON condition objects. A row marked as
 * variation instead shows a pair of single-member source and target fields, taken from the preset
 * key pool and mapped per dimension in the page cache. Opening the form loads the saved record
 * into the fields and caches. The save button runs the checks, then merges the row conditions and
 * the variation pairs into the member JSON and saves the record with its member references in one
 * transaction.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.utils.VersionCopyQuoteUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Form plugin that also acts as the listener for F7 selection on the business model, version, org
 * view, dimension and variation fields, and for row clicks on the dimension entry grid. Page-cache
 * keys carry the state between requests: versionCopyCondition holds the entry-row conditions,
 * cache_dimWithF7Key maps dimension numbers to field-key suffixes, cacheMemberView maps field keys
 * to view ids, and deleteDim passes a deleted row's dimension from beforeDoOperation to
 * afterDoOperation.
 */
public class VersionCopySchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
    private static final Log log = LogFactory.getLog(VersionCopySchemePlugin.class);
    /**
     * Columns read when an existing scheme is loaded in setSchemeDefaultValue: header fields, the
     * period, data type and trail entry sub-fields, the org view and the stored dimension-member
     * JSON.
     */
    private static final String SELECT_FILEDS = new StringBuilder()
            .append("id,schemetype,schemename,effectivedate,expirationdate,businessmodel,srcversion,tarversion,datalock,schemenum,billstatus,model,ent_period,ent_period.period,ent_datatype,ent_datatype.datatype,ent_srctrial,ent_srctrial.srctrial,ent_tartrial,ent_tartrial.tartrial,orgview,dimmemberjson")
            .toString();
    /**
     * Dimensions withheld from the dimension F7 when the scheme type is the copy scheme; they are
     * set elsewhere on the form or are fixed by it.
     */
    private static final List<String> EXCLUDING_DIM = Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Project.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber());

    /**
     * Dimensions withheld from the dimension F7 for data validation schemes: the copy-scheme list
     * plus Entity, which that scheme type takes from the org view field.
     */
    private static final List<String> EXCLUDING_DIM_VALIDATION = Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Project.getNumber(),
            SysDimensionEnum.Entity.getNumber());

    /**
     * The two rows every scheme needs: DataType and BudgetPeriod. New schemes get exactly these
     * rows, with the dimension cell locked. They cannot be deleted, and a save needs a row for
     * each.
     */
    private static final List<String> DEFAULT_DIM = Arrays.asList(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber());

    private static final String SCHEME_TYPE = "schemetype";
    private static final String SCHEME_NAME = "schemename";
    private static final String EFFECTIVE_DATE = "effectivedate";
    private static final String EXPRIATION_DATE = "expirationdate";
    private static final String BUSINESS_MODEL = "businessmodel";
    private static final String SRC_VERSION = "srcversion";
    private static final String TAR_VERSION = "tarversion";
    private static final String DATA_LOCK = "datalock";
    private static final String SCHEME_NUM = "schemenum";
    private static final String ENT_PERIOD = "ent_period";
    private static final String PERIOD = "period";
    private static final String PERIOD_NAME = "periodname";
    private static final String ENT_SRC_TRIAL = "ent_srctrial";
    private static final String SRC_TRIAL = "srctrial";
    private static final String SRC_TRIAL_NAME = "srctrialname";
    private static final String ENT_TAR_TRIAL = "ent_tartrial";
    private static final String TAR_TRIAL = "tartrial";
    private static final String TAR_TRIAL_NAME = "tartrialname";
    private static final String ENT_DATATYPE = "ent_datatype";
    private static final String DATATYPE = "datatype";
    private static final String DATATYPE_NAME = "datatypename";
    private static final String BILL_STATUS = "billstatus";
    private static final String MODEL = "model";
    private static final String SAVE_BTN = "savebtn";
    private static final String MODIFIER = "modifier";
    private static final String MODIFY_TIME = "modifytime";
    private static final String ORG_VIEW = "orgview";
    /**
     * Outcome of the save checks in click. checkDateRule assigns it for data validation schemes,
     * and each other failing check sets it to false. It is an instance field, so its value carries
     * over between save clicks.
     */
    private boolean flag = true;

    private static final String DIMMEMBERJSON = "dimmemberjson";
    private static final String DIM = "dim";

    private static final String MEMBER = "member";
    private static final String DIMVIEW = "dimview";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Static, so one list is shared by every instance of this plugin in the process. Only
     * fillHistoryData assigns it; the methods that read conditions use local variables of the same
     * name, which shadow it.
     */
    private static List<VersionCopyConditionDto> versionCopyConditionDtos = null;

    @Override
    public void registerListener(EventObject e) {
        // Each key in CopyConstent.f7_key stands for a src_/tar_ field pair. Both fields get
        // before and after F7 listeners, so the after hook can record the chosen member's view.
        // The grid listener is added only when the entry grid control exists.
        super.registerListener(e);
        BasedataEdit bizmodel = getControl(BUSINESS_MODEL);
        bizmodel.addBeforeF7SelectListener(this);
        addClickListeners(MEMBER, SRC_TRIAL_NAME, TAR_TRIAL_NAME, SAVE_BTN);
        addF7SelectListener(this, SRC_VERSION, TAR_VERSION, ORG_VIEW, DIM);

        for (String f7Key : CopyConstent.f7_key) {
            addF7SelectListener(this, "src_" + f7Key, "tar_" + f7Key);
            addAfterF7SelectListener(this, "src_" + f7Key, "tar_" + f7Key);
        }

        EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        try {
            String key = e.getProperty().getName();
            Long modelId = getModelId();
            if (BUSINESS_MODEL.equals(key)) {
                bizmoelSelect(e);
            } else if (SRC_VERSION.equals(key) || TAR_VERSION.equals(key)) {
                // The version picker lists members of the Version dimension, limited to the chosen
                // business model and to leaf members only.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                        NewF7Utils.getDimension(modelId, SysDimensionEnum.Version.getNumber()),
                        ListSelectedRow.class.getName());
                DynamicObject businessModelDyn = (DynamicObject) getModel().getValue(BUSINESS_MODEL);
                if (businessModelDyn == null) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u6a21\u578b\u3002", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
                    e.setCancel(true);
                } else {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessModelDyn.getLong("id")), "eb_businessmodel");
                    f7Param.setBusModelId(dynamicObject.getLong("id"));
                }
                f7Param.setOnlySelLeaf(true);
                NewF7Utils.openF7(e, f7Param);
            } else if (ORG_VIEW.equals(key)) {
                DynamicObject businessModelDyn = (DynamicObject) getModel().getValue(BUSINESS_MODEL);
                if (businessModelDyn == null) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u6a21\u578b\u3002", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
                    e.setCancel(true);
                    return;
                }
                List<Long> number = getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(businessModelDyn.getLong("id"), SysDimensionEnum.Entity.getNumber());
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = new ArrayList<>(16);
                List<Dimension> dimensionListByBusModel = getIModelCacheHelper().getDimensionListByBusModel(businessModelDyn.getLong("id"));
                Optional<Dimension> first = dimensionListByBusModel.stream().filter(x -> x.getNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
                if (!first.isPresent()) {
                    return;
                }
                Dimension dimension = first.get();
                qFilterList.add(new QFilter("model", "=", getModelId()));
                qFilterList.add(new QFilter("dimension", "=", dimension.getId()));
                qFilterList.add(new QFilter("id", "in", number));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            } else if (DIM.equals(key)) {
                DynamicObject businessModelDyn = (DynamicObject) getModel().getValue(BUSINESS_MODEL);
                if (businessModelDyn == null) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u6a21\u578b\u3002", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
                    e.setCancel(true);
                    return;
                }
                List<Dimension> dimensionListByBusModel = getModelCacheHelper().getDimensionListByBusModel(getBizModel());
                List<String> allDimNumber = dimensionListByBusModel.stream().map(x -> x.getNumber()).collect(Collectors.toList());
                Object value = getModel().getValue(SCHEME_TYPE);
                // The scheme type decides which exclusion list applies, so the picker is refused
                // until a type is chosen.
                if (null == value) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u65b9\u6848\u7c7b\u578b\u3002", "VersionCopySchemePlugin_19", "epm-eb-formplugin"));
                    e.setCancel(true);
                    return;
                }
                String schemeType = (String) value;
                if (SchemeTypeEnum.COPY_SCHEME.getValue().equals(schemeType)) {
                    allDimNumber.removeAll(EXCLUDING_DIM);
                } else if (SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeType)) {
                    allDimNumber.removeAll(EXCLUDING_DIM_VALIDATION);
                }
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
                if (CollectionUtils.isNotEmpty(entryEntity)) {
                    for (DynamicObject dynamicObject : entryEntity) {
                        DynamicObject dynamicObject1 = dynamicObject.getDynamicObject(DIM);
                        if (dynamicObject1 != null && StringUtils.isNotEmpty(dynamicObject1.getString("number"))) {
                            allDimNumber.remove(dynamicObject1.getString("number"));
                        }
                    }
                }
                // If every dimension is already used or excluded, the picker is cancelled instead
                // of opening an empty list.
                if (!CollectionUtils.isEmpty(allDimNumber)) {
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    QFilter qFilter = new QFilter("number", "in", allDimNumber);
                    qFilter.and(MODEL, "=", getModelId());
                    showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), null));
                } else {
                    e.setCancel(true);
                }
            } else if (key.startsWith("src_") || key.startsWith("tar_")) {
                viriationMemberBeforeF7(e, key, modelId);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#beforeF7Select", ex);
        }

    }

    /**
     * Opens the single-member picker for a variation field. The field's key suffix is looked up in
     * reverse in cache_dimWithF7Key to find its dimension; for tar_account the suffix is account,
     * and the map entry whose value is account gives the dimension. If nothing matches, the
     * dimension number stays empty.
     */
    private void viriationMemberBeforeF7(BeforeF7SelectEvent e, String key, Long modelId) {
        String f7Key = key.substring(key.lastIndexOf("_") + 1);
        String s = getPageCache().get("cache_dimWithF7Key");
        String dimNumber = "";
        if (StringUtils.isNotEmpty(s)) {
            Map<String, String> parse = (Map<String, String>) JSONUtils.parse(s, Map.class);
            for (Map.Entry<String, String> entry : parse.entrySet()) {
                String value = entry.getValue();
                if (value.equals(f7Key)) {
                    dimNumber = entry.getKey();
                    break;
                }
            }
        }
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        DynamicObject businessModelDyn = (DynamicObject) getModel().getValue(BUSINESS_MODEL);
        if (businessModelDyn == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u6a21\u578b\u3002", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessModelDyn.getLong("id")), "eb_businessmodel");
            f7Param.setBusModelId(dynamicObject.getLong("id"));
        }
        // Reuses the view last chosen for this exact field. afterF7Select and fillCondition write
        // it under the field key, so the picker reopens in the same view.
        String cacheViewInfo = getPageCache().get("cacheMemberView");
        BasedataEdit source = (BasedataEdit) e.getSource();
        if (StringUtils.isNotEmpty(cacheViewInfo)) {
            Map<String, Long> viewMap = (Map<String, Long>) JSONUtils.parse(cacheViewInfo, Map.class);
            Long viewID = IDUtils.toLong(viewMap.get(source.getFieldKey()));
            if (IDUtils.isNotNull(viewID)) {
                f7Param.setViewId(viewID);
            }
        }

        // Stops the source and target of a pair from being the same member.
        addCustomFilter(key, f7Key, dimNumber, f7Param);

        // For Account, the picker is narrowed to a dataset of the business model. It uses this
        // field's account, or the opposite field's account when this one is empty, and takes the
        // first dataset whose account members include that number. With neither account set, no
        // dataset is applied.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            Object value = getModel().getValue(source.getFieldKey());
            if (value == null) {
                String fieldKey = source.getFieldKey();
                if (fieldKey.contains("tar_")) {
                    value = getModel().getValue("src_" + SysDimensionEnum.Account.getNumber().toLowerCase(Locale.ROOT));
                } else {
                    value = getModel().getValue("tar_" + SysDimensionEnum.Account.getNumber().toLowerCase(Locale.ROOT));
                }
            }
            List<Long> dataSetIdByBusModelIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(businessModelDyn.getLong("id")));
            if (value instanceof DynamicObject) {
                DynamicObject dynamicObject1 = (DynamicObject) value;
                String number = dynamicObject1.getString("number");
                Dimension dimension = getModelCacheHelper().getDimension(SysDimensionEnum.Account.getNumber());
                for (Long dataSetIdByBusModelId : dataSetIdByBusModelIds) {
                    List<Member> allMembersByDataSetId = dimension.getAllMembersByDataSetId(dataSetIdByBusModelId);
                    if (allMembersByDataSetId != null) {
                        Optional<Member> first = allMembersByDataSetId.stream().filter(x -> x.getNumber().equals(number)).findFirst();
                        if (first.isPresent()) {
                            f7Param.setDatasetId(dataSetIdByBusModelId);
                            break;
                        }
                    }
                }
            }
        }

        f7Param.setEnableView(true);
        // On the target side, Metric, DataType, Version, Currency and ChangeType accept only leaf
        // members; the source side has no such limit.
        if (key.startsWith("tar_")) {
            if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())
                    || dimNumber.equals(SysDimensionEnum.DataType.getNumber())
                    || dimNumber.equals(SysDimensionEnum.Version.getNumber())
                    || dimNumber.equals(SysDimensionEnum.Currency.getNumber())
                    || dimNumber.equals(SysDimensionEnum.ChangeType.getNumber())
            ) {
                f7Param.setOnlySelLeaf(true);
            }
        }

        NewF7Utils.openF7(e, f7Param);
    }

    /**
     * Builds a "not in" filter for the variation picker. It holds the member id chosen on the
     * opposite side of the pair. For a target ChangeType field it also holds every detail member
     * under ControlChanges in each view of the business model's view group. Dimensions in
     * View.NoViewDimNums filter on id, the others on memberid. No filter is added when the set is
     * empty.
     */
    private void addCustomFilter(String key, String f7Key, String dimNumber, MemberF7Parameter f7Param) {
        Set<Long> srcOrTarId = new HashSet<>(16);
        if (key.startsWith("src_")) {
            Object value = getModel().getValue("tar_" + f7Key);
            if (value != null) {
                srcOrTarId.add(((DynamicObject) value).getLong("id"));
            }

        } else if (key.startsWith("tar_")) {
            Object value = getModel().getValue("src_" + f7Key);
            if (value != null) {
                srcOrTarId.add(((DynamicObject) value).getLong("id"));
            }
        }

        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && key.startsWith("tar_")) {
            List<Long> viewGroupViewsByBusModelAndDimNumber = getModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(getBizModel(), dimNumber);
            for (Long viewGroupId : viewGroupViewsByBusModelAndDimNumber) {
                List<Member> ebChanges = getModelCacheHelper().getMember(SysDimensionEnum.ChangeType.getNumber(), viewGroupId, "ControlChanges", RangeEnum.ALL_DETAIL.getIndex());
                srcOrTarId.addAll(ebChanges.stream().map(BaseCache::getId).collect(Collectors.toSet()));
            }
        }

        if (CollectionUtils.isNotEmpty(srcOrTarId)) {
            if (View.NoViewDimNums.contains(dimNumber)) {
                f7Param.addCustomCommFilter(new QFilter("id", "not in", srcOrTarId));
            } else {
                f7Param.addCustomCommFilter(new QFilter("memberid", "not in", srcOrTarId));
            }
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (!SRC_VERSION.equals(controlKey) && !TAR_VERSION.equals(controlKey)) {
            return null;
        }
        return SysDimensionEnum.Version.getNumber();
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control source = (Control) evt.getSource();
            String key = source.getKey();

            switch (key) {
                case SRC_TRIAL_NAME:
                    // The source trail picker allows non-leaf members; the target trail picker
                    // passes true and allows only leaves.
                    openF7Page(SysDimensionEnum.AuditTrail.getNumber(), key, false);
                    break;
                case TAR_TRIAL_NAME:
                    openF7Page(SysDimensionEnum.AuditTrail.getNumber(), key, true);
                    break;
                case SAVE_BTN:
                    Object value = getModel().getValue(SCHEME_TYPE);
                    // pkid is the id of the scheme being edited. It is null for a new scheme, and
                    // buildUpdateData then creates a record.
                    Object fid = getView().getFormShowParameter().getCustomParam("pkid");
                    OrmLocaleValue nameObj = (OrmLocaleValue) getModel().getValue(SCHEME_NAME);
                    // A name that is empty or only spaces stops the save at once. With no name
                    // object at all, this check is skipped.
                    if (nameObj != null) {
                        String schemename = nameObj.getLocaleValue();
                        if (StringUtils.isEmpty(schemename) || StringUtils.isEmpty(schemename.replace(" ", ""))) {
                            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u65b9\u6848\u540d\u79f0\u3002", "VersionCopySchemePlugin_14", "epm-eb-formplugin"), 3000);
                            return;
                        }
                    }
                    if (null != value) {
                        String srcTrialObj = (String) getModel().getValue(SRC_TRIAL_NAME);
                        String tarTrialObj = (String) getModel().getValue(TAR_TRIAL_NAME);
                        // A target trail without a source trail leaves the switch, with no further
                        // checks and no save.
                        if (StringUtils.isNotEmpty(tarTrialObj) && StringUtils.isEmpty(srcTrialObj)) {
                            getView().showTipNotification(ResManager.loadKDString("\u6e90\u7ebf\u7d22\u4e3a\u7a7a\u65f6\uff0c\u76ee\u6807\u7ebf\u7d22\u5fc5\u987b\u4e3a\u7a7a\u3002", "VersionCopySchemePlugin_8", "epm-eb-formplugin"), 3000);
                            break;
                        }
                        String schemeTypeValue = (String) value;

                        // The date check runs only for data validation schemes. Its result
                        // replaces flag outright, while the checks below can only lower it.
                        if (SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeTypeValue)) {
                            flag = this.checkDateRule(fid);
                        }

                        // The remaining checks all run even after one fails, so several tips can
                        // appear together. Each failure sets flag to false.
                        DynamicObject orgViewDyn = (DynamicObject) getModel().getValue(ORG_VIEW);
                        if (orgViewDyn == null && SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeTypeValue)) {
                            getView().showTipNotification(ResManager.loadKDString("\u65b9\u6848\u7c7b\u578b\u4e3a\u6570\u636e\u751f\u6548\u65f6\uff0c\u7ec4\u7ec7\u89c6\u56fe\u4e0d\u80fd\u4e3a\u7a7a\u3002", "VersionCopySchemePlugin_16", "epm-eb-formplugin"));
                            flag = false;
                        }
                        boolean b = checkVersionDiff();
                        if (!b) {
                            getView().showTipNotification(ResManager.loadKDString("\u76ee\u6807\u7248\u672c\u548c\u6e90\u7248\u672c\u4e0d\u5141\u8bb8\u76f8\u540c\u3002",
                                    "VersionCopySchemePlugin_7", "epm-eb-formplugin"));
                            flag = b;
                        }
                        boolean b1 = checkTrialRule();
                        if (!b1) {
                            getView().showTipNotification(ResManager.loadKDString("\u7ef4\u5ea6\u6210\u5458\u6570\u91cf\u4e0d\u5339\u914d\u3002",
                                    "VersionCopySchemePlugin_9", "epm-eb-formplugin"));
                            flag = b1;
                        }
                        // Non-variation rows must carry a member text. Variation rows skip that
                        // rule because their members sit in the src_/tar_ fields, but they still
                        // count toward the required DataType and BudgetPeriod rows.
                        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
                        if (CollectionUtils.isNotEmpty(entryEntity)) {
                            Set<String> defaultDim = new HashSet<>(2);
                            for (DynamicObject dynamicObject : entryEntity) {
                                boolean isVariation = dynamicObject.getBoolean("variation");
                                DynamicObject dimNumberDyna = dynamicObject.getDynamicObject(DIM);
                                if (dimNumberDyna == null) {
                                    continue;
                                }
                                if (isVariation) {
                                    if (DEFAULT_DIM.contains(dimNumberDyna.getString("number"))) {
                                        defaultDim.add(dimNumberDyna.getString("number"));
                                    }
                                    continue;
                                }
                                String memberInfo = dynamicObject.getString(MEMBER);
                                if (StringUtils.isEmpty(memberInfo)) {
                                    getView().showTipNotification(ResManager.loadKDString("\u5206\u5f55\u7ef4\u5ea6\u6210\u5458\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                                            "VersionCopySchemePlugin_12", "epm-eb-formplugin"));
                                    flag = false;
                                }

                                if (DEFAULT_DIM.contains(dimNumberDyna.getString("number"))) {
                                    defaultDim.add(dimNumberDyna.getString("number"));
                                }
                            }

                            // The rows must cover DEFAULT_DIM exactly. Rows for DataType and
                            // BudgetPeriod give a set of two equal to the list and pass. A
                            // DataType row alone gives a set of one and fails. An empty grid fails
                            // in the else branch below.
                            if (!DEFAULT_DIM.containsAll(defaultDim) || CollectionUtils.isEmpty(defaultDim) || DEFAULT_DIM.size() != defaultDim.size()) {
                                getView().showTipNotification(ResManager.loadKDString("\u9884\u7b97\u671f\u95f4\u548c\u6570\u636e\u7c7b\u578b\u5fc5\u5f55\u3002",
                                        "VersionCopySchemePlugin_21", "epm-eb-formplugin"));
                                flag = false;
                            }
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("\u9884\u7b97\u671f\u95f4\u548c\u6570\u636e\u7c7b\u578b\u5fc5\u5f55\u3002", "VersionCopySchemePlugin_21", "epm-eb-formplugin"));
                            flag = false;
                        }
                        // When all checks pass, the button is disabled before saving, so it cannot
                        // be pressed again while the form closes. After a failure it stays
                        // enabled.
                        getView().setEnable(!flag, SAVE_BTN);
                        if (flag) {
                            // The success tip goes to the parent view because this view closes
                            // right after the save and the log entry.
                            buildUpdateData(fid, schemeTypeValue);
                            getView().getParentView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002",
                                    "VersionCopySchemePlugin_10", "epm-eb-formplugin"));
                            writeLog();
                            this.getView().close();
                        }
                    }
                    break;
                case MEMBER:
                    // The member cell opens a multi-select for the selected row's dimension; with
                    // no row selected or no dimension on it, nothing opens.
                    String dimNumber = getCurrentDimNumber();
                    if (dimNumber == null) {
                        break;
                    }
                    openMulSelectPage(dimNumber);
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#click", ex);
        }
    }

    @Nullable
    private String getCurrentDimNumber() {
        int currentIndex = getCurrentIndex();
        if (currentIndex < 0) {
            log.info("currentIndexRow is null");
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(DIM, currentIndex);
        if (dynamicObject == null) {
            log.info("dimNumber is null");
            return null;
        }
        String dimNumber = dynamicObject.getString("number");
        return dimNumber;
    }

    @Override
    public Long getModelId() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isNotEmpty(modelId)) {
            return Long.valueOf(modelId);
        } else {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "VersionCopySchemePlugin_0", "epm-eb-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            super.closedCallBack(evt);
            String key = evt.getActionId();
            ListSelectedRowCollection list = null;
            switch (key) {
                case SRC_TRIAL_NAME:
                case TAR_TRIAL_NAME:
                    if (evt.getReturnData() == null) {
                        return;
                    }
                    list = (ListSelectedRowCollection) evt.getReturnData();
                    if (list.size() == 0) {
                        return;
                    }
                    // Picking several trail members is allowed only when all are leaves. The same
                    // list then fills both the source and the target trail, so they stay the same
                    // size for checkTrialRule.
                    if (list.size() > 1) {
                        if (!checkReturnData(list)) {
                            getView().showTipNotification(ResManager.loadKDString("\u9009\u62e9\u591a\u4e2a\u6210\u5458\u65f6\uff0c\u4e0d\u5141\u8bb8\u5305\u542b\u975e\u660e\u7ec6\u6210\u5458\u3002", "VersionCopySchemePlugin_2", "epm-eb-formplugin"), 3000);
                            return;
                        } else {
                            fillEntryEntity(list, SRC_TRIAL_NAME);
                            fillEntryEntity(list, TAR_TRIAL_NAME);
                        }
                    } else {
                        // A single target pick must be a leaf and needs a source trail already
                        // set. A single source pick is written without those checks.
                        if (TAR_TRIAL_NAME.equals(key)) {
                            ListSelectedRow listSelectedRow = list.get(0);
                            Map<String, Object> dataMap = listSelectedRow.getDataMap();
                            if (dataMap == null || dataMap.get("isleaf") == null) {
                                getView().showTipNotification(ResManager.loadKDString("\u6210\u5458\u201cisleaf\u201d\u7684\u5c5e\u6027\u4e3a\u7a7a\u3002", "VersionCopySchemePlugin_3", "epm-eb-formplugin"), 3000);
                                return;
                            }
                            boolean isleaf = (boolean) dataMap.get("isleaf");
                            if (!isleaf) {
                                getView().showTipNotification(ResManager.loadKDString("\u76ee\u6807\u7ebf\u7d22\u5fc5\u987b\u4e3a\u660e\u7ec6\u6210\u5458\u3002", "VersionCopySchemePlugin_4", "epm-eb-formplugin"), 3000);
                                return;
                            } else {
                                String srcTrialObj = (String) getModel().getValue(SRC_TRIAL_NAME);
                                if (StringUtils.isEmpty(srcTrialObj)) {
                                    getView().showTipNotification(ResManager.loadKDString("\u6e90\u7ebf\u7d22\u4e3a\u7a7a\u65f6\uff0c\u76ee\u6807\u7ebf\u7d22\u5fc5\u987b\u4e3a\u7a7a\u3002", "VersionCopySchemePlugin_5", "epm-eb-formplugin"), 3000);
                                    return;
                                }
                            }
                        }
                        fillEntryEntity(list, key);
                    }

                    break;
                case MEMBER:
                    Object returnData = evt.getReturnData();
                    String currentDimNumber = getCurrentDimNumber();
                    if (StringUtils.isEmpty(currentDimNumber)) {
                        return;
                    }
                    if (returnData instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
                        int currentIndex = getCurrentIndex();
                        if (currentIndex < 0) {
                            log.info("index is null");
                            return;
                        }
                        // An empty return clears the row: its condition is dropped from the cache
                        // and the member and view cells are blanked. DataType and BudgetPeriod
                        // rows refuse this with a tip and keep their members.
                        if (CollectionUtils.isEmpty(result)) {

                            List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                            String dimNumber = getCurrentDimNumber();
                            if (DEFAULT_DIM.contains(dimNumber)) {
                                getView().showTipNotification(ResManager.loadKDString("\u9884\u7f6e\u7ef4\u5ea6\u5206\u5f55\u4e0d\u80fd\u5220\u9664\u3002", "VersionCopySchemePlugin_20", "epm-eb-formplugin"));
                                break;
                            }

                            if (versionCopyConditionDtos == null || versionCopyConditionDtos.isEmpty() || StringUtils.isEmpty(dimNumber)) {
                                return;
                            }
                            VersionCopyConditionDto needRemove = null;
                            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                                if (versionCopyConditionDto.getDimNumber().equals(dimNumber)) {
                                    needRemove = versionCopyConditionDto;
                                    break;
                                }
                            }
                            if (needRemove != null) {
                                versionCopyConditionDtos.remove(needRemove);
                                cacheVersionCopyConditions(versionCopyConditionDtos);
                            }
                            getModel().setValue(MEMBER, null, currentIndex);
                            getModel().setValue(DIMVIEW, null, currentIndex);
                            return;
                        }
                        // The member text lists each pick as its name plus its range name, each
                        // followed by a semicolon; the last semicolon is cut off. Picks A with
                        // range X and B with range Y give "AX;BY".
                        StringBuilder stringBuilder = new StringBuilder();
                        Long viewId = 0L;
                        List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                        String dimNumber = getCurrentDimNumber();
                        VersionCopyConditionDto history = null;
                        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos) && StringUtils.isNotEmpty(dimNumber)) {
                            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                                if (versionCopyConditionDto.getDimNumber().equals(dimNumber)) {
                                    history = versionCopyConditionDto;
                                    break;
                                }
                            }
                        }

                        // Reuses the row's cached condition if there is one, or creates one from
                        // the first pick's dimNumber and appends it. The view id stored is the one
                        // on the last pick. The pick's conditions replace the old ones instead of
                        // being added to them.
                        List<MemberCondition> conditions = new ArrayList<>(result.size());
                        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
                        for (ListSelectedRow listSelectedRow : result) {
                            Map<String, Object> dataMap = listSelectedRow.getDataMap();
                            RangeEnum scope = RangeEnum.getRangeByVal((String) dataMap.get("scope"));
                            stringBuilder.append(dataMap.get("name"));
                            if (scope != null) {
                                stringBuilder.append(scope.getName());
                            }
                            stringBuilder.append(";");
                            viewId = IDUtils.toLong(dataMap.get("viewid"));
                            if (history == null) {
                                history = new VersionCopyConditionDto();
                                history.setDimNumber((String) dataMap.get("dimNumber"));
                                if (modelCacheHelper != null) {
                                    Dimension dimension = modelCacheHelper.getDimension(history.getDimNumber());
                                    if (dimension != null) {
                                        history.setDimId(dimension.getId());
                                    }
                                }
                                versionCopyConditionDtos.add(history);
                            }
                            history.setViewId(viewId);
                            conditions.add(new MemberCondition(IDUtils.toLong(dataMap.get("memberid")),
                                    String.valueOf(dataMap.get("number")),
                                    String.valueOf(dataMap.get("name")),
                                    null,
                                    (String) dataMap.get("scope")));
                        }
                        if (history != null) {
                            history.setConditions(conditions);
                        }
                        // The list read from the cache leaves out variation entries, so writing it
                        // back stores only the non-variation conditions.
                        cacheVersionCopyConditions(versionCopyConditionDtos);
                        String string = stringBuilder.toString();
                        String substring = string.substring(0, string.length() - 1);
                        getModel().setValue(MEMBER, substring, currentIndex);
                        getModel().setValue(DIMVIEW, viewId, currentIndex);
                    }
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#closedCallBack", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setViewEnable(MODEL);
        for (String s : CopyConstent.f7_key) {
            getView().setVisible(false, "src_" + s);
            getView().setVisible(false, "tar_" + s);
        }
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u5b58\u5728\u3002", "VersionCopySchemePlugin_6", "epm-eb-formplugin"));
            return;
        }
        getModel().setValue(MODEL, modelId);
        getPageCache().put(MODEL, modelId.toString());
        setSchemeDefaultValue();
        boolean isBGModel = ModelUtil.isBGModel(getModelId());
        // For a model that ModelUtil.isBGModel accepts, the business model field is hidden.
        if (isBGModel) {
            getView().setVisible(false, BUSINESS_MODEL);
        }
    }

    private void setSchemeDefaultValue() {
        // Loads the scheme named by pkid. With no pkid, or no record for it, the form falls back
        // to the defaults, which means the two preset rows.
        Object fid = getView().getFormShowParameter().getCustomParam("pkid");
        if (fid != null) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(fid));
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("eb_versioncopyscheme",
                    SELECT_FILEDS, qFilter.toArray());
            if (dynamicObject != null && dynamicObject.length > 0) {
                setDefaultValue(dynamicObject[0]);
            } else {
                setDefaultValue(null);
            }
        } else {
            setDefaultValue(null);
        }
    }

    /**
     * Model cache for the form's model id; getModelId throws if the form was opened without one.
     */
    private IModelCacheHelper getModelCacheHelper() {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        return orCreate;
    }

    private Long getBizModel() {
        // Id of the chosen business model, or 0 when none is chosen.
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(BUSINESS_MODEL);
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0L;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String name = e.getProperty().getName();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            if (SRC_VERSION.equals(name) || TAR_VERSION.equals(name)) {
                DynamicObject srcVersion = (DynamicObject) getModel().getValue(SRC_VERSION);
                DynamicObject tarVersion = (DynamicObject) getModel().getValue(TAR_VERSION);
                // Equal versions only raise a tip here and leave the scheme number alone.
                // Otherwise a fresh number is built from the pair. The save check repeats the
                // equality rule.
                if (srcVersion != null && tarVersion != null) {
                    if (tarVersion.getLong("id") == srcVersion.getLong("id")) {
                        getView().showTipNotification(ResManager.loadKDString("\u76ee\u6807\u7248\u672c\u548c\u6e90\u7248\u672c\u4e0d\u5141\u8bb8\u76f8\u540c\u3002",
                                "VersionCopySchemePlugin_7", "epm-eb-formplugin"));
                        return;
                    }
                    setNumberAndName();
                }
            } else if (EFFECTIVE_DATE.equals(name) || EXPRIATION_DATE.equals(name)) {
                // The expiry date is moved to 23:59:59 of its day so the whole last day counts.
                // The effective date is moved to midnight only while no expiry date is set.
                if (getModel().getValue(EXPRIATION_DATE) != null) {
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime((Date) getModel().getValue(EXPRIATION_DATE));
                    endTime.set(Calendar.HOUR_OF_DAY, 23);
                    endTime.set(Calendar.MINUTE, 59);
                    endTime.set(Calendar.SECOND, 59);
                    getModel().setValue(EXPRIATION_DATE, endTime.getTime());
                } else {
                    if (getModel().getValue(EFFECTIVE_DATE) != null) {
                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime((Date) getModel().getValue(EFFECTIVE_DATE));
                        endTime.set(Calendar.HOUR_OF_DAY, 0);
                        endTime.set(Calendar.MINUTE, 0);
                        endTime.set(Calendar.SECOND, 0);
                        getModel().setValue(EFFECTIVE_DATE, endTime.getTime());
                    }
                }
            } else if (SCHEME_TYPE.equals(name)) {
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                // Type value 0 clears both dates and refreshes the effective date field.
                if ("0".equals(newValue)) {
                    getModel().setValue(EFFECTIVE_DATE, null);
                    getModel().setValue(EXPRIATION_DATE, null);
                    getView().updateView(EFFECTIVE_DATE);
                }

                // Type value 1 removes the Entity row, because the data validation picker excludes
                // Entity too. A built change event from true to false runs viriationValueChange's
                // uncheck path, which hides and clears any Entity variation fields. Any cached
                // Entity condition is dropped as well.
                if ("1".equals(newValue)) {
                    List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                    if (CollectionUtils.isNotEmpty(entryEntity)) {
                        int index = 0;
                        for (DynamicObject dynamicObject : entryEntity) {
                            DynamicObject dimDyn = dynamicObject.getDynamicObject(DIM);
                            if (dimDyn != null && SysDimensionEnum.Entity.getNumber().equals(dimDyn.getString("number"))) {
                                getModel().deleteEntryRow(ENTRYENTITY, index);
                                PropertyChangedArgs args = new PropertyChangedArgs(
                                        new DataEntityProperty(new PropertyDescriptor("chkaddnew", null, null), 0),
                                        new ChangeData[]{
                                                new ChangeData(0, new DynamicObject(),
                                                        true, false)
                                        });
                                viriationValueChange(args, SysDimensionEnum.Entity.getNumber());
                                break;
                            }
                            index++;
                        }
                        if (null == versionCopyConditionDtos || versionCopyConditionDtos.isEmpty()) {
                            return;
                        }
                        Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream().filter(x -> x.getDimNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
                        if (first.isPresent()) {
                            versionCopyConditionDtos.remove(first.get());
                            cacheVersionCopyConditions(versionCopyConditionDtos);
                        }
                    }
                }

            } else if (BUSINESS_MODEL.equals(name)) {
                // A new business model voids everything picked under the old one: org view, rows
                // (back to the two preset rows), trails, versions and cached conditions. Every
                // variation field in the map is also cleared and hidden.
                getModel().setValue(ORG_VIEW, null);
                getView().updateView(ORG_VIEW);
                fillEntryByScheme(null);
                fillEntryEntity(new ListSelectedRowCollection(), SRC_TRIAL_NAME);
                fillEntryEntity(new ListSelectedRowCollection(), TAR_TRIAL_NAME);
                getModel().setValue(SRC_VERSION, null);
                getModel().setValue(TAR_VERSION, null);
                cacheVersionCopyConditions(null);
                String cacheInfo = getPageCache().get("cache_dimWithF7Key");
                if (StringUtils.isNotEmpty(cacheInfo)) {
                    Map<String, String> cacheInfoMap = (Map<String, String>) JSONUtils.parse(cacheInfo, Map.class);
                    for (String value : cacheInfoMap.values()) {
                        getModel().setValue("src_" + value, null);
                        getModel().setValue("tar_" + value, null);
                        getView().setVisible(false, "src_" + value, "tar_" + value);
                    }
                }
            } else if (name.equals(DATATYPE_NAME) || name.equals(PERIOD_NAME) || name.equals(TAR_TRIAL_NAME) || name.equals(SRC_TRIAL_NAME)) {
                // Acts only when one of these text fields is cleared. It then sets the field to
                // null and deletes the matching entry; the source trail entry is the default
                // target of the delete.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue != null && !"".equals(newValue)) {
                    return;
                }
                getModel().setValue(name, null);
                String entKey = ENT_SRC_TRIAL;
                if (name.equals(DATATYPE_NAME)) {
                    entKey = ENT_DATATYPE;
                } else if (name.equals(PERIOD_NAME)) {
                    entKey = ENT_PERIOD;
                } else if (name.equals(TAR_TRIAL_NAME)) {
                    entKey = ENT_TAR_TRIAL;
                }
                getModel().deleteEntryData(entKey);
            } else if (MEMBER.equals(name)) {
                // Clearing a member cell by hand keeps the dimension's cached condition but
                // empties its view and conditions. It takes the variation flag from the row and
                // blanks the row's view cell.
                String dimNumber = getCurrentDimNumber();
                if (!StringUtils.isNotEmpty(dimNumber)) return;
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isNotEmpty(newValue)) {
                    return;
                }
                List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                if (CollectionUtils.isEmpty(versionCopyConditionDtos)) return;
                Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream().filter(x -> x.getDimNumber().equals(dimNumber)).findFirst();
                if (first.isPresent()) {
                    DynamicObject dynamicObject = entryEntity.get(getCurrentIndex());
                    VersionCopyConditionDto versionCopyConditionDto = first.get();
                    versionCopyConditionDto.setViewId(null);
                    versionCopyConditionDto.setConditions(null);
                    versionCopyConditionDto.setVariation(dynamicObject.getBoolean("variation"));
                    cacheVersionCopyConditions(versionCopyConditionDtos);
                    getModel().setValue(DIMVIEW, null, getCurrentIndex());
                }
            } else if (DIM.equals(name)) {
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
                // Switching a row from one dimension to another drops the old dimension's
                // condition and blanks the member and view cells. Choosing a dimension for an
                // empty row skips this step.
                if (newValue != null && oldValue != null && !newValue.getString("number").equals(oldValue.getString("number"))) {
                    List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                    if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                        Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream().filter(x -> x.getDimNumber().equals(oldValue.getString("number"))).findFirst();
                        if (first.isPresent()) {
                            VersionCopyConditionDto versionCopyConditionDto = first.get();
                            versionCopyConditionDtos.remove(versionCopyConditionDto);
                            cacheVersionCopyConditions(versionCopyConditionDtos);
                            getModel().setValue(MEMBER, null, changeData.getRowIndex());
                            getModel().setValue(DIMVIEW, null, changeData.getRowIndex());
                        }
                    }
                }

                // Metric cannot be a variation dimension, so its checkbox is disabled. Every new
                // dimension resets the checkbox to false.
                if (newValue != null) {
                    getView().setEnable(!(SysDimensionEnum.Metric.getNumber().equals(newValue.getString("number"))),
                            changeData.getRowIndex(), new String[]{"variation"});
                    getModel().setValue("variation", false, changeData.getRowIndex());
                }
            } else if ("variation".equals(name)) {
                String dimNumber = getCurrentDimNumber();
                viriationValueChange(e, dimNumber);
            }

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#propertyChanged", ex);
        }
    }

    /**
     * Runs when a row's variation box changes. Checking it blanks and locks the row's member and
     * dimension cells and gives the dimension a src_/tar_ field pair. Unchecking it unlocks the
     * cells, then hides and clears that pair and drops its cached views. Nothing happens without a
     * dimension number or an actual change. The updated map is written back to cache_dimWithF7Key.
     */
    private void viriationValueChange(PropertyChangedArgs e, String dimNumber) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (dimNumber == null || StringUtils.isEmpty(dimNumber)) return;
        if (newValue != null && !newValue.equals(changeData.getOldValue())) {
            if (StringUtils.isNotEmpty(dimNumber)) {
                String cacheInfo = getPageCache().get("cache_dimWithF7Key");
                Map<String, String> dimWithF7KeyMap = new HashMap<>(50);
                if (cacheInfo != null) {
                    dimWithF7KeyMap = (Map<String, String>) JSONUtils.parse(cacheInfo, Map.class);
                }
                if (newValue instanceof Boolean) {
                    getModel().setValue(MEMBER, null, getCurrentIndex());
                    getView().setEnable(!(Boolean) newValue, getCurrentIndex(),
                            new String[]{MEMBER});
                    getView().setEnable(!(Boolean) newValue, getCurrentIndex(),
                            new String[]{DIM});
                    getModel().setValue(DIMVIEW, null, getCurrentIndex());

                    if (((boolean) newValue)) {
                        // System dimensions have fixed fields named after their lowercased number.
                        // Any other dimension takes the first pool key containing customize that
                        // no dimension holds yet, and its fields are retitled with that
                        // dimension's name. If all such keys are taken, a business exception is
                        // thrown.
                        SysDimensionEnum enumByBcmTreeNumber = SysDimensionEnum.getEnumByNumberIgnoreCase(dimNumber);
                        if (enumByBcmTreeNumber != null) {
                            dimWithF7KeyMap.put(dimNumber, enumByBcmTreeNumber.getNumber().toLowerCase(Locale.ROOT));
                            getView().setVisible(true , "src_" + dimNumber.toLowerCase(Locale.ROOT));
                            getView().setVisible(true ,"tar_" + dimNumber.toLowerCase(Locale.ROOT));
                        } else {
                            Collection<String> values = dimWithF7KeyMap.values();
                            Optional<String> customize = CopyConstent.f7_key.stream().filter(x -> !values.contains(x) && x.contains("customize")).findFirst();
                            if (!customize.isPresent()) {
                                throw new KDBizException(ResManager.loadKDString("\u5143\u6570\u636e\u9884\u7f6e\u7ef4\u5ea6\u4e0d\u8db3\u3002", "VersionCopySchemePlugin_22", "epm-eb-formplugin"));
                            }
                            String s = customize.get().toLowerCase(Locale.ROOT);
                            dimWithF7KeyMap.put(dimNumber, s);
                            getView().setVisible(true,"src_" + s);
                            getView().setVisible(true,"tar_" + s);
                            updateDimTitle(dimNumber, s, "src_");
                            updateDimTitle(dimNumber, s, "tar_");
                        }
                    } else {
                        // The removed map value is the field suffix, so the fields are cleared by
                        // that suffix and handelViewCache gets the suffix, not the dimension
                        // number.
                        String remove = dimWithF7KeyMap.remove(dimNumber);
                        if (StringUtils.isNotEmpty(remove)) {
                            getView().setVisible(false,"src_" + remove.toLowerCase(Locale.ROOT));
                            getView().setVisible(false,"tar_" + remove.toLowerCase(Locale.ROOT));
                            getModel().setValue("src_" + remove.toLowerCase(Locale.ROOT), null);
                            getModel().setValue("tar_" + remove.toLowerCase(Locale.ROOT), null);
                            handelViewCache(remove);
                        }
                    }
                }
                getPageCache().put("cache_dimWithF7Key", JSONUtils.toString(dimWithF7KeyMap));
            }
        }
    }

    /**
     * Sets the caption of a src_ or tar_ field to the dimension's name, so a shared customize
     * field shows the dimension it now stands for.
     */
    private void updateDimTitle(String dimNumber, String s, String srcPrefix) {
        BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(srcPrefix + s);
        if (basedataEdit != null) {
            Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
            if (dimension != null) {
                basedataEdit.setCaption(new LocaleString(dimension.getName()));
            }
        }

    }

    /**
     * Index of the first selected grid row, or -1 when nothing is selected or the grid is missing.
     * Callers treat a negative index as no row.
     */
    private int getCurrentIndex() {
        EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
        if (entryGrid != null) {
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                return selectRows[0];
            }
        }
        log.info("currentIndexRow is null");
        return -1;
    }

    /**
     * Adds a filter on the form's model to the business model field's own filters, then appends
     * them to the list picker's filters.
     */
    public void bizmoelSelect(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) getControl(BUSINESS_MODEL)).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>(16);
        }
        filters.add(new QFilter("model.id", "=", getModelId()));
        showParameter.getListFilterParameter().getQFilters().addAll(filters);
    }

    private void setNumberAndName() {
        DynamicObject srcVersion = (DynamicObject) getModel().getValue(SRC_VERSION);
        DynamicObject tarVersion = (DynamicObject) getModel().getValue(TAR_VERSION);
        getModel().setValue(SCHEME_NUM, getOnlyNumber(srcVersion, tarVersion));
    }

    /**
     * Builds the scheme number as source number-copy-target number-sequence. The sequence comes
     * from the newest scheme with the same pair, plus one, padded to three digits. With numbers V1
     * and V2 the prefix "V1-copy-V2-" is 11 characters, so the last number "V1-copy-V2-003" is
     * read from index 12 as "03", which becomes 4 and then "004". With no earlier scheme it is
     * "001". On any failure null is returned after dealException.
     */
    private String getOnlyNumber(DynamicObject srcVersion, DynamicObject tarVersion) {
        try {
            List<QFilter> qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter(SRC_VERSION, "=", srcVersion.getLong("id")));
            qFilters.add(new QFilter(TAR_VERSION, "=", tarVersion.getLong("id")));
            StringBuilder startNumber = new StringBuilder(srcVersion.getString("number"));
            startNumber.append("-").append("copy").append("-").append(tarVersion.getString("number")).append("-");
            String numberIndex = "001";
            DynamicObjectCollection existing = QueryServiceHelper.query("eb_versioncopyscheme",
                    SCHEME_NUM, qFilters.toArray(new QFilter[0]), "createdate desc", 1);
            if (existing.size() > 0) {
                String preNumber = existing.get(0).getString(SCHEME_NUM);
                int startIndex = startNumber.toString().length() + 1;
                numberIndex = String.valueOf(Integer.parseInt(preNumber.substring(startIndex)) + 1);
            }

            StringBuilder midNumber = new StringBuilder();
            // Left-pads with zeros to three digits; a sequence of three or more digits is used as
            // is.
            for (int i = 0; i < 3 - numberIndex.length(); i++) {
                midNumber.append(0);
            }
            midNumber.append(numberIndex);
            startNumber.append(midNumber);
            return startNumber.toString();
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#getOnlyNumber", ex);
            return null;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            String dimNumber = getCurrentDimNumber();
            if (DEFAULT_DIM.contains(dimNumber)) {
                getView().showTipNotification(ResManager.loadKDString("\u9884\u7f6e\u7ef4\u5ea6\u5206\u5f55\u4e0d\u80fd\u5220\u9664\u3002", "VersionCopySchemePlugin_20", "epm-eb-formplugin"));
                args.setCancel(true);
            }
            getPageCache().put("deleteDim", dimNumber);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            String deleteDim = getPageCache().get("deleteDim");
            if (!DEFAULT_DIM.contains(deleteDim)) {
                List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty()) {
                    Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream().filter(x -> x.getDimNumber().equals(deleteDim)).findFirst();
                    if (first.isPresent()) {
                        versionCopyConditionDtos.remove(first.get());
                        cacheVersionCopyConditions(versionCopyConditionDtos);
                    }
                }
                getPageCache().remove("deleteDim");
            }
            String cacheInfo = getPageCache().get("cache_dimWithF7Key");
            if (cacheInfo != null && StringUtils.isNotEmpty(deleteDim)) {
                Map<String, String> dimWithF7KeyMap = (Map<String, String>) JSONUtils.parse(cacheInfo, Map.class);
                String f7Key = dimWithF7KeyMap.get(deleteDim);
                if (StringUtils.isNotEmpty(f7Key)) {
                    getModel().setValue("src_" + f7Key, null);
                    getModel().setValue("tar_" + f7Key, null);
                    getView().setVisible(false, "tar_" + f7Key, "src_" + f7Key);
                    dimWithF7KeyMap.remove(deleteDim);
                    getPageCache().put("cache_dimWithF7Key", JSONUtils.toString(dimWithF7KeyMap));
                }

            }
            handelViewCache(deleteDim);
        }
    }

    /**
     * Drops the cached views for the src_ and tar_ fields of the lowercased name given. It does
     * nothing for an empty name or an empty map.
     */
    private void handelViewCache(String deleteDim) {
        if (StringUtils.isEmpty(deleteDim)) return;
        String viewInfo = getPageCache().get("cacheMemberView");
        if (StringUtils.isNotEmpty(viewInfo)) {
            Map<String, Long> viewMap = (Map<String, Long>) JSONUtils.parse(viewInfo, Map.class);
            if (viewMap.isEmpty()) {
                return;
            }
            viewMap.remove("src_" + deleteDim.toLowerCase(Locale.ROOT));
            viewMap.remove("tar_" + deleteDim.toLowerCase(Locale.ROOT));
            getPageCache().put("cacheMemberView", JSONUtils.toString(viewMap));
        }
    }


    private void writeLog() {
        // The description text takes the scheme's current name as its one format argument.
        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u4fdd\u5b58", "VersionCopySchemePlugin_17", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("\u65b9\u6848\u540d\u79f0\uff1a%1$s\u5df2\u4fdd\u5b58\u3002", "VersionCopySchemePlugin_18", "epm-eb-formplugin");
        OrmLocaleValue value = (OrmLocaleValue) getModel().getValue(SCHEME_NAME);
        OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(),
                this.getView().getFormShowParameter().getFormId(), null, "save", opName, opDescription, new String[]{value.getLocaleValue()});
    }

    /**
     * Writes the form into a new record, or into the stored one when pkid is set. A copy scheme
     * keeps no dates and no org view. Trail entries are rebuilt from their member ids. The merged
     * condition list goes to the member JSON only when it is not empty, so an edit with no
     * conditions keeps the stored JSON. The save and the member reference write share one required
     * transaction.
     */
    private void buildUpdateData(Object fid, String schemeType) {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
            if (fid != null) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "eb_versioncopyscheme");
            }
            dynamicObject.set(BUSINESS_MODEL, getModel().getValue(BUSINESS_MODEL));
            dynamicObject.set(MODEL, getModel().getValue(MODEL));
            dynamicObject.set(SCHEME_NAME, getModel().getValue(SCHEME_NAME));
            dynamicObject.set(SCHEME_TYPE, getModel().getValue(SCHEME_TYPE));
            dynamicObject.set(SCHEME_NUM, getModel().getValue(SCHEME_NUM));
            dynamicObject.set(EFFECTIVE_DATE, getModel().getValue(EFFECTIVE_DATE));
            dynamicObject.set(EXPRIATION_DATE, getModel().getValue(EXPRIATION_DATE));
            dynamicObject.set(DATA_LOCK, getModel().getValue(DATA_LOCK));
            dynamicObject.set(SRC_VERSION, getModel().getValue(SRC_VERSION));
            dynamicObject.set(TAR_VERSION, getModel().getValue(TAR_VERSION));
            dynamicObject.set(MODIFIER, UserUtils.getUserId());
            dynamicObject.set(MODIFY_TIME, new Date());
            dynamicObject.set(ORG_VIEW, getModel().getValue(ORG_VIEW));

            if (SchemeTypeEnum.COPY_SCHEME.getValue().equals(schemeType)) {
                dynamicObject.set(EFFECTIVE_DATE, null);
                dynamicObject.set(EXPRIATION_DATE, null);
                dynamicObject.set(ORG_VIEW, null);
            }
            DynamicObjectCollection srcTrialRows = new DynamicObjectCollection();
            fillSrcTrialEntity(srcTrialRows);
            dynamicObject.set(ENT_SRC_TRIAL, srcTrialRows);
            DynamicObjectCollection tarTrialRows = new DynamicObjectCollection();
            fillTarTrialEntity(tarTrialRows);
            dynamicObject.set(ENT_TAR_TRIAL, tarTrialRows);

            //普通维度条件与差异维度的源、目标条件合并后存入json
            List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos(getModel());
            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                dynamicObject.set(DIMMEMBERJSON, SerializationUtils.toJsonString(versionCopyConditionDtos));
            }
            try (TXHandle th = TX.required()) {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                //增加方案与成员的引用关系
                saveMemberQuote(dynamicObject);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#buildUpdateData", ex);
        }
    }

    private void saveMemberQuote(DynamicObject versionCopy) {
        // Records the members this scheme refers to, through VersionCopyQuoteUtils, inside the
        // caller's transaction.
        VersionCopyQuoteUtils.get().saveMemberQuote(new DynamicObject[]{versionCopy});
    }


    /**
     * Copies only target trail rows that hold a member into the new collection; a row whose member
     * id is 0 is skipped.
     */
    private void fillTarTrialEntity(DynamicObjectCollection tarTrialRows) {
        DynamicObjectCollection tartrialObj = getModel().getEntryEntity(ENT_TAR_TRIAL);
        if (CollectionUtils.isEmpty(tartrialObj)) {
            return;
        }
        for (DynamicObject dynamicObject : tartrialObj) {
            DynamicObject row = new DynamicObject(tartrialObj.getDynamicObjectType());
            long tarTrialId = dynamicObject.getLong(TAR_TRIAL + ".id");
            if (tarTrialId != 0) {
                row.set(TAR_TRIAL, tarTrialId);
                tarTrialRows.add(row);
            }
        }
    }

    /**
     * Copies only source trail rows that hold a member into the new collection; a row whose member
     * id is 0 is skipped.
     */
    private void fillSrcTrialEntity(DynamicObjectCollection srcTrialRows) {
        DynamicObjectCollection srctrialObj = getModel().getEntryEntity(ENT_SRC_TRIAL);
        if (CollectionUtils.isEmpty(srctrialObj)) {
            return;
        }
        for (DynamicObject dynamicObject : srctrialObj) {
            DynamicObject row = new DynamicObject(srctrialObj.getDynamicObjectType());
            long srcTrialId = dynamicObject.getLong(SRC_TRIAL + ".id");
            if (srcTrialId != 0) {
                row.set(SRC_TRIAL, srcTrialId);
                srcTrialRows.add(row);
            }
        }
    }

    /**
     * Opens the multi-member picker for a row's dimension. The picks already cached for that
     * dimension are preselected, each with its range read as an integer, and the last view is
     * reused. The result returns under the MEMBER action. It shows a tip and does not open without
     * a business model.
     */
    private void openMulSelectPage(String dimNumber) {
        List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
        Map<Long, Integer> selectIds = new HashMap<>(16);
        Long viewId = 0L;
        if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty()) {
            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream().filter(x -> x.getDimNumber().equals(dimNumber)).findFirst();
            if (first.isPresent()) {
                VersionCopyConditionDto versionCopyConditionDto = first.get();
                viewId = versionCopyConditionDto.getViewId();
                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                if (CollectionUtils.isNotEmpty(conditions)) {
                    for (MemberCondition condition : conditions) {
                        selectIds.put(IDUtils.toLong(condition.getId()), Integer.parseInt(condition.getRange()));
                    }
                }
            }
        }

        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId,
                NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());

        DynamicObject businessModelDyn = (DynamicObject) getModel().getValue(BUSINESS_MODEL);
        if (businessModelDyn == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u6a21\u578b\u3002",
                    "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            return;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessModelDyn.getLong("id")), "eb_businessmodel");
            f7Param.setBusModelId(dynamicObject.getLong("id"));
        }
        f7Param.setSelectIds(selectIds);
        f7Param.setCanSelectRoot(false);
        f7Param.setReturnAllData(true);
        // The picker requires a selection and checks permissions; the closedCallBack MEMBER branch
        // still clears the row if it gets an empty result.
        f7Param.setMustSelected(true);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        f7Param.setVerifyPermission(true);
        f7Param.setEnableView(true);
        f7Param.setViewId(viewId);
        f7Param.setRangeType(F7RangeTypeEnum.ALL);
        NewF7Utils.openF8(getView(), f7Param, new CloseCallBack(this, MEMBER));
    }

    /**
     * Opens a multi-select picker for a trail field. Current picks are preselected and only leaves
     * are allowed when isLeaf is true. Roots are excluded and full row data is returned for the
     * leaf checks in closedCallBack.
     */
    private void openF7Page(String dimNumber, String key, boolean isLeaf) {
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        DynamicObject businessModelDyn = (DynamicObject) getModel().getValue(BUSINESS_MODEL);
        if (businessModelDyn == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u6a21\u578b\u3002", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            return;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessModelDyn.getLong("id")), "eb_businessmodel");
            f7Param.setBusModelId(dynamicObject.getLong("id"));
        }

        Set<Long> echoIds = getEchoIds(key);
        f7Param.setSelectIds(echoIds);
        f7Param.setOnlySelLeaf(isLeaf);
        f7Param.setCanSelectRoot(false);
        f7Param.setReturnAllData(true);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        // For audit trails, disabled members are shown too. The target trail hides the
        // BudgetOccupation member unless it is already among the preselected ids.
        if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            f7Param.setShowNotEnable(true);
            f7Param.setHideDecompose(false);
            Member budgetOccupation = this.getModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, "BudgetOccupation");
            if (TAR_TRIAL_NAME.equals(key)) {
                if (CollectionUtils.isNotEmpty(echoIds) && budgetOccupation != null) {
                    if (!echoIds.contains(budgetOccupation.getId())) {
                        f7Param.addCustomFilter(new QFilter("number", "!=", "BudgetOccupation"));
                    }
                } else if (CollectionUtils.isEmpty(echoIds)) {
                    f7Param.addCustomFilter(new QFilter("number", "!=", "BudgetOccupation"));
                }
            }

        }

        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, key));
    }

    /**
     * Member ids already on the entry that backs the given text field, in row order; the linked
     * set also removes repeats. Null ids are removed, and an unknown key yields an empty set.
     */
    private Set<Long> getEchoIds(String key) {
        Set<Long> ids = new LinkedHashSet<>();
        DynamicObjectCollection values = null;
        String field = null;
        if (DATATYPE_NAME.equals(key)) {
            field = "datatype.id";
            values = getModel().getEntryEntity(ENT_DATATYPE);

        } else if (PERIOD_NAME.equals(key)) {
            field = "period.id";
            values = getModel().getEntryEntity(ENT_PERIOD);

        } else if (SRC_TRIAL_NAME.equals(key)) {
            field = "srctrial.id";
            values = getModel().getEntryEntity(ENT_SRC_TRIAL);

        } else if (TAR_TRIAL_NAME.equals(key)) {
            field = "tartrial.id";
            values = getModel().getEntryEntity(ENT_TAR_TRIAL);
        }

        if (values == null || values.size() == 0) {
            return ids;
        }
        for (DynamicObject value : values) {
            ids.add(IDUtils.toLong(value.get(field)));
        }
        ids.remove(null);
        return ids;

    }

    /**
     * True only if every returned row carries an isleaf value of true; a row with no data map or
     * no isleaf fails.
     */
    private boolean checkReturnData(ListSelectedRowCollection list) {
        for (ListSelectedRow listSelectedRow : list) {
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            if (dataMap == null || dataMap.get("isleaf") == null) {
                return false;
            }
            boolean isleaf = (boolean) dataMap.get("isleaf");
            if (!isleaf) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the entry behind a text field with the picked rows and writes their names, joined
     * by commas, into the field; picks A and B give "A,B". An empty list clears the entry and sets
     * the text to null.
     */
    private void fillEntryEntity(ListSelectedRowCollection list, String key) {
        List<String> name = new ArrayList<>(16);
        int rowIndex = 0;
        String entity = null;
        String property = null;
        switch (key) {
            case DATATYPE_NAME:
                entity = ENT_DATATYPE;
                property = DATATYPE;
                break;
            case PERIOD_NAME:
                entity = ENT_PERIOD;
                property = PERIOD;
                break;
            case SRC_TRIAL_NAME:
                entity = ENT_SRC_TRIAL;
                property = SRC_TRIAL;
                break;
            case TAR_TRIAL_NAME:
                entity = ENT_TAR_TRIAL;
                property = TAR_TRIAL;
                break;
        }
        getModel().deleteEntryData(entity);
        if (list.size() == 0) {
            getModel().setValue(key, null);
            return;
        }
        // One row per pick is created first, then each pick's key is written to its row by
        // position.
        int[] index = getModel().batchCreateNewEntryRow(entity, list.size());
        getModel().beginInit();
        for (ListSelectedRow row : list) {
            name.add(row.getName());
            getModel().setValue(property, row.getPrimaryKeyValue(), index[rowIndex]);
            rowIndex++;
        }
        getModel().endInit();
        getModel().setValue(key, String.join(",", name));
    }

    private void setDefaultValue(DynamicObject dynamicObject) {
        // Copies a loaded scheme onto the form, or builds the default rows when given null. Rows,
        // trails and versions are set after the business model because propertyChanged clears all
        // of them when the business model changes.
        try {
            if (dynamicObject != null) {
                getModel().setValue(MODEL, dynamicObject.getDynamicObject(MODEL).getLong("id"));
                getModel().setValue(BUSINESS_MODEL, dynamicObject.getDynamicObject(BUSINESS_MODEL).getLong("id"));
                getModel().setValue(SCHEME_NAME, dynamicObject.getLocaleString(SCHEME_NAME));
                getModel().setValue(SCHEME_NUM, dynamicObject.getString(SCHEME_NUM));
                getModel().setValue(SCHEME_TYPE, dynamicObject.getInt(SCHEME_TYPE));
                getModel().setValue(DATA_LOCK, dynamicObject.getBoolean(DATA_LOCK));
                fillEntryByScheme(dynamicObject);
                setTextValue(dynamicObject, ENT_SRC_TRIAL, SRC_TRIAL_NAME, SRC_TRIAL, "srctrial.name", "srctrial.id");
                setTextValue(dynamicObject, ENT_TAR_TRIAL, TAR_TRIAL_NAME, TAR_TRIAL, "tartrial.name", "tartrial.id");
                getModel().setValue(TAR_VERSION, dynamicObject.getDynamicObject(TAR_VERSION).getLong("id"));
                getModel().setValue(SRC_VERSION, dynamicObject.getDynamicObject(SRC_VERSION).getLong("id"));
                getModel().setValue(EFFECTIVE_DATE, dynamicObject.getDate(EFFECTIVE_DATE));
                getModel().setValue(EXPRIATION_DATE, dynamicObject.getDate(EXPRIATION_DATE));
                getModel().setValue(BILL_STATUS, dynamicObject.getInt(BILL_STATUS));
                DynamicObject orgViewDyn = dynamicObject.getDynamicObject(ORG_VIEW);
                if (orgViewDyn != null) {
                    getModel().setValue(ORG_VIEW, dynamicObject.getDynamicObject(ORG_VIEW).getLong("id"));
                } else if (orgViewDyn == null && SchemeTypeEnum.DATA_VALIDATION.getValue().equals(dynamicObject.getString(SCHEME_TYPE))) {
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(dynamicObject.getDynamicObject(MODEL).getLong("id"));
                    Long id = modelCacheHelper.getViewByBusModelAndDimNumber(dynamicObject.getDynamicObject(BUSINESS_MODEL).getLong("id"), SysDimensionEnum.Entity.getNumber());
                    getModel().setValue(ORG_VIEW, id);
                }

                int billStatus = dynamicObject.getInt(BILL_STATUS);
                // A bill status of 1 locks the versions and the org view. Editing any stored
                // scheme also locks the business model and the scheme type.
                if (billStatus == 1) {
                    setViewEnable(SRC_VERSION);
                    setViewEnable(TAR_VERSION);
                    setViewEnable(ORG_VIEW);
                }
                Object fid = getView().getFormShowParameter().getCustomParam("pkid");
                if (fid != null) {
                    setViewEnable(BUSINESS_MODEL);
                    setViewEnable(SCHEME_TYPE);
                }

            } else {
                fillEntryByScheme(null);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#setDefaultValue", ex);
        }
    }

    /**
     * Rebuilds the grid. With no scheme it makes the two preset rows with locked dimension cells.
     * A scheme without member JSON is read from the old period and data type entries. Otherwise
     * the JSON is split by type: normal and source items become rows, only normal items go to the
     * condition cache, and source and target items fill the variation fields.
     */
    private void fillEntryByScheme(DynamicObject dynamicObject) {
        try {
            EntryGrid entryGrid = getControl(ENTRYENTITY);
            if (entryGrid == null) return;
            IDataModel dataModel = getModel();
            dataModel.deleteEntryData(ENTRYENTITY);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            int index = 0;
            if (dynamicObject == null) {
                dataModel.batchCreateNewEntryRow(ENTRYENTITY, 2);
                for (String dimNumber : DEFAULT_DIM) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                    getModel().setValue(DIM, dimension.getId(), index);
                    getView().setEnable(false, index, new String[]{DIM});
                    index++;
                }
            } else {
                String dimJson = dynamicObject.getString(DIMMEMBERJSON);
                if (StringUtils.isEmpty(dimJson)) {
                    fillHistoryData(dynamicObject, dataModel, modelCacheHelper, index);
                } else {
                    String json = dynamicObject.getString(DIMMEMBERJSON);
                    if (StringUtils.isNotEmpty(json)) {
                        List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(json, VersionCopyConditionDto.class);
                        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                            // Leaving out target items gives one item per dimension, because each
                            // variation dimension is stored as a source and target pair.
                            List<VersionCopyConditionDto> copyConditionDtos = versionCopyConditionDtos.stream().filter(x -> !CopyConditionTypeEnum.TAR.getCode().equals(x.getType())).collect(Collectors.toList());

                            if (CollectionUtils.isNotEmpty(copyConditionDtos)) {
                                dataModel.batchCreateNewEntryRow(ENTRYENTITY, copyConditionDtos.size());
                                buildNormalConditon(modelCacheHelper, index, copyConditionDtos);
                                copyConditionDtos.removeIf(x -> !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()));
                                cacheVersionCopyConditions(copyConditionDtos);
                            }

                            List<VersionCopyConditionDto> viritionCondition = versionCopyConditionDtos.stream().filter(x -> !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType())).collect(Collectors.toList());

                            Map<String, String> cacheF7KeyMap = new HashMap<>(viritionCondition.size());
                            Map<String, Long> viewMap = new HashMap<>(viritionCondition.size());
                            if (CollectionUtils.isNotEmpty(viritionCondition)) {
                                //为差异维度的源、目标字段赋值，并缓存视图与F7字段映射
                                fillCondition(viritionCondition, cacheF7KeyMap, viewMap);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#fillEntryByScheme", ex);
        }
    }

    /**
     * Fills the src_/tar_ fields from stored variation items and rebuilds both caches. A system
     * dimension uses its lowercased number as the key. A custom dimension reuses a key already
     * mapped to it, so a target item lands in the same pair as its source item; otherwise it takes
     * a free customize key. Each field gets its view and the id of its first condition. Too few
     * customize keys throws a business exception.
     */
    private void fillCondition(List<VersionCopyConditionDto> viritionCondition, Map<String, String> cacheF7KeyMap, Map<String, Long> viewMap) {
        for (VersionCopyConditionDto versionCopyConditionDto : viritionCondition) {
            String dimNumber = versionCopyConditionDto.getDimNumber();
            SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimNumber);
            String f7Key = "";
            if (sysDimensionEnum != null) {
                cacheF7KeyMap.put(dimNumber, sysDimensionEnum.getNumber().toLowerCase(Locale.ROOT));
                getView().setVisible(true, "src_" + dimNumber.toLowerCase(Locale.ROOT));
                getView().setVisible(true, "tar_" + dimNumber.toLowerCase(Locale.ROOT));
                f7Key = dimNumber.toLowerCase(Locale.ROOT);
            } else {
                String s = cacheF7KeyMap.get(dimNumber);
                if (StringUtils.isNotEmpty(s)) {
                    f7Key = s;
                } else {
                    Collection<String> values = cacheF7KeyMap.values();
                    //取未占用的预置自定义维度字段
                    Optional<String> customize = CopyConstent.f7_key.stream().filter(x -> !values.contains(x) && x.contains("customize")).findFirst();
                    if (!customize.isPresent()) {
                        throw new KDBizException(ResManager.loadKDString("\u5143\u6570\u636e\u9884\u7f6e\u7ef4\u5ea6\u4e0d\u8db3\u3002", "VersionCopySchemePlugin_22", "epm-eb-formplugin"));
                    }
                    f7Key = customize.get();
                }
                if (StringUtils.isNotEmpty(f7Key)) {
                    cacheF7KeyMap.put(dimNumber, f7Key);
                    getView().setVisible(true, "src_" + f7Key);
                    getView().setVisible(true, "tar_" + f7Key);
                    updateDimTitle(dimNumber, f7Key, "src_");
                    updateDimTitle(dimNumber, f7Key, "tar_");
                }
            }
            viewMap.put(CopyConditionTypeEnum.SRC.getCode().equals(versionCopyConditionDto.getType()) ? "src_" + f7Key : "tar_" + f7Key, versionCopyConditionDto.getViewId());
            getModel().setValue(CopyConditionTypeEnum.SRC.getCode().equals(versionCopyConditionDto.getType()) ?
                    "src_" + f7Key : "tar_" + f7Key, versionCopyConditionDto.getConditions().get(0).getId());
        }
        getPageCache().put("cacheMemberView", JSONUtils.toString(viewMap));
        getPageCache().put("cache_dimWithF7Key", JSONUtils.toString(cacheF7KeyMap));
    }

    /**
     * Turns the old period and data type entries into conditions. Rows follow DEFAULT_DIM order,
     * so DataType is row 0 and BudgetPeriod is row 1. Each member becomes a condition with the
     * ONLY range, in view 0. Members missing from the cache are skipped, and a row's text is set
     * only if some member resolved.
     */
    private void fillHistoryData(DynamicObject dynamicObject, IDataModel dataModel, IModelCacheHelper modelCacheHelper, int index) {
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, 2);
        versionCopyConditionDtos = new ArrayList<>(2);
        for (String dimNumber : DEFAULT_DIM) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            getModel().setValue(DIM, dimension.getId(), index);
            getView().setEnable(false, index, new String[]{DIM});
            // Any preset dimension other than DataType reads the period entry.
            String entityName = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? ENT_DATATYPE : ENT_PERIOD;
            String idKey = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "datatype.id" : "period.id";
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
            if (!dynamicObjectCollection.isEmpty()) {
                VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                versionCopyConditionDto.setDimId(dimension.getId());
                versionCopyConditionDto.setViewId(0L);
                versionCopyConditionDto.setDimNumber(dimNumber);
                List<MemberCondition> conditions = new ArrayList<>(16);
                List<String> names = new ArrayList<>(16);
                for (DynamicObject object : dynamicObjectCollection) {
                    Member member = modelCacheHelper.getMember(dimNumber, null, object.getLong(idKey));
                    if (member == null)
                        continue;
                    conditions.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(), null, RangeEnum.ONLY.getIndStr()));
                    names.add(member.getName() + RangeEnum.ONLY.getName());
                }
                versionCopyConditionDto.setConditions(conditions);
                versionCopyConditionDtos.add(versionCopyConditionDto);
                if (CollectionUtils.isNotEmpty(names)) {
                    getModel().setValue(MEMBER, String.join(";", names), index);
                }
            }
            index++;
        }
        cacheVersionCopyConditions(versionCopyConditionDtos);
    }

    /**
     * Writes one row per normal or source item, starting at the given row. The dimension cell is
     * locked for preset dimensions and for variation items. Non-variation rows get their view and
     * the names of members found in that view, each with its range name. Variation rows get no
     * member text, and their member cell is locked. Items whose dimension is not in the cache are
     * skipped without using a row.
     */
    private void buildNormalConditon(IModelCacheHelper modelCacheHelper, int index, List<VersionCopyConditionDto> copyConditionDtos) {
        for (VersionCopyConditionDto versionCopyConditionDto : copyConditionDtos) {
            Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
            if (dimension == null) continue;
            getModel().setValue(DIM, dimension.getId(), index);
            getView().setEnable(!DEFAULT_DIM.contains(dimension.getNumber()) && !versionCopyConditionDto.isVariation(), index, new String[]{DIM});
            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
            //给variation赋值
            getModel().setValue("variation", versionCopyConditionDto.isVariation(), index);
            List<String> names = new ArrayList<>(16);
            Long viewId = versionCopyConditionDto.getViewId();
            for (MemberCondition condition : conditions) {
                Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, condition.getNumber());
                if (member == null)
                    continue;
                RangeEnum rangeByNumber = RangeEnum.getRangeByVal(condition.getRange());
                if (rangeByNumber != null) {
                    names.add(member.getName() + rangeByNumber.getName());
                }
            }
            if (!versionCopyConditionDto.isVariation()) {
                getModel().setValue(DIMVIEW, viewId, index);
                if (CollectionUtils.isNotEmpty(names)) {
                    getModel().setValue(MEMBER, String.join(";", names), index);
                }
            } else {
                getView().setEnable(false, index, new String[]{MEMBER});
            }
            index++;
        }
    }

    /**
     * A null or empty list removes the cache key instead of storing an empty array.
     */
    private void cacheVersionCopyConditions(List<VersionCopyConditionDto> versionCopyConditionDtos) {
        if (CollectionUtils.isEmpty(versionCopyConditionDtos)) {
            getPageCache().remove("versionCopyCondition");
            return;
        }
        getPageCache().put("versionCopyCondition", SerializationUtils.toJsonString(versionCopyConditionDtos));
    }

    /**
     * Returns the cached conditions without variation items. It returns an empty new list when
     * nothing is cached, the parsed list as is when it is null or empty, and null when parsing
     * fails.
     */
    private List<VersionCopyConditionDto> getVersionCopyConditionDtos() {
        String versionCopyCondition = getPageCache().get("versionCopyCondition");
        if (StringUtils.isNotEmpty(versionCopyCondition)) {
            try {
                List<VersionCopyConditionDto> objects = SerializationUtils.fromJsonStringToList(versionCopyCondition, VersionCopyConditionDto.class);
                if (!CollectionUtils.isNotEmpty(objects)) return objects;
                List<VersionCopyConditionDto> collect = objects.stream().filter(x -> !x.isVariation()).collect(Collectors.toList());
                return collect;
            } catch (Exception e) {
                log.error("VersionCopySchemePlugin#getVersionCopyConditionDtos", e);
                return null;
            }
        }
        return new ArrayList<>(16);
    }


    /**
     * Builds the full list for saving: the cached row conditions plus a source and a target item
     * for each mapped variation dimension, each added only when its field holds a member.
     */
    private List<VersionCopyConditionDto> getVersionCopyConditionDtos(IDataModel dataModel) {
        List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
        String f7KeyCacheInfo = getPageCache().get("cache_dimWithF7Key");
        String viewCacheInfo = getPageCache().get("cacheMemberView");
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(viewCacheInfo)) {
            viewMap = (Map<String, Long>) JSONUtils.parse(viewCacheInfo, Map.class);
        }
        if (StringUtils.isNotEmpty(f7KeyCacheInfo)) {
            Map<String, String> f7Key = (Map<String, String>) JSONUtils.parse(f7KeyCacheInfo, Map.class);
            for (Map.Entry<String, String> entry : f7Key.entrySet()) {
                //构建 src的conditionsList
                buildVirditionCondition(dataModel, versionCopyConditionDtos, modelCacheHelper, viewMap, entry, "src_", CopyConditionTypeEnum.SRC);

                //构建tar的conditionsList
                buildVirditionCondition(dataModel, versionCopyConditionDtos, modelCacheHelper, viewMap, entry, "tar_", CopyConditionTypeEnum.TAR);
            }
        }

        return versionCopyConditionDtos;
    }

    /**
     * Creates a variation item of the given type for one field, holding its single member with the
     * ONLY range. The view comes from cacheMemberView under the field key, or 0 when none is
     * cached. The dimension id is set only when the cache knows the dimension.
     */
    private void buildVirditionCondition(IDataModel dataModel, List<VersionCopyConditionDto> versionCopyConditionDtos, IModelCacheHelper modelCacheHelper, Map<String, Long> viewMap, Map.Entry<String, String> entry, String srcPrefix, CopyConditionTypeEnum copyType) {
        Object value = dataModel.getValue(srcPrefix + entry.getValue());
        if (value instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject) value;
            VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
            versionCopyConditionDto.setType(copyType.getCode());
            versionCopyConditionDto.setVariation(true);
            versionCopyConditionDto.setDimNumber(entry.getKey());
            if (modelCacheHelper != null) {
                Dimension cacheHelperDimension = modelCacheHelper.getDimension(entry.getKey());
                if (cacheHelperDimension != null) {
                    versionCopyConditionDto.setDimId(cacheHelperDimension.getId());
                }
            }
            versionCopyConditionDto.setViewId(IDUtils.toLong(viewMap.getOrDefault(srcPrefix + entry.getValue(), 0L)));
            versionCopyConditionDto.getConditions().add(new MemberCondition(dyn.getLong("id"), dyn.getString("number"),
                    dyn.getString("name"), null, RangeEnum.ONLY.getIndStr()));
            versionCopyConditionDtos.add(versionCopyConditionDto);
        }
    }

    /**
     * Rebuilds a trail entry and its text from a stored scheme. A stored entry with no rows
     * returns before anything is deleted. Rows without a name are still created but left without a
     * member, and only named rows reach the comma-joined text.
     */
    private void setTextValue(DynamicObject dynamicObject, String entName, String textKey, String property,
                              String namePros, String idPros) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entName);
        if (dynamicObjectCollection.isEmpty()) return;
        List<String> name = new ArrayList<>(16);
        getModel().deleteEntryData(entName);
        if (dynamicObjectCollection.size() == 0) {
            getModel().setValue(textKey, null);
            return;
        }

        int rowIndex = 0;
        int[] index = getModel().batchCreateNewEntryRow(entName, dynamicObjectCollection.size());
        getModel().beginInit();
        for (DynamicObject dynamicObject1 : dynamicObjectCollection) {
            if (StringUtils.isNotEmpty(dynamicObject1.getString(namePros))) {
                name.add(dynamicObject1.getString(namePros));
                getModel().setValue(property, dynamicObject1.getLong(idPros), index[rowIndex]);
            }
            rowIndex++;
        }
        getModel().endInit();
        if (CollectionUtils.isNotEmpty(name)) {
            getModel().setValue(textKey, String.join(",", name));
        }
    }

    /**
     * Disables the named field on the view.
     */
    private void setViewEnable(String propertyName) {
        getView().setEnable(false, propertyName);
    }

    /**
     * Fails only when both dates are set and the effective date is later than the expiry date;
     * equal dates pass, and a missing date passes.
     */
    private boolean checkDateRule(Object fid) {
        Date expriationDate = (Date) getModel().getValue(EXPRIATION_DATE);
        Date effectiveDate = (Date) getModel().getValue(EFFECTIVE_DATE);
        if (effectiveDate != null && expriationDate != null) {
            if (effectiveDate.compareTo(expriationDate) > 0) {
                getView().showTipNotification(ResManager.loadKDString("\u5931\u6548\u65e5\u671f\u9700\u5927\u4e8e\u7b49\u4e8e\u751f\u6548\u65e5\u671f\u3002", "VersionCopySchemePlugin_11", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }


    /**
     * True when source and target are different version records, compared by id.
     */
    private boolean checkVersionDiff() {
        DynamicObject srcVersion = (DynamicObject) getModel().getValue(SRC_VERSION);
        DynamicObject tarVersion = (DynamicObject) getModel().getValue(TAR_VERSION);
        if (srcVersion.getLong("id") == tarVersion.getLong("id")) {
            return false;
        }
        return true;
    }

    /**
     * The trails match when both entries have the same row count, the same number of
     * comma-separated names, and the same number of distinct member ids both before and after
     * dropping the empty id 0. Source rows with ids 5 and 7 against one target row with id 9 fail
     * at the first test.
     */
    private boolean checkTrialRule() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENT_TAR_TRIAL);
        DynamicObjectCollection entryEntity1 = getModel().getEntryEntity(ENT_SRC_TRIAL);
        if (entryEntity.size() != entryEntity1.size()) {
            return false;
        }
        String srcTrialName = StringUtils.toNoEmptyString(getModel().getValue(SRC_TRIAL_NAME));
        String tarTrialName = StringUtils.toNoEmptyString(getModel().getValue(TAR_TRIAL_NAME));
        // Compares the comma-joined display names (a field cleared to null, as a business model pick
        // leaves it, as empty).
        if (srcTrialName.split(",").length != tarTrialName.split(",").length) {
            return false;
        }

        // A set folds repeated ids, so two rows with the same member count as one.
        Set<Long> tarMemberIds = entryEntity.stream().map(x -> x.getLong("tartrial.id")).collect(Collectors.toSet());
        Set<Long> srcMemberIds = entryEntity1.stream().map(x -> x.getLong("srctrial.id")).collect(Collectors.toSet());
        if (tarMemberIds.size() != srcMemberIds.size()) {
            return false;
        }
        tarMemberIds.remove(0L);
        srcMemberIds.remove(0L);
        if (tarMemberIds.size() != srcMemberIds.size()) {
            return false;
        }
        return true;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        super.afterF7Select(afterF7SelectEvent);
        BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
        ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) return;
        ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
        Map<String, Object> dataMap = listSelectedRow.getDataMap();
        if (dataMap.isEmpty()) return;
        String cacheInfo = getPageCache().get("cacheMemberView");
        Map<String, Long> viewMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(cacheInfo)) {
            viewMap = (Map<String, Long>) JSONUtils.parse(cacheInfo, Map.class);
        }
        Object viewid = dataMap.get("viewid");
        viewMap.put(source.getFieldKey(), IDUtils.toLong(viewid));
        getPageCache().put("cacheMemberView", JSONUtils.toString(viewMap));
    }

    /**
     * Names the business model field as the key for business control range.
     */
    public String getBizCtrlRangeKey() {
        return BUSINESS_MODEL;
    }
}
