/*
 * Builds and runs a filter form for data integration schemes. On new data it reads the scheme ids,
 * the input or output type, the model, the business model and a view map from the form's custom
 * parameters. It then adds one text field for each business-model dimension that some scheme
 * ranges by condition, and prefills those fields from the first saved query condition. Clicking a
 * dimension field opens a member range F7, and its close callback turns the picked rows into a
 * DataIntegrationQuery kept in the page cache under "QueryList"; clearing a field drops that
 * dimension's query. The lowercase-to-real dimension number map that buildFormPage caches under
 * "dimNumbersSet" is how the click, callback and clear handlers recognise dimension fields, so
 * buildFormPage must run before them. The toolbar either checks the ranges and runs the schemes,
 * returning an action id to the parent, or opens a modal that saves the current query list.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.DataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implements DynamicPage so the dimension fields added at runtime can be stored on the view and
 * bound again on later requests; this plugin also acts as the click listener for those fields.
 */
public class DataIntegrationFilterEditPlugin extends AbstractFormPlugin implements DynamicPage,BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(DataIntegrationFilterEditPlugin.class);
    /**
     * Action id of the save-query modal, matched exactly in closedCallBack.
     */
    private static final String SAVEQUERY_CLOSE = "saveQuery_close";
    /**
     * Prefix of the member F7 callback id. The full id is the prefix, an underscore and the
     * lowercase dimension key, for example "SELECT_DIMENSION_MEMBER_CALLBACK_account";
     * dealMemberF7Back strips the prefix length plus one character to get "account" back.
     */
    private static final String SELECT_DIMENSION_MEMBER_CALLBACK = "SELECT_DIMENSION_MEMBER_CALLBACK";

    public static final String  INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS = "INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS";

    @Override
    public void initialize() {
        super.initialize();

        // The page set by buildFormPage is rebound on each initialize so the runtime text fields
        // resolve to controls again; when no page has been set yet, binding is skipped.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }


    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from the "toolbarap" toolbar are routed to itemClick.
        addItemClickListeners("toolbarap");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on the dynamic text fields arrive here through the listener added in
        // onGetControl; a click is treated as a dimension click only when its control key is a key
        // of the cached lowercase dimension map.
        String clickCtrlKey = getClickCtrlKey(evt);
        Map<String, String> dimLowNums =  getOrCacheDimLowNums(null);
       if(dimLowNums.containsKey(clickCtrlKey)){
           //类型为维度
           dealDimF7Click(clickCtrlKey);
       }

    }
    /**
     * Opens the member range F7 for one dimension, preloaded with the members already cached for
     * it. The dimension is found by comparing its number, lowercased with the default locale,
     * against the field key.
     */
    private void dealDimF7Click(String dimLowNumber) {

        IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
        List<Dimension> dimensionList = iModelCacheHelper.getDimensionList();
        Dimension dimension = null;
        for (Dimension dim: dimensionList){
            if(dim.getNumber().toLowerCase(Locale.getDefault()).equals(dimLowNumber)){
                dimension=dim;
                break;
            }
        }
        if(dimension !=null){
            Long busModelId =  this.getBizModelId();
            String currentDimNum= dimension.getNumber();
            Long viewId =null;
            RangeF7Param rangeF7Param = new RangeF7Param();
            rangeF7Param.setBizModelId(busModelId);
            //是否只查本节点
            rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
            //是否可以置为受限
            rangeF7Param.setOpenProperty(false);
            // The callback id carries the field key so closedCallBack can tell which dimension
            // field the selection belongs to.
            rangeF7Param.setCloseCallBack(new CloseCallBack(this,StrUtils.format("{}_{}", SELECT_DIMENSION_MEMBER_CALLBACK,dimLowNumber)));
            // setOpenProperty is called twice, and the later true value is the one the F7
            // receives.
            rangeF7Param.setOpenProperty(true);
            List<DataIntegrationQuery>  dataIntegrationQueryList = getOrCacheQueryList(null);
            // Cached queries store the real-case dimension number, so the match uses currentDimNum
            // rather than the lowercase key.
            DataIntegrationQuery dataIntegrationQuery = LambdaUtils.getTarget(dataIntegrationQueryList, item -> item != null && item.getDimNumber().equals(currentDimNum));
            if(dataIntegrationQuery!=null){
                List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
                if(CollectionUtils.isNotEmpty(dataIntegrationMemberPojoList)){
                    // Each cached member becomes a MemberCondition carrying its number, scope,
                    // property flag and id, so the F7 opens with the current selection.
                    List<MemberCondition> memberConditionList = new ArrayList(16);
                    for(DataIntegrationMemberPojo dataIntegrationMemberPojo: dataIntegrationMemberPojoList){
                        MemberCondition memberCondition = new MemberCondition();
                        memberCondition.setNumber(dataIntegrationMemberPojo.getMemberNumberString());
                        memberCondition.setRange(dataIntegrationMemberPojo.getScopeString());
                        memberCondition.setProp(dataIntegrationMemberPojo.isProperty());
                        memberCondition.setId(IDUtils.toString(dataIntegrationMemberPojo.getMemberIdLong()));
                        memberConditionList.add(memberCondition);
                    }
                    rangeF7Param.setCon_list(memberConditionList);
                }
               // The view of the cached query is used unless the caller's view map overrides it
               // below.
               viewId = dataIntegrationQuery.getViewId();
            }
            // Permission parameters for the F7 depend on the model id and on whether this is an
            // input integration.
            EASDataIntegrationUtil.setF7PermParam(rangeF7Param,iModelCacheHelper.getModelobj().getId(),isInputType());
            /* 检查这个维度是否有选择视图  */
            Map<String, List<Long>> dimView = getDimView();
            boolean isCanChangeView = true;
            // The view map is keyed by the real dimension number. Its first view id wins, and
            // switching views stays enabled only when more than one is listed: [v1] gives view v1
            // with switching off, while [v1, v2] gives v1 with switching on.
            if (dimView != null && dimView.containsKey(currentDimNum)) {
                List<Long> set = dimView.get(currentDimNum);
                if (CollectionUtils.isNotEmpty(set)) {
                    viewId = set.get(0);
                    isCanChangeView = set.size() != 1;
                }
            }
            //非自定义维度时成员必选
            Dimension _dimension = iModelCacheHelper.getDimension(dimension.getId());
            // A member must be picked unless the dimension is user defined.
            rangeF7Param.setMustSelected(!BgDimensionServiceHelper.hasUserDefinedDimension(_dimension));

            rangeF7Param.setEnableView(isCanChangeView);
            CustomF7utils.openCustomF7Range(getModelId(), dimension.getNumber(), viewId,getView(), rangeF7Param);

        }


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // bar_sync validates and runs the schemes. bar_savequery first applies the full-overwrite
        // check and then opens the save modal; its success log is written as soon as the modal is
        // shown, not when the save completes.
        if ("bar_sync".equals(itemKey)) {
            executeScheme();
        } else if ("bar_savequery".equals(itemKey)) {
            checkIsNotEmptyWhenIsDelete();
            showSaveQueryForm();
            writeLog("save", new MultiLangEnumBridge("保存", "DataIntegrationFilterEditPlugin_14", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("数据集成采集保存查询条件成功",
                            "DataIntegrationFilterEditPlugin_15", "epm-eb-formplugin"));
        }
    }

    /**
     * Does nothing without scheme ids. Both checks throw KDBizException, which stops the run
     * before syncData is reached.
     */
    private void executeScheme() {

        Set<Long> schemeIds = getSchemeIdsFromPage();
        if (isEmpty(schemeIds)) {
            return;
        }

        checkIsNotEmptyWhenIsDelete();
        checkAccountAndPeriod(schemeIds);
        List<DataIntegrationQuery>  dataIntegrationQueryList = getOrCacheQueryList(null);

        syncData(schemeIds, dataIntegrationQueryList);
    }

    private void checkIsNotEmptyWhenIsDelete() {

        // The check applies only when full overwrite (isdeletedata) is ticked on an input
        // integration; then every dimension field, keyed by its lowercase number, must hold a
        // value.
        if(delOldData() && isInputType()){
            Set<String> dimNumberSet=  getOrCacheDimLowNums(null).keySet();
            IDataModel dataModel = getModel();
            for (String dim : dimNumberSet) {
                Object value = dataModel.getValue(dim);
                if (isEmpty(value)) {
                    throw new KDBizException(ResManager.loadKDString("选择全量覆盖时，所有维度必选。",
                            "DataIntegrationDataService_14", "epm-eb-business"));
                }
            }
        }

    }

    /**
     * 判断如果没有科目并且存在财务云-总账采集方案必选-科目
     * 判断如果没有期间并且存在 企业绩效云-合并报表 or 财务云-总账 采集方案必选-期间
     *
     * @param schemeIds 方案
     */
    private void checkAccountAndPeriod(Set<Long> schemeIds) {
        // Only input integrations with at least one scheme are checked.
        if (!notEmpty(schemeIds)) {
            return;
        }
        //仅仅校验输入数据集成
        if (!isInputType()) {
            return;
        }

        Set<String> dimNumberSet = getOrCacheDimLowNums(null).keySet();

        // Each flag is true only when the dimension has a field on this page and that field is
        // empty; a dimension without a field never triggers the check.
        boolean checkAccount = dimNumberSet.contains(SysDimensionEnum.Account.getNumber().toLowerCase())
                && isEmpty(getValue(SysDimensionEnum.Account.getNumber().toLowerCase(), null));
        boolean checkPeriod = dimNumberSet.contains(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase())
                && isEmpty(getValue(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase(), null));

        if (checkAccount || checkPeriod) {

            // Reads the type of each selected scheme from eb_integration to find whether any BCM
            // or GL scheme is among them.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_integration", "schemetype", new QFilter("id", "in", schemeIds).toArray());
            boolean hasBcm = false;
            boolean hasGl = false;
            for (DynamicObject obj : dynamicObjects) {
                String type = obj.getString("schemetype");
                if (IntegrationSchemeType.BCM.getVal().equals(type)) {
                    hasBcm = true;
                } else if (IntegrationSchemeType.GL.getVal().equals(type)) {
                    hasGl = true;
                }
            }
            // Sets remove duplicate names. For example, with both Account and BudgetPeriod empty
            // and only a GL scheme, the message names the GL type once and lists both dimensions
            // joined by "、".
            Set<String> schemeName = new HashSet<>(2);
            Set<String> dimName = new HashSet<>(2);
            // Account is required only for GL schemes, while BudgetPeriod is required for BCM or
            // GL schemes.
            if (checkAccount && hasGl) {
                schemeName.add(ResManager.loadKDString("财务云-总账", "DataIntegrationDataService_22", "epm-eb-business"));
                dimName.add(SysDimensionEnum.Account.getChineseName());
            }
            if (checkPeriod) {
                if (hasBcm) {
                    schemeName.add(ResManager.loadKDString("企业绩效云-合并报表", "DataIntegrationDataService_21", "epm-eb-business"));
                    dimName.add(SysDimensionEnum.BudgetPeriod.getChineseName());
                }
                if (hasGl) {
                    schemeName.add(ResManager.loadKDString("财务云-总账", "DataIntegrationDataService_22", "epm-eb-business"));
                    dimName.add(SysDimensionEnum.BudgetPeriod.getChineseName());
                }
            }
            if (notEmpty(schemeName) && notEmpty(dimName)) {
                throw new KDBizException(ResManager.loadResFormat("存在%1类型的采集方案，同步时%2维度的范围必选，请配置后再点击开始同步。",
                        "DataIntegrationDataService_23", "epm-eb-business",
                        String.join("、", schemeName), String.join("、", dimName)));
            }
        }

    }

    private boolean delOldData() {
        // Unboxes the checkbox value, so a null value would throw NullPointerException.
        return (boolean) getValue("isdeletedata", null);
    }

    /**
     * Before serialising, each member that lacks an id is looked up by number in its dimension and
     * view, and the id is filled in when found. These edits change the cached query objects in
     * place.
     */
    private void showSaveQueryForm() {
        Set<Long> schemeIdsFromPage = getSchemeIdsFromPage();
        List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(getModelId());
        for (DataIntegrationQuery query : dataIntegrationQueryList) {
            Dimension dimension = modelCacheHelper.getDimension(query.getDimNumber());
            Long viewId = query.getViewId();
            if (query.getDataIntegrationMemberPojoList() != null) {
                for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
                    if (IDUtils.isNull(pojo.getMemberIdLong())) {
                        Member member = dimension.getMember(viewId, pojo.getMemberNumberString());
                        if (member != null) {
                            pojo.setMemberIdLong(member.getId());
                        }
                    }
                }
            }
        }
        // The query list goes to the modal as fastjson text, together with the scheme ids as JSON,
        // the business model, the overwrite flag and the model id.
        String queryJson = JSON.toJSONString(dataIntegrationQueryList);
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("eb_integration_query");
        /*此实体值表示该界面为新增界面*/
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("integrationids", SerializationUtils.toJsonString(schemeIdsFromPage));
        fsp.setCustomParam("bizmodelid", getBizModelId());
        fsp.setCustomParam("queryJson", queryJson);
        fsp.setCustomParam("isdeletedata", delOldData());
        fsp.setCustomParam("model", getModelId());
        // The modal reports success by returning "saveQuerySuccess", which closedCallBack turns
        // into a notification.
        fsp.setCloseCallBack(new CloseCallBack(this,SAVEQUERY_CLOSE));
        getView().showForm(fsp);
    }


    /**
     * Runs the schemes with the current ranges under a freshly generated global action id; the out
     * flag is the opposite of the input type. On success, the action id is returned to the parent
     * as a string and the view closes. Any Throwable is logged and shown with its message, a
     * failed-execution log is written, and the form stays open so the ranges can be edited and run
     * again.
     */
    private void syncData(Set<Long> targetSchemeIds, List<DataIntegrationQuery> dataIntegrationQueryList) {
        ExecuteCondition executeCondition = new ExecuteCondition();
        executeCondition.setDelOldData(delOldData());
        executeCondition.setFilters(dataIntegrationQueryList);
        executeCondition.setTargetSchemeIds(targetSchemeIds);
        executeCondition.setModelId(getModelId());
        executeCondition.setBizModelId(getBizModelId());
        executeCondition.setActionId(GlobalIdUtil.genGlobalLongId());
        executeCondition.setOut(!isInputType());
        try {
            DataIntegrationStart dataIntegrationStart = DataIntegrationStart.getInstance(executeCondition);
            dataIntegrationStart.run(true);
            getView().returnDataToParent(dataIntegrationStart.getActionId().toString());


            MultiLangEnumBridge opName = new MultiLangEnumBridge("执行", "DataIntegrationFilterEditPlugin_16", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("数据集成采集执行成功",
                    "DataIntegrationFilterEditPlugin_17", "epm-eb-formplugin");
            writeLog(null, "execute", opName, opDesc, null);
        } catch (Throwable ex) {
            log.error("syncData-error", ex);
            getView().showMessage(ResManager.loadKDString("当前方案执行失败，请检查配置后重试。",
                    "DataIntegrationFilterEditPlugin_9", "epm-eb-formplugin"), ex.getMessage(), MessageTypes.Default);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("执行", "DataIntegrationFilterEditPlugin_16", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("数据集成采集执行失败",
                    "DataIntegrationFilterEditPlugin_18", "epm-eb-formplugin");
            writeLog(null, "execute", opName, opDesc, null, false);


            return;
        }
        getView().close();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The page must exist before the permission step below, because buildFormPage also
        // prefills field values, including isdeletedata.
        buildFormPage();

        int i;
        // The permission item is checked on the new list form for new EB models and on the classic
        // list form otherwise.
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), getModelId(), getBizAppId(), "eb_integrationlist_nbg", "4DUK0DZGV698");
        } else {
            i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), getModelId(), getBizAppId(), "eb_integrationlist", "4DUK0DZGV698");
        }
        // A result of 0 disables the overwrite checkbox and forces it to false, overriding any
        // true value that fillDefQueryCondition just loaded from a saved condition.
        if (i == 0) {
            this.getView().setEnable(false, new String[]{"isdeletedata"});
            this.getModel().setValue("isdeletedata", false);
        } else {
            this.getView().setEnable(true, new String[]{"isdeletedata"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateDelDataItemStatus();
    }

    private void updateDelDataItemStatus() {
        // Output integrations hide the overwrite option; the overwrite checks elsewhere also apply
        // only to input.
        if (!isInputType()) {
            getView().setVisible(false, "isdeletedata");
        }
    }

    /**
     * Builds the dimension fields. Nothing is built, and no dimension map is cached, when there
     * are no scheme ids.
     */
    private void buildFormPage() {
        Set<Long> schemeIdsFromPage = getSchemeIdsFromPage();
        if (isEmpty(schemeIdsFromPage)) {
            return;
        }
        boolean isInputType = isInputType();
        DataIntegrationType type = isInputType ? DataIntegrationType.INPUT : DataIntegrationType.OUTPUT;
        Set<String> allRefDimNumbers = new HashSet<>(16);
        Counter bcmSchemeCounter = new Counter();
        // Collects, across all selected schemes, the numbers of dimensions whose range is taken by
        // CONDITION, and counts how many schemes are BCM ones.
        DataIntegrationQueryService.getInstance().getDataIntegrationObjects(type, schemeIdsFromPage, true)
                .forEach(dataIntegration -> {
                    if (dataIntegration instanceof BcmDataIntegration) {
                        bcmSchemeCounter.addOne();
                    }
                    dataIntegration.getIntegrationRanges()

                            .forEach(range -> {
                                if (range.getGetValType() == DataIntegrationGetValType.CONDITION) {
                                    allRefDimNumbers.add(range.getDimNumber());
                                }
                            });
                });

        IModelCacheHelper modelCache = getIModelCacheHelper();
        Map<String, String> dimNumberMap = new HashMap<>(10);
        // All fields go into one area on "flexpanelap" and share a single margin style.
        Page page = new Page();
        Area area = new Area("flexpanelap");
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("0");
        mg.setRight("20px");
        mg.setLeft("20px");
        sl.setMargin(mg);
        // Fields follow the business model's dimension order, and dimensions that no scheme ranges
        // by condition are skipped.
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(getBizModelId());
        for (Dimension dimension : dimensionList) {

            String dimNumber = dimension.getNumber();
            String dimName = dimension.getName();
            if (!allRefDimNumbers.contains(dimNumber)) {
                continue;
            }

            // Field keys are lowercase numbers; for example, "Account" becomes key "account"
            // mapped back to "Account". The entry is added before the preset check below, so a
            // preset dimension unknown to SysDimensionEnum stays in the map without getting a
            // field.
            dimNumberMap.put(dimNumber.toLowerCase(), dimNumber);
            String membermodel;

            // Preset dimensions open the member tree model from SysDimensionEnum, while custom
            // ones use the user-defined member tree.
            if (dimension.isPreset()) {
                SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
                if (dimEnum == null) {
                    continue;
                }
                membermodel = dimEnum.getMemberTreemodel();
            } else {
                membermodel = "epm_userdefinedmembertree";
            }
            TextEditElement dimItem = new TextEditElement(dimName, dimNumber.toLowerCase(), membermodel);
            // Every field is required once any BCM scheme is selected, and preset dimensions are
            // also required for output integrations.
            if (bcmSchemeCounter.getSize() > 0) {
                dimItem.setMustInput(true);
            }
            dimItem.setLabelDirection("v");
            if (dimension.isPreset() && !isInputType) {
                dimItem.setMustInput(true);
            }
            dimItem.setStyle(sl);
            area.addElement(dimItem);
        }
        page.addArea(area);
        // The page is stored on the view before rendering so initialize and onGetControl can find
        // it on later requests.
        setPage(getView(), page);
        page.updatePage(getView());
        // The map must be cached before the prefill, which both reads it and writes values into
        // these fields.
        getOrCacheDimLowNums(dimNumberMap);
        fillDefQueryCondition(schemeIdsFromPage, dimNumberMap);
    }

    /**
     * Prefills from saved conditions, using only the first condition returned for the schemes.
     * When none exist, output integrations get overwrite forced to false and the cached QueryList
     * is left untouched.
     */
    private void fillDefQueryCondition(Set<Long> integrationSchemeIds, Map<String, String> dimNumberMap) {
        List<Long> conditionIdsBySchemes = EASDataIntegrationUtil.getConditionIdsBySchemes(integrationSchemeIds);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<DataIntegrationQCondition> dataIntegrationQueryMap = DataIntegrationService.getDataIntegrationQueryMap(conditionIdsBySchemes,  false, true);

        if (isEmpty(dataIntegrationQueryMap)) {
            if (!isInputType()) {
                getModel().setValue("isdeletedata", false);
            }
            return;
        }
        DataIntegrationQCondition condition = dataIntegrationQueryMap.get(0);
        getModel().setValue("isdeletedata", condition.isDelOldData());
        List<DataIntegrationQuery> dataIntegrationQueryList = condition.getQueryList();


        // When the model's integration filter switch is on, the saved ranges are first narrowed by
        // the user's permissions.
        if(CommonUtils.integraitonFilterswitch(modelCacheHelper.getModelobj().getId())) {
            dataIntegrationQueryList = EASDataIntegrationUtil.changeRangeByPerm(dataIntegrationQueryList, modelCacheHelper, !isInputType(), getBizModelId());
        }
        // Removes queries for dimensions without a field on this page, for dimensions missing from
        // the model cache, and for views absent from a non-empty view map list for that dimension.
        // The remaining queries set their field's display text and become the working QueryList.
        Iterator<DataIntegrationQuery> iterator = dataIntegrationQueryList.iterator();
        Map<String, List<Long>> dimView = getDimView();
        while (iterator.hasNext()) {
            DataIntegrationQuery dataIntegrationQuery = iterator.next();
            String dimLowNumber = dataIntegrationQuery.getDimNumber().toLowerCase();
            if (!dimNumberMap.containsKey(dimLowNumber)) {
                iterator.remove();
                continue;
            }


            Dimension dimension = modelCacheHelper.getDimension(dataIntegrationQuery.getDimNumber());
            if (dimension == null) {
                iterator.remove();
                continue;
            }
            if (dimView!=null) {
              List<Long> currentDimViewList  = dimView.get(dataIntegrationQuery.getDimNumber());
                if(CollectionUtils.isNotEmpty(currentDimViewList)) {
                    if (!currentDimViewList.contains(dataIntegrationQuery.getViewId())) {
                        iterator.remove();
                        continue;
                    }
                }
            }
            // For display, property members are identified by id and other members by number.
            getModel().setValue(dimLowNumber, DimensionServiceHelper.buildRangeF7ShowStr(dimension,
                    dataIntegrationQuery.getDataIntegrationMemberPojoList(),
                    obj -> obj.isProperty() ? obj.getMemberIdLong() : obj.getMemberNumberString(),
                    DataIntegrationMemberPojo::getScopeString,
                    dataIntegrationQuery.getViewId(),modelCacheHelper
            ));
        }
        getOrCacheQueryList(dataIntegrationQueryList);
    }

    /**
     * The runtime fields are not in static metadata, so their controls are resolved from the page
     * here. Each element is cast to TextEdit, which holds because only TextEditElements are added,
     * and given this plugin as click listener.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if(getPage(getView()) == null) return;
        Element c = getPage(getView()).findElementBySign(e.getKey());
        if (c != null) {
            TextEdit nus = (TextEdit) c.getControl(getView());
            nus.addClickListener(this);
            e.setControl(nus);
        }
    }

    /**
     * Gives this form a clone of the original entity type, so fields registered for this view are
     * made on the copy and not on the shared original.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    @Override
    public Long getModelId() {
        return (Long) getCustomFormParam("model");
    }

    /**
     * Cached for the life of the plugin instance; the first modelId passed wins, and later
     * arguments are ignored.
     */
    private IModelCacheHelper modelCacheHelper = null;
    public IModelCacheHelper getModelCacheHelper(@NotNull Long modelId) {

        if (modelCacheHelper == null)
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        return modelCacheHelper;
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionIdString = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return, as when a form is closed without a selection, is ignored.
        if (returnData == null) {
            return;
        }
        if(SAVEQUERY_CLOSE.equals(actionIdString)){
            if ("saveQuerySuccess".equals(returnData.toString())) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "DataIntegrationFilterEditPlugin_7", "epm-eb-formplugin"));
            }
            return;

        }

        // Member F7 callbacks are recognised by prefix, since each dimension field uses its own
        // suffixed id.
        if (actionIdString.startsWith(SELECT_DIMENSION_MEMBER_CALLBACK)) {
            dealMemberF7Back(actionIdString, returnData);
        }



    }

    /**
     * Maps the callback suffix back to the real dimension number, for example "entity" to
     * "Entity". Returned rows become the cached query and its display text; any other return type
     * clears the field. The value is written into the data entity and then only that field is
     * refreshed.
     */
    private void dealMemberF7Back(String actionIdString, Object returnData) {
        String dimensionNumberString = actionIdString.substring(SELECT_DIMENSION_MEMBER_CALLBACK.length()+1);
        String dimNumber = getOrCacheDimLowNums(null).get(dimensionNumberString);
        if (notEmpty(dimNumber)) {
            String f7Val = null;
            if (returnData instanceof DynamicObjectCollection) {

                DataIntegrationQuery integrationQuery  = selAndCacheMemberInfo(dimNumber, (DynamicObjectCollection) returnData);
                f7Val = queryToShowStr(integrationQuery);
            }

            getModel().getDataEntity().set(dimensionNumberString,f7Val);
            getView().updateView(dimensionNumberString);

        }
    }
    /**
     * Unlike the prefill, this display string identifies every member by id.
     */
    private String queryToShowStr( DataIntegrationQuery integrationQuery) {
        if (integrationQuery == null) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(getModelId());
        return DimensionServiceHelper.buildRangeF7ShowStr(getIModelCacheHelper().getDimension(integrationQuery.getDimNumber()),
                integrationQuery.getDataIntegrationMemberPojoList(),
                DataIntegrationMemberPojo::getMemberIdLong,
                DataIntegrationMemberPojo::getScopeString,
                integrationQuery.getViewId(),modelCacheHelper
        );
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        String key = e.getProperty().getName();

        dealMemberF7Clear(key, changeData);




    }

    /**
     * Clearing a dimension field removes that dimension's query from the cached list, so later
     * syncs and saves no longer filter on it. Keys that are not dimension fields map to null and
     * are ignored.
     */
    private void dealMemberF7Clear(String propKey, ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        if (isEmpty(newValue)) {
            String dimNumber = getOrCacheDimLowNums(null).get(propKey);
            if(notEmpty(dimNumber)){
                List<DataIntegrationQuery>  queryList  = getOrCacheQueryList(null);
                queryList.removeIf(list -> dimNumber.equals(list.getDimNumber()));
                getOrCacheQueryList(queryList);
            }
        }

    }

    /**
     * Reuses or creates the cached query for the dimension and replaces its whole member list with
     * the picked rows. A row with a non-empty propid is a property member; a row with memberid
     * keeps its scope; a row with only fid gets the ONLY scope and its number from fnumber. A row
     * matching none of these is still added, carrying only the dimension number.
     */
    private DataIntegrationQuery selAndCacheMemberInfo(String dimNumber, DynamicObjectCollection members) {
        List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);

        DataIntegrationQuery query = null;
        for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
            if(dimNumber.equals(dataIntegrationQuery.getDimNumber())){
                //缓存中有
                query = dataIntegrationQuery;
                break;
            }
        }
        if (query == null) {
            query = new DataIntegrationQuery();
            query.setDimNumber(dimNumber);
            dataIntegrationQueryList.add(query);
        }
        List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList =new ArrayList(16);
        Long viewId =null;
        if(members != null && !members.isEmpty()) {
            List<Map<String, String>> mapList = DbUtils.getMapList(members);
            for( Map<String, String> memberColumnMap :mapList){
                DataIntegrationMemberPojo dataIntegrationMemberPojo = new DataIntegrationMemberPojo();
                Object propId = memberColumnMap.get("propid");
                if(propId!=null&&!"".equals(propId)){
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("memberid")));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("number"));
                    dataIntegrationMemberPojo.setProperty(true);
                }else if(memberColumnMap.containsKey("memberid")){
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("memberid")));
                    dataIntegrationMemberPojo.setScopeString(memberColumnMap.get("scope"));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("number"));
                }else if(memberColumnMap.containsKey("fid")){
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("fid")));
                    dataIntegrationMemberPojo.setScopeString(String.valueOf(RangeEnum.ONLY.getIndex()));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("fnumber"));
                }


                dataIntegrationMemberPojo.setDimensionNumberString(dimNumber);
                dataIntegrationMemberPojoList.add(dataIntegrationMemberPojo);
                // The view id comes from each row in turn, so the last row's view wins; an empty
                // selection leaves a null view and an empty list.
                viewId= IDUtils.toLong(memberColumnMap.get("viewid"));
            }
        }
         query.setViewId(viewId);
        query.setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
       getOrCacheQueryList(dataIntegrationQueryList);
        return query;


    }

    /**
     * Callers pass null to read the cached lowercase-to-real dimension map, and pass a map to
     * store it.
     */
    private Map<String, String> getOrCacheDimLowNums(Map<String, String> dimNumbers) {
        return (Map<String, String>) getOrCacheObjWithDef(dimNumbers,null,"dimNumbersSet",true,HashMap.class,false);
    }




    private Set<Long> getSchemeIdsFromPage() {
        // Scheme ids arrive as a JSON string in the "schemeIds" custom parameter.
        return (Set<Long>) SerializationUtils.fromJsonString((String) getCustomFormParam("schemeIds"), Set.class);
    }

    private Long getBizModelId() {
        // The business model id arrives as a string, and a null or non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        return Long.valueOf((String) getCustomFormParam("bizModelId"));
    }

    private List<DataIntegrationQuery> getOrCacheQueryList(List<DataIntegrationQuery> dataIntegrationQueryList) {

        // Callers pass null to read the working query list, and pass a list to store it back after
        // changing it.
        return (List<DataIntegrationQuery>) getOrCacheObjWithDef(dataIntegrationQueryList,null,"QueryList",false,ArrayList.class,true);
    }
    private boolean isInputType() {
        return DataIntegrationType.getTypeByVal((String) getCustomFormParam("inputType")) == DataIntegrationType.INPUT;
    }

    private Map<String,List<Long>> getDimView() {
       // The view map is parsed from JSON and maps a real-case dimension number to a list of view
       // ids.
       Map<String,List<Long>> viewMap  = (Map<String,List<Long>>) JSONUtils.parse((String)getCustomFormParam("viewMap"), Map.class);
        return viewMap;
    }




}
