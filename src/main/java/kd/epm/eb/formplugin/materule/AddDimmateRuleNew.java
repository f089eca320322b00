/*
 * Drives the add and edit form of a dimension matching rule group: a header that picks the
 * application, bill and control settings, plus a set of rule cards. Each rule is stored as a row
 * of the cardentity entry, while the showcard entry lists the cards the user can see, each
 * pointing at its stored row through a one-based realseq. The show-prefixed header fields are an
 * editing buffer for whichever card the page cache marks as the current page. Switching cards
 * first writes the buffer back with cacheCurrentPage, then loads the target card with
 * showPageInfo, then records the new page number. Saving writes back the current card, validates
 * every card, renumbers priorities from the display order and persists the group.
 */
package kd.epm.eb.formplugin.materule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.control.dimmaterule.DimmateruleUtils;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.gridfilter.CommonFilter;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.control.eums.ControlOperationEnum;
import kd.epm.eb.control.impl.model.BgControlSchemeValueField;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * <pre>
 *  匹配规则新增编辑页面
 * </pre>
 */

public class AddDimmateRuleNew extends AbstractBasePlugin implements BeforeF7SelectListener, RowClickEventListener, CommonFilter {


    public static final Log logger = LogFactory.getLog(AddDimmateRuleNew.class);

    /**
     * 体系
     */
    private static final String MODEL = "showmodel";
    /**
     * Business model of the card being edited. It is visible only while no model is chosen or the
     * model passes CommonUtils.isBgmdModel, and a model change clears it.
     */
    private static final String BUSINESSMODEL = "showbusinessmodel";
    /**
     * 通用条件
     */
    private static final String FILTERGRIDAP = "filtergridap";
    /**
     * 标题
     */

    private static final String TITLE = "showtitle";

    /**
     * Priority buffer of the current card; showPageInfo fills it with the card's display position,
     * and save later overwrites each stored priority with the order worked out by
     * DimmateruleUtils.sortPrioritys.
     */
    private static final String PRIORITY = "showpriority";

    // 生效日期
    private static final String EFFECTIVETIME = "showeffectivetime";
    // 失效日期
    private static final String INVALIDTIME = "showinvalidtime";

    /**
     * Buffer for the card's isonlycontrolsuit flag, copied into the stored card by
     * cacheCurrentPage and back by showPageInfo.
     */
    private static final String SHOWISONLYCONTROLSUIT = "showisonlycontrolsuit";

    /**
     * 应用
     */
    private static final String APPLICATION = "application";
    /**
     * 单据
     */
    private static final String BILL = "bill";

    /**
     * 维度分录
     */
    private static final String ENTRYENTITY = "showdimmateruleentity";
    /**
     * 实际存储的卡片
     */
    private static final String CARDENTITY = "cardentity";
    /**
     * 展示的卡片
     */
    private static final String SHOWCARD = "showcard";

    /**
     * 业务字段
     */
    private static final String SERVICECOL = "servicecol";
    /**
     * Second business field of a dimension row. When it is set, the member mapping F7 lists only
     * mappings with useassistdata true, and checkData then requires a mapping on that dimension.
     */
    private static final String EXTSERVICECOL = "extservicecol";
    // 维度成员映射
    private static final String MEMBERMAPPING = "membermapping";

    /**
     * Dimension key written on each dimension row: the system dimension number when it is in
     * showDimensionList, otherwise userdefined1, userdefined2 and so on in row order.
     */
    private static final String DIMNUMBER = "dimnumber";

    /**
     * 指标
     */
    private static final String METRICMEMNER = "metricmember";


    /**
     * 内部公司
     */
    private static final String ICMEMNER = "icmember";

    /**
     * 是否动态值
     */
    private static final String ISDYNAMICVALUE = "isdynamicvalue";
    /**
     * 控制过程
     */
    private static final String CONTROLPROCESS = "controlprocess";
    /**
     * 源单据规则组
     */
    private static final String SOURCEGROUP = "sourcegroup";
    /**
     * 冲销方案
     */
    private static final String WRITEOFFSCHEMESHOW = "showwriteoffscheme";
    /**
     * 冲销方案和值来源字段页签
     */
    private static final String FLEXPANELAPVALUE = "flexpanelapvalue";
    /**
     * 值来源字段
     */
    private static final String VALUEFIELDSHOW = "showvaluefield";
    /**
     * 操作
     */
    private static final String OPERATIONSHOW = "showoperation";
    /**
     * 类型
     */
    private static final String TYPESHOW = "showtype";
    /**
     * 取值分录
     */
    private static final String VALUESHOW = "showvalue";

    /**
     * 是否仅核验
     */
    private static final String ISONLYCHECK = "isonlycheck";

    /**
     * Close-callback action id of the write-off scheme picker; closedCallBack copies the returned
     * selection into the shown write-off field.
     */
    private static final String SELECTFORMREFRESH = "selectformrefresh";


    /**
     * Stored card fields whose change flags beforeClosed clears, so a renumbered priority, a
     * rebuilt filter or control dimension text, or refilled user-defined dimension keys alone
     * never raise the unsaved-changes prompt.
     */
    private List<String> ignoreCheckField = Arrays.asList("priority", "serqfilter", "controldimension", "userdefined1dim",
            "userdefined2dim", "userdefined3dim", "userdefined4dim", "userdefined5dim", "userdefined6dim");

    /**
     * Registry types that getAllRegField keeps for the chosen bill; metric and internal company
     * registrations are matched by their model-specific type instead.
     */
    private static List<String> billList = Lists.newArrayList(BillFieldTypeEmum.ORG.getNumber(),
            BillFieldTypeEmum.ACCOUNT.getNumber(),
            BillFieldTypeEmum.CURRENCY.getNumber(),
            BillFieldTypeEmum.PERIOD.getNumber(),
            BillFieldTypeEmum.ASSIST.getNumber());
    /**
     * System dimension numbers that keep their own field names on a card; any other dimension is
     * stored under a userdefined slot. The order here also fixes the order in which queryDimension
     * lists system dimensions.
     */
    List<String> showDimensionList = Arrays.asList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber());

    /**
     * Wires F7 filtering for every picker listed, card clicks on the display entry and the button
     * that adds the plugin value rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addBeforeF7Selected(Lists.newArrayList(MODEL, BUSINESSMODEL, BILL, SERVICECOL, EXTSERVICECOL, MEMBERMAPPING,
                CONTROLPROCESS, WRITEOFFSCHEMESHOW, SOURCEGROUP));
        EntryGrid entryGrid = this.getControl(SHOWCARD);
        entryGrid.addRowClickListener(this);
        this.addClickListeners("plugingetvalue");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Object iscopy = formShowParameter.getCustomParam("iscopy");

        // Edit and copy sessions get a close callback into the list plugin under closerefreshkey
        // so the list can refresh; a plain add gets none.
        if (OperationStatus.EDIT.equals(formShowParameter.getStatus()) || !Objects.isNull(iscopy)) {
            formShowParameter.setCloseCallBack(new CloseCallBack("kd.epm.eb.formplugin.materule.DimensionMateRuleListPlugin", "closerefreshkey"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object iscopy = showParameter.getCustomParam("iscopy");
        // Anything but a fresh add, a copy included, already has a bill, so application and bill
        // are locked and the filter grid is built from that bill. initModule must run before
        // checkUpgrade, because converting legacy filters looks up compare types among the grid's
        // filter columns.
        if (!OperationStatus.ADDNEW.equals(showParameter.getStatus()) || !Objects.isNull(iscopy)) {
            getView().setEnable(Boolean.FALSE, APPLICATION, BILL);
            initModule();

            checkUpgrade();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        openWriteoffSchemeF7(evt);
    }

    /**
     * Handles two clicks. For the write-off scheme field, also reached from beforeF7Select, it
     * opens eb_writeoffscheme modally with the bill, the ids already used on any card and the
     * current choice, and reads the answer in closedCallBack. For plugingetvalue it appends one
     * occupation plugin row and one execute plugin row to the shown value entry.
     */
    private void openWriteoffSchemeF7(EventObject evt){
        String key = ((Control) evt.getSource()).getKey();
        if (WRITEOFFSCHEMESHOW.equals(key)) {
            // Writes the buffer back first so the current card's write-off scheme is among the ids
            // collected below.
            this.cacheCurrentPage();
            FormShowParameter form = new FormShowParameter();
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setFormId("eb_writeoffscheme");
            form.setCustomParam("billid", this.getBillId());
            form.setCustomParam("isnofromprocess", Boolean.TRUE);
            form.setCustomParam("iscanempty", Boolean.TRUE);
            Set<String> existids = new HashSet<>(10);
            for (int r = 0; r < getModel().getEntryRowCount(CARDENTITY); r++) {
                Long id = (Long) getModel().getEntryRowEntity(CARDENTITY, r).getLong("writeoffscheme.id");
                if (IDUtils.isNotNull(id)) {
                    existids.add(String.valueOf(id));
                }
            }
            form.setCustomParam("hasselectwriteoffschemes", JSONUtils.toString(existids));
            // The shown value may be a raw id or a loaded object; anything else is passed to the
            // picker as 0L.
            Long writeoffscheme = 0L;
            Object obj = this.getModel().getValue(WRITEOFFSCHEMESHOW);
            if (obj instanceof Long) {
                writeoffscheme = (Long) obj;
            } else if (obj instanceof DynamicObject) {
                writeoffscheme = ((DynamicObject) obj).getLong("id");
            }
            form.setCustomParam("selectwriteoffscheme", writeoffscheme);
            CloseCallBack callBack = new CloseCallBack(this, SELECTFORMREFRESH);
            form.setCloseCallBack(callBack);
            this.getView().showForm(form);
        } else if ("plugingetvalue".equals(key)) {
            // 添加占用插件和执行插件的取值行
            DynamicObjectCollection controlprocess = (DynamicObjectCollection) this.getModel().getValue(CONTROLPROCESS);
            // Plugin rows are only offered once a control process is chosen; otherwise a tip is
            // shown and nothing is added.
            if (controlprocess == null || controlprocess.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择控制过程方案", "AddDimmateRuleNew_53", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(VALUESHOW);
                // If either plugin row already exists nothing is added, so repeated clicks never
                // create duplicates.
                if (entryEntitys.stream().anyMatch(k -> k.getString(OPERATIONSHOW).equals(ControlOperationEnum.OCCUPATIONPLUGIN.getNumber())
                        || k.getString(OPERATIONSHOW).equals(ControlOperationEnum.EXECUTEPLUGIN.getNumber()))) {
                    return;
                }

                // 预算占用插件、预算执行插件
                List<Object[]> pluginoperations = new ArrayList<>();
                // Each pair is a value type index and an operation number: the occupation plugin
                // goes with the take operation type and the execute plugin with the run operation
                // type.
                pluginoperations.add(new Object[]{BillFieldTypeEmum.TAKEOPERATION.getIndex(), ControlOperationEnum.OCCUPATIONPLUGIN.getNumber()});
                pluginoperations.add(new Object[]{BillFieldTypeEmum.RUNOPERATION.getIndex(), ControlOperationEnum.EXECUTEPLUGIN.getNumber()});
                for (int i = 0; i < pluginoperations.size(); i++) {
                    int i1 = this.getModel().insertEntryRow(VALUESHOW, entryEntitys.size());
                    this.getModel().setValue(TYPESHOW, pluginoperations.get(i)[0], i1);
                    this.getModel().setValue(OPERATIONSHOW, pluginoperations.get(i)[1], i1);
                }
                this.updateView(VALUESHOW);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        if (SELECTFORMREFRESH.equals(key)) {
            Map<String, Object> returnvalue = (Map<String, Object>) cb.getReturnData();
            // A null return map, as when the picker closes without confirming, leaves the shown
            // scheme as it was; a map whose id fails IDUtils.isNotNull clears it.
            if (returnvalue != null) {
                Long selectid = (Long) returnvalue.get("selectwriteoffscheme");
                if (IDUtils.isNotNull(selectid)) {
                    this.getModel().setValue(WRITEOFFSCHEMESHOW, returnvalue.get("selectwriteoffscheme"));
                } else {
                    this.getModel().setValue(WRITEOFFSCHEMESHOW, null);
                }
            }
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

    }


    /**
     * Labels the first display card as matching rule one with no condition and priority 1, makes
     * page 1 current and builds the filter grid from the bill, which is still empty on a new form.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置默认值

        if (getModel().getEntryEntity(SHOWCARD) != null && !getModel().getEntryEntity(SHOWCARD).isEmpty()) {
            DynamicObject entity = getModel().getEntryEntity(SHOWCARD).get(0);

            entity.set("showcardtitle", ResManager.loadKDString("匹配规则一", "AddDimmateRuleNew_46", "epm-eb-formplugin", new Object[0]));
            entity.set("showcardcondition", ResManager.loadResFormat("适用条件：无", "AddDimmateRuleNew_47", "epm-eb-formplugin", new Object[0]));
            entity.set("showcardpriority", ResManager.loadResFormat("优先级：%1", "AddDimmateRuleNew_22", "epm-eb-formplugin", new Object[]{1}));
        }
        switchPageNo(1);

        CardEntry entryGrid = this.getControl(SHOWCARD);
        entryGrid.selectCard(0);
        initModule();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 重新绑定数据之后，显示隐藏字段
        syncOnlyCheck(Convert.toBool(getModel().getValue(ISONLYCHECK), false));

        this.setDynamicValueState(getModel() != null && this.isDynamic());
        // 控制过程
        reloadControlProcess();

        showDimmateRuleCard();
        // 绑定取值
        initValueFields();
        switchPageNo(1);

        if (getModel().getEntryRowCount(SHOWCARD) > 0) {
            showPageInfo(1);
            CardEntry entryGrid = this.getControl(SHOWCARD);
            entryGrid.selectCard(0);
        } else {
            // With no visible card, a new display row points one past the existing stored rows and
            // a stored row is appended, so a group holding only cards of other models still gets
            // an editable card. Example: two stored rows give the new card realseq 3 and the new
            // stored row index 2.
            getModel().insertEntryRow(SHOWCARD, 0);

            int cardentityCnt = getModel().getEntryRowCount(CARDENTITY);
            getModel().setValue("realseq", cardentityCnt + 1, 0);
            getModel().setValue(PRIORITY, 1);

            getModel().insertEntryRow(CARDENTITY, cardentityCnt);
            getModel().setValue("priority", cardentityCnt + 1);

            CalendarHelper helper = new CalendarHelper();
            // 默认生效日期
            getModel().setValue(EFFECTIVETIME, helper.getStartDate(new Date()));

            this.getView().updateView(SHOWCARD);
        }
        // The defaults written above must not count as user edits, so the model is marked
        // unchanged.
        getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The clicked row is zero-based and pages are one-based, so clicking the third card gives
        // page 3; clicking the current card does nothing.
        int rowNo = evt.getRow() + 1;

        int currentPageNo = currentPageNo();
        if (currentPageNo == rowNo) {
            return;
        }
        // Order matters: the buffer must be saved into the old card before showPageInfo overwrites
        // it with the new card.
        this.cacheCurrentPage();
        showPageInfo(rowNo);
        switchPageNo(rowNo);
    }


    /**
     * 首先要判断是不是显示的卡片，需要显示的卡片就不走模型值进行设置dataChanged属性；
     * 需要判断是否设置了值，如果设置了值的话，就需要提示用户进行保存。否则不提示
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // After a successful save afterDoOperation sets the return data to success, so the
        // unsaved-changes check is skipped.
        Object o = ((BaseView) e.getSource()).getReturnData();
        if (o != null && "success".equals(o)) {
            e.setCheckDataChange(false);
            return;
        }
        this.cacheCurrentPage();

        // Every show-prefixed header field is only a buffer already copied into the card by
        // cacheCurrentPage above, so its change flag is cleared and only stored card data decides
        // whether a prompt appears.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property.getName().startsWith("show")) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }


        // Entries other than cardentity, such as the display cards, dimension rows and shown value
        // rows, are cleared entirely; in cardentity only the fields in ignoreCheckField are
        // cleared, together with the _id property of a basedata field.
        for (ICollectionProperty entryProperty : dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false)) {
            if (!CARDENTITY.equals(entryProperty.getName())) {
                DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(entryProperty.getName());
                for (IDataEntityProperty property : entryField.getDynamicObjectType().getProperties()) {

                    entryField.forEach(k -> k.getDataEntityState().setBizChanged(property.getOrdinal(), false));
                }
            } else {
                DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(entryProperty.getName());

                DataEntityPropertyCollection properties = entryField.getDynamicObjectType().getProperties();
                for (String ignoreField : ignoreCheckField) {

                    IDataEntityProperty dataEntityProperty = properties.get(ignoreField);
                    if (dataEntityProperty != null) {
                        for (DynamicObject dynamicObject : entryField) {
                            if (dataEntityProperty instanceof BasedataProp) {
                                // 基础资料需要处理一下ID字段
                                IDataEntityProperty baseDataIdProp = properties.get(ignoreField + "_id");
                                if (baseDataIdProp != null) {
                                    dynamicObject.getDataEntityState().setBizChanged(baseDataIdProp.getOrdinal(), false);
                                }
                            }
                            dynamicObject.getDataEntityState().setBizChanged(dataEntityProperty.getOrdinal(), false);
                        }
                    }
                }
            }
        }
    }

    private String getDimKey(String dimnumber) {
        return this.getKey(dimnumber, "dim");
    }

    private String getFieldKey(String dimnumber) {
        return this.getKey(dimnumber, "field");
    }

    private String getFieldExtKey(String dimnumber) {
        return this.getKey(dimnumber, "fieldext");
    }

    private String getDimMappingKey(String dimnumber) {
        return this.getKey(dimnumber, "dimsionmap");
    }

    /**
     * Maps a dimension number and suffix to a card property name. A number in showDimensionList is
     * lower-cased with Locale.ENGLISH and passed through again, which yields that lower-case text
     * plus the suffix as long as it is not itself listed; BudgetPeriod gives yearfield for every
     * suffix. Any other number is used as is, so userdefined2 with field gives userdefined2field.
     */
    private String getKey(String dimNumber, String suffix) {
        if (this.getShowDimensionList().contains(dimNumber)) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                return "yearfield";
            }
            return this.getKey(dimNumber.toLowerCase(Locale.ENGLISH), suffix);
        }
        return dimNumber + suffix;
    }


    /**
     * Public entry to getRealCardEntry for callers outside this class, with the same index rule.
     */
    public DynamicObject getRealCardEntry2(int showIndex) {
        return getRealCardEntry(showIndex);
    }

    /**
     * 获取显示维度号
     */
    public List<String> getShowDimensionList() {

        return showDimensionList;
    }


    /**
     * 缓存当前页的情况
     */
    public void cacheCurrentPage() {
        // Writes the buffer back without rethrowing; errors are only logged or shown as a tip.
        this.cacheCurrentPage(false);
    }

    /**
     * 将当前页签的显示值写回实际卡片分录
     */
    public void cacheCurrentPage(boolean throwExceptionBoolean) {

        // The writes run between beginInit and endInit, and the finally block ends it even when an
        // error is rethrown for a save.
        try {
            getModel().beginInit();
            int currentPageNo = this.currentPageNo();
            // currentPageNo throws when no page has been recorded; the catch below logs that and
            // rethrows it only for a save.
            DynamicObject entryRowEntity = this.getRealCardEntry(currentPageNo - 1);
            OrmLocaleValue showTitle = (OrmLocaleValue) getModel().getValue(TITLE);

            Boolean titleHasChange = Boolean.FALSE;
            ILocaleString title = entryRowEntity.getLocaleString("title");

            // Copies only the locales whose text differs into the stored title and sets the title
            // back only if one changed; locales missing from the buffer are left untouched.
            for (Map.Entry<String, String> entry : showTitle.entrySet()) {
                if (!StringUtils.equals(showTitle.get(entry.getKey()), title.get(entry.getKey()), false)) {
                    title.setItem(entry.getKey(), entry.getValue());
                    titleHasChange = Boolean.TRUE;
                }
            }

            if (titleHasChange) {
                entryRowEntity.set("title", title);
            }

            entryRowEntity.set("priority", getModel().getValue(PRIORITY));
            entryRowEntity.set("model", getModel().getValue(MODEL));
            entryRowEntity.set("isonlycontrolsuit", getModel().getValue(SHOWISONLYCONTROLSUIT));

            // The business model depends on the model type: a model passing isBgmdModel stores the
            // chosen one, one passing isBgModel stores the eb_businessmodel row of that model when
            // it exists, and any other type stores null. With no model id the stored value is not
            // touched.
            Long modelId = getModelId();
            if (IDUtils.isNotEmptyLong(modelId)) {
                if (CommonUtils.isBgmdModel(modelId)) {
                    entryRowEntity.set("bussmodel", getModel().getValue(BUSINESSMODEL));
                } else if (CommonUtils.isBgModel(modelId)) {
                    DynamicObject defaultBusinessModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id",
                            new QFBuilder("model", "=", modelId).toArrays());
                    if (defaultBusinessModel != null) {
                        entryRowEntity.set("bussmodel", defaultBusinessModel);
                    }
                } else {
                    entryRowEntity.set("bussmodel", null);
                }
            }
            entryRowEntity.set("effectivetime", getModel().getValue(EFFECTIVETIME));
            entryRowEntity.set("invalidtime", getModel().getValue(INVALIDTIME));

            // 保存通用条件
            if (getModel().getValue(BILL) != null) {
                // 查询通用条件规则
                FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
                DynamicObject billObj = (DynamicObject) getModel().getValue(BILL);
                try {

                    FlexBDValueCondition flexBDValueCondition = filterConditionValue(filterGrid, billObj.getString("number"));
                    // The filter is stored as JSON only when it has at least one row, and an empty
                    // grid stores null. Errors from building the JSON or from the length check are
                    // rethrown for a save and otherwise shown as a tip, and the rest of the
                    // write-back still runs.
                    if (flexBDValueCondition != null && flexBDValueCondition.getFilterCondition() != null && flexBDValueCondition.getFilterCondition().getFilterRow().size() > 0) {
                        String serqfilter = SerializationUtils.toJsonString(flexBDValueCondition);
                        BgControlUtils.checkSerqfilterLengthString(serqfilter);
                        entryRowEntity.set("serqfilter", serqfilter);
                    } else {
                        entryRowEntity.set("serqfilter", null);
                    }
                } catch (Exception e) {
                    if (throwExceptionBoolean) {
                        throw e;
                    }
                    this.getView().showTipNotification(e.getMessage());
                }
                // The legacy qfilter column is always cleared and the card keeps the bill id.
                entryRowEntity.set("qfilter", null);
                entryRowEntity.set("billid", billObj.getLong("id"));

            }
            // 维度信息
            DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
            int i = 0;
            List<ILocaleString> dimName = new ArrayList<>();
            for (DynamicObject dy : entryentity) {
                String dimnumber = dy.getString("dimnumber");
                if (!this.getShowDimensionList().contains(dimnumber)) {
                    // Dimension rows outside showDimensionList are numbered userdefined1,
                    // userdefined2 in row order, the same numbering showDimensionEntry uses, and a
                    // slot's dimension is stored only when its business field is chosen.
                    dimnumber = "userdefined" + (++i);
                    if (dy.get(SERVICECOL) != null) {
                        entryRowEntity.set(this.getDimKey(dimnumber), dy.get("dimension"));
                    } else {
                        entryRowEntity.set(this.getDimKey(dimnumber), null);
                    }
                }
                entryRowEntity.set(this.getFieldKey(dimnumber), dy.getDynamicObject(SERVICECOL));
                // BudgetPeriod, Year, Metric and InternalCompany get no second business field or
                // member mapping on the card.
                if (!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(),
                        SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.InternalCompany.getNumber()).contains(dimnumber)) {
                    entryRowEntity.set(this.getFieldExtKey(dimnumber), dy.getDynamicObject(EXTSERVICECOL));
                    entryRowEntity.set(this.getDimMappingKey(dimnumber), dy.getDynamicObject(MEMBERMAPPING));
                }
                // 控制维度成员
                if (entryRowEntity.get(this.getFieldKey(dimnumber)) != null) {
                    dimName.add(dy.getLocaleString("dimension.name"));
                }

            }
            if (dimName.size() > 0) {
                ILocaleString ormVal = dimName.get(0);
                ILocaleString localeString = entryRowEntity.getLocaleString("controldimension");
                for (Map.Entry<String, String> entry : ormVal.entrySet()) {
                    // Builds the control dimension text for each locale of the first named
                    // dimension, joining names with 、 and skipping dimensions that have no text in
                    // that locale. Example: business fields on Entity and Account give
                    // Entity、Account. If no dimension has a business field, the stored text is
                    // left as it was.
                    String dimStr = dimName.stream().filter(k -> StringUtils.isNotEmpty(k.getItem(entry.getKey())))
                            .map(k -> {
                                String strName = k.getItem(entry.getKey());
                                return strName == null ? k.getLocaleValue_zh_CN() : strName;
                            }).collect(Collectors.joining("、"));
                    localeString.put(entry.getKey(), dimStr);
                }
                entryRowEntity.set("controldimension", localeString);
            }


            // 冲销方案
            entryRowEntity.set("writeoffscheme", getModel().getValue(WRITEOFFSCHEMESHOW));

            // 取值信息-entryentity
            DynamicObjectCollection valuefieldentry = entryRowEntity.getDynamicObjectCollection("valuefieldentry");
            int rowCount = this.getModel().getEntryRowCount(VALUESHOW);
            // Trims surplus stored value rows from the end so earlier indexes stay valid; with 3
            // stored rows and 2 shown, index 2 is removed.
            for (int r = valuefieldentry.size() - 1; r >= rowCount; r--) {
                valuefieldentry.remove(r);
            }
            for (int r = 0; r < rowCount; r++) {
                DynamicObject row = null;
                if (r >= valuefieldentry.size()) {
                    row = valuefieldentry.addNew();
                } else {
                    row = valuefieldentry.get(r);
                }
                row.set("type", getModel().getValue(TYPESHOW, r));
                row.set("operation", getModel().getValue(OPERATIONSHOW, r));
                // The value field is written only when either side has text, so an empty shown
                // value never overwrites an empty stored one, yet it does clear a stored value the
                // display no longer shows.
                if (StringUtils.isNotEmpty(row.getString("valuefield"))
                        || StringUtils.isNotEmpty(StringUtils.toNoEmptyString(getModel().getValue(VALUEFIELDSHOW, r)))) {
                    row.set("valuefield", getModel().getValue(VALUEFIELDSHOW, r));
                }
            }
        } catch (Exception e) {
            logger.error("cachecurrentpagerror", e);

            if (throwExceptionBoolean) {
                throw e;
            }
        } finally {
            getModel().endInit();
        }
    }


    /**
     * 展示单据包含的信息
     */
    private void showPageInfo(final int pageRow) {
        // Loads card pageRow into the buffer; page 0 loads a blank object of the cardentity type.
        // The priority shown is the page number, not the stored priority. Visibility, the filter
        // grid, the dimension rows and the registry data are rebuilt for the card's model, and any
        // error is only logged.
        try {
            getModel().beginInit();
            DynamicObject dynObj = pageRow > 0 ? this.getRealCardEntry(pageRow - 1) :
                    new DynamicObject(getModel().getEntryEntity(CARDENTITY).getDynamicObjectType());
            getModel().setValue(TITLE, dynObj.get("title"));
            getModel().setValue(PRIORITY, pageRow);
            getModel().setValue(SHOWISONLYCONTROLSUIT, dynObj.get("isonlycontrolsuit"));
            getModel().setValue(MODEL, dynObj.get("model"));
            getModel().setValue(BUSINESSMODEL, dynObj.get("bussmodel"));

            // The business model field shows when the card has no model or its model passes
            // isBgmdModel.
            if (dynObj.get("model") != null && !CommonUtils.isBgmdModel(dynObj.getLong("model.id"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{BUSINESSMODEL});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{BUSINESSMODEL});
            }
            getModel().setValue(EFFECTIVETIME, dynObj.getDate("effectivetime"));
            getModel().setValue(INVALIDTIME, dynObj.getDate("invalidtime"));

            showWriteOffAndValueFields(dynObj);
            // endInit comes before the controls are refreshed and the dimension rows rebuilt, so
            // the setValue calls below run outside it.
            getModel().endInit();

            // 更新表单控件
            updateView(TITLE, MODEL, BUSINESSMODEL, PRIORITY, EFFECTIVETIME, INVALIDTIME, SHOWISONLYCONTROLSUIT);

            FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);


            // Text starting with { is a JSON FlexBDValueCondition; anything else is the legacy
            // form and goes through tansferFilterCondition. With no stored filter the grid's rows
            // are emptied.
            if (StringUtils.isNotEmpty(dynObj.getString("serqfilter"))) {
                if (!isOldCond(dynObj.getString("serqfilter"))) {
                    // 新的条件
                    FlexBDValueCondition fc = SerializationUtils.fromJsonString(dynObj.getString("serqfilter"), FlexBDValueCondition.class);
                    filterGrid.SetValue(fc.getFilterCondition());
                } else {
                    // 旧的条件
                    FilterCondition filterCondition = tansferFilterCondition(filterGrid, dynObj.getString("serqfilter"));
                    filterGrid.SetValue(filterCondition);
                }
            } else {
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                filterCondition.getFilterRow().clear();
                filterGrid.SetValue(filterCondition);
                filterGrid.bindData(null);
            }
            // The dimension rows are rebuilt from the card's model before its business fields are
            // copied in by dimension number.
            this.showDimensionEntry();
            this.initMerticBaseData();
            this.initICBaseData();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String dimNumber = dynamicObject.getString("dimnumber");
                getModel().setValue(SERVICECOL, dynObj.getDynamicObject(this.getFieldKey(dimNumber)), i);
                // Rows of the listed dimensions get no second field or mapping; showDimensionEntry
                // also disables those cells.
                if (!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
                        SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.InternalCompany.getNumber()).contains(dimNumber)) {
                    getModel().setValue(EXTSERVICECOL, dynObj.getDynamicObject(this.getFieldExtKey(dimNumber)), i);
                    getModel().setValue(MEMBERMAPPING, dynObj.getDynamicObject(this.getDimMappingKey(dimNumber)), i);
                }
            }
        } catch (Exception e) {
            logger.error("pageInfoshowerror", e);

        }
    }

    /**
     * Resolves a display index to its stored card through realseq, using the last stored row when
     * realseq points past the end. Example: realseq 5 with 3 stored rows gives losts 2 and index 5
     * - 2 - 1 = 2; realseq 2 gives index 1.
     */
    private DynamicObject getRealCardEntry(int showIndex) {
        DynamicObject dynamicObject = getModel().getEntryRowEntity(SHOWCARD, showIndex);
        int realSeq = dynamicObject.getInt("realseq");
        int losts = realSeq - getModel().getEntryRowCount(CARDENTITY);
        if (losts > 0) {
            return getModel().getEntryRowEntity(CARDENTITY, realSeq - losts - 1);
        }
        return getModel().getEntryRowEntity(CARDENTITY, realSeq - 1);
    }


    /**
     * Model, bill and business model ids all come from getPageF7Id on the matching header field.
     */
    @Override
    public Long getModelId() {
        return this.getPageF7Id(MODEL);
    }

    private Long getBillId() {
        return this.getPageF7Id(BILL);
    }

    private Long getBussModelId() {
        return this.getPageF7Id(BUSINESSMODEL);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Restricts each picker to rows that fit the current header and, for row fields, the
        // clicked dimension row.
        String k = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();

        switch (k) {
            case MODEL:
                PluginUtils.setModelFilter(beforeF7SelectEvent, this.getView());
                break;
            case BUSINESSMODEL:
                addF7Filter(beforeF7SelectEvent, new QFilter("model", "=", getF7FilterId(beforeF7SelectEvent, MODEL)));
                break;
            case BILL:
                addF7Filter(beforeF7SelectEvent, new QFilter("parent", "=", getF7FilterId(beforeF7SelectEvent, APPLICATION)));
                break;
            case EXTSERVICECOL:
                // The second business field excludes the row's first one, then falls through so
                // the SERVICECOL case also limits it to registered fields of the row's dimension.
                addF7Filter(beforeF7SelectEvent, new QFilter("id", "!=", getF7FilterId(beforeF7SelectEvent, ENTRYENTITY + "." + SERVICECOL)));
            case SERVICECOL:
                int row = beforeF7SelectEvent.getRow();
                String dimnumber = getModel().getEntryRowEntity(ENTRYENTITY, row).getString("dimension.number");

                // initBusCol maps the row's dimension to a registry type and returns the ids
                // registered for the bill.
                List<QFilter> qFilterList = Lists.newArrayList(new QFilter("id", QCP.in, initBusCol(dimnumber).toArray(new Long[]{})));
                addF7Filters(beforeF7SelectEvent, qFilterList);
                break;
            case MEMBERMAPPING:
                int rowNum = beforeF7SelectEvent.getRow();
                // Without a business field on the row a tip is shown and the picker is cancelled.
                if (getModel().getValue(SERVICECOL) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务字段。", "AddDimmaterule_9",
                            "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                String dimnum = getModel().getEntryRowEntity(ENTRYENTITY, rowNum).getString("dimension.number");

                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterLists = new ArrayList<>(16);
                Long model = getF7FilterId(beforeF7SelectEvent, MODEL);
                qFilterLists.add(new QFilter("model", QCP.equals, model));
                if (CommonUtils.isBgmdModel(model)) {
                    qFilterLists.add(new QFilter("bussmodel", "=", getBussModelId()));
                }

                // Mappings are split by whether a second business field is set: with one, only
                // mappings using assist data; without one, only those that do not.
                if (getModel().getValue(EXTSERVICECOL, rowNum) != null) {
                    qFilterLists.add(new QFilter("useassistdata", "=", true));
                } else {
                    qFilterLists.add(new QFilter("useassistdata", "=", false));
                }
                qFilterLists.add(new QFilter("dimnumber", "=", dimnum));
                addF7Filters(beforeF7SelectEvent, qFilterLists);
                showParameter.setCustomParam("KEY_MODEL_ID", model);

                break;
            case CONTROLPROCESS:
                // Only processes with an entry for the chosen bill are listed, and the ones
                // already chosen come preselected.
                addF7Filter(beforeF7SelectEvent, new QFilter("entryentity.bill", "=", getF7FilterId(beforeF7SelectEvent, BILL)));
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setSelectedRows(getIds(getModel().getValue(CONTROLPROCESS), null).toArray());
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowTitle(true);
                break;
            case SOURCEGROUP:
                // Source groups must belong to bills other than this one; the current choice comes
                // preselected.
                addF7Filter(beforeF7SelectEvent, new QFilter("bill", "!=", getF7FilterId(beforeF7SelectEvent, BILL)));
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setSelectedRows(getIds(getModel().getValue(SOURCEGROUP), null).toArray());
                break;
            case WRITEOFFSCHEMESHOW:
                // A click on the write-off field is cancelled and replaced by the custom picker,
                // which needs at least one source group first.
                if ("click".equals(beforeF7SelectEvent.getSourceMethod())) {
                    beforeF7SelectEvent.setCancel(true);
                    DynamicObjectCollection col = (DynamicObjectCollection) getModel().getValue(SOURCEGROUP);
                    if (col == null || col.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先设置关联上游单据规则组。", "AddDimmaterule_38",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    openWriteoffSchemeF7(beforeF7SelectEvent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps dependent fields consistent when a header or dimension row value changes; the
        // MODEL, EXTSERVICECOL and CONTROLPROCESS cases fall through into the next case.
        super.propertyChanged(e);
        String k = e.getProperty().getName();
        switch (k) {
            case BILL:
                initModule();
                initValueFields();
                // A new bill rebuilds the filter grid and value combos. With more than one stored
                // card, each card's filter and dimension mappings are cleared. The dimension rows'
                // business fields and mappings and the control process are then cleared.
                int cardCount = getModel().getEntryRowCount(CARDENTITY);
                if (cardCount > 1) {
                    for (int i = 0; i < cardCount; i++) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity(CARDENTITY, i);
                        entryRowEntity.set("serqfilter", null);
                        clearDimmate(entryRowEntity);
                    }
                }

                // 清空维度分录的业务字段和成员映射
                for (int index = 0; index < getModel().getEntryRowCount(ENTRYENTITY); index++) {
                    getModel().setValue(SERVICECOL, null, index);
                    getModel().setValue(EXTSERVICECOL, null, index);
                    getModel().setValue(MEMBERMAPPING, null, index);
                }
                getModel().setValue(CONTROLPROCESS, null);
                break;
            case MODEL:
                if (getModel().getValue(MODEL) != null && !CommonUtils.isBgmdModel(getModelId())) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{BUSINESSMODEL});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{BUSINESSMODEL});
                }
                // Clearing the business model here precedes the fall-through, so the BUSINESSMODEL
                // case below rebuilds the dimension rows for the new model.
                getModel().setValue(BUSINESSMODEL, null);
            case BUSINESSMODEL:
                this.showDimensionEntry();
                this.initMerticBaseData();
                this.initICBaseData();
                // The current card's mappings are cleared only when a previous value existed, so
                // choosing a model for the first time keeps them.
                if (e.getChangeSet()[0].getOldValue() != null) {
                    this.clearDimmate(this.getRealCardEntry(this.currentPageNo() - 1));
                }
                break;
            case SERVICECOL:
                ChangeData changeData = e.getChangeSet()[0];
                // Clearing the business field also clears the second field and the mapping, but
                // only when a mapping is set on that row.
                if (changeData.getNewValue() == null) {
                    if (getModel().getValue(MEMBERMAPPING, changeData.getRowIndex()) != null) {
                        getModel().setValue(MEMBERMAPPING, null, changeData.getRowIndex());
                        getModel().setValue(EXTSERVICECOL, null, changeData.getRowIndex());
                    }
                }
                break;
            case EXTSERVICECOL:
                ChangeData changeData1 = e.getChangeSet()[0];
                // A mapping survives a change from one second field to another; setting or
                // clearing the second field resets it.
                if (changeData1.getNewValue() == null || changeData1.getOldValue() == null) {
                    getModel().setValue(MEMBERMAPPING, null, changeData1.getRowIndex());
                }
                break;
            case APPLICATION:
                // The bill F7 is filtered by application, so a new application clears the bill.
                getModel().setValue(BILL, null);
                break;
            case ISDYNAMICVALUE:
                // Visibility changes only when the value really differs from the old one.
                if (e.getChangeSet() != null && e.getChangeSet()[0] != null && !ObjectUtils.equals(
                        e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getNewValue())) {
                    // 显示控制
                    this.setDynamicValueState((Boolean) e.getChangeSet()[0].getNewValue());
                }
                break;
            // No break here, so a control process change also runs checkSourceGroup with the same
            // event.
            case CONTROLPROCESS:
                syncControlProcess(e);
            case SOURCEGROUP:
                checkSourceGroup(e);
                break;
            case WRITEOFFSCHEMESHOW:
                checkWriteoffScheme(e);
                break;
            case ISONLYCHECK:
                syncOnlyCheck(e);
                break;
            default:
                break;
        }
    }

    /**
     * A missing or empty change set counts as not only-check.
     */
    private void syncOnlyCheck(PropertyChangedArgs e) {
        syncOnlyCheck(e != null && e.getChangeSet() != null && e.getChangeSet().length > 0
                && Convert.toBool(e.getChangeSet()[0].getNewValue(), false));
    }

    /**
     * Only-check forces the dynamic value off and hides it; otherwise the field is just shown
     * again.
     */
    private void syncOnlyCheck(boolean isOnlyCheck) {
        if (isOnlyCheck) {
            getModel().setValue(ISDYNAMICVALUE, false);
            this.getView().setVisible(false, ISDYNAMICVALUE);
        } else {
            this.getView().setVisible(true, ISDYNAMICVALUE);
        }
    }

    /**
     * Checks a new write-off scheme against the chosen source groups and reverts it when one of
     * its upstream bills has no group. The revert raises a new change, so the page cache flag
     * makes the next call skip once and clears itself.
     */
    private void checkWriteoffScheme(PropertyChangedArgs e) {
        if ("issetwriteoffscheme".equals(this.getPageCache().get("issetwriteoffscheme"))) {
            this.getPageCache().remove("issetwriteoffscheme");
            return;
        }
        Set<Long> oldids = getIds(e, false);
        Set<Long> newids = getIds(e, true);
        if (oldids.equals(newids)) {
            return;
        }
        // The check runs only with a new scheme and dynamic value on. For each scheme it takes the
        // first upstream bill whose id is not a source group bill, and names that bill and the
        // current card's title in the message.
        if (!newids.isEmpty() && isDynamic()) {
            Map<Long, String> billtypeids = new HashMap<>(10);
            Map<Long, Set<Long>> writeoffbills = new HashMap<>(10);
            getBillTypeIds(billtypeids);
            getWriteoffBills(writeoffbills, newids);
            String msg = null;
            for (Long newid : newids) {
                Set<Long> billids = writeoffbills.get(newid);
                Long billId = 0L;
                for (Long bill : billids) {
                    if (!billtypeids.containsKey(bill)) {
                        billId = bill;
                        break;
                    }
                }
                if (billId != 0L) {
                    DynamicObject billinfo = BusinessDataServiceHelper.loadSingleFromCache(billId, "eb_structofbill", "fieldtable");
                    if (billinfo != null) {
                        String billname = EntityMetadataCache.getDataEntityType(billinfo.getString("fieldtable")).getDisplayName().getLocaleValue();
                        DynamicObject dynamicObject = this.getRealCardEntry(this.currentPageNo() - 1);
                        msg = ResManager.loadResFormat("%1的冲销方案中包含上游单据-%2，该单据未绑定关联匹配规则组，请检查。", "AddDimmaterule_41",
                                "epm-eb-formplugin", new Object[]{dynamicObject.getString("title"), billname});
                    }
                }
                if (msg != null) {
                    this.getView().showTipNotification(msg);
                    // The flag set here lets the change raised by this revert pass unchecked. With
                    // no old scheme the field is cleared, otherwise the old value is put back.
                    this.getPageCache().put("issetwriteoffscheme", "issetwriteoffscheme");
                    if (oldids == null || oldids.isEmpty()) {
                        getModel().setValue(WRITEOFFSCHEMESHOW, null);
                    } else {
                        getModel().setValue(WRITEOFFSCHEMESHOW, e.getChangeSet()[0].getOldValue());
                    }
                }
            }

        }
    }

    /**
     * Fills the three value-row combos from the bill: two value types; the take and run operations
     * registered for the bill's field table plus the two plugin operations; and the control value
     * fields registered for it. Without a bill id or a loaded bill the combos are left alone.
     */
    private void initValueFields() {
        Long billId = getBillId();
        if (IDUtils.isNull(billId)) {
            return;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, "eb_structofbill", "id,fieldtable");
        if (bill == null) {
            return;
        }
        // 类型
        ComboEdit itemc = this.getControl(TYPESHOW);
        List<ComboItem> com1 = new ArrayList<ComboItem>(16);
        com1.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("预算占用", "AddDimmaterule_32", "epm-eb-formplugin", new Object[0])),
                String.valueOf(BillFieldTypeEmum.TAKEOPERATION.getIndex())));
        com1.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("预算执行", "AddDimmaterule_33", "epm-eb-formplugin", new Object[0])),
                String.valueOf(BillFieldTypeEmum.RUNOPERATION.getIndex())));
        itemc.setComboItems(com1);

        // 注册（单据注册操作）
        itemc = this.getControl(OPERATIONSHOW);
        Map<String, String> operaionNames = new HashMap<String, String>(16);
        EntityMetadata entityMeta = null;
        // A failure to read the bill's metadata is ignored; the registry names are then used for
        // every operation.
        try {
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(bill.getString("fieldtable"), MetaCategory.Form),
                    MetaCategory.Entity);
        } catch (Exception ee) {
        }
        if (entityMeta != null && entityMeta.getRootEntity() != null && entityMeta.getRootEntity().getOperations() != null) {
            MainEntity rootEntity = entityMeta.getRootEntity();
            for (Operation oper : rootEntity.getOperations()) {
                if (StringUtils.isNotEmpty(oper.getName().getLocaleValue())) {
                    operaionNames.put(oper.getKey(), oper.getName().getLocaleValue());
                }
            }
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bill.getString("fieldtable"));
        String name = null;
        String number = null;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("fieldtable", QCP.equals, bill.getString("fieldtable")));
        builder.add(new QFilter("type", QCP.in, Sets.newHashSet(
                BillFieldTypeEmum.TAKEOPERATION.getNumber(),
                BillFieldTypeEmum.RUNOPERATION.getNumber())));

        Collection<Map<String, Object>> fields = null;

        // Operation names from the bill's own metadata win over names from eb_bgcontrolbizreg;
        // rows come ordered by number.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBillOperations", "eb_bgcontrolbizreg", "number,name",
                builder.toArray(), "number")) {

            fields = CommonServiceHelper.transDataSet(ds);
        }
        com1 = new ArrayList<ComboItem>(16);
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                number = String.valueOf(field.get("number"));
                name = operaionNames.get(number);
                if (StringUtils.isEmpty(name)) {
                    name = (String) field.get("name");
                }
                com1.add(new ComboItem(new LocaleString(name), number));
            }
        }
        // The plugin operations are always offered, even when the bill registers no operation.
        com1.add(new ComboItem(new LocaleString(ControlOperationEnum.OCCUPATIONPLUGIN.getName().loadKDString()), ControlOperationEnum.OCCUPATIONPLUGIN.getNumber()));
        com1.add(new ComboItem(new LocaleString(ControlOperationEnum.EXECUTEPLUGIN.getName().loadKDString()), ControlOperationEnum.EXECUTEPLUGIN.getNumber()));
        itemc.setComboItems(com1);

        // 取值
        itemc = this.getControl(VALUEFIELDSHOW);
        builder = new QFBuilder();
        builder.add(new QFilter("fieldtable", QCP.equals, bill.getString("fieldtable")));
        builder.add(new QFilter("type", QCP.equals, BillFieldTypeEmum.CONTROLVALUE.getNumber()));
        fields = null;

        // Control value fields are named through BgRegisterUtils from the bill's entity type,
        // falling back to the registry name.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBillControlValues", "eb_bgcontrolbizreg", "number,name",
                builder.toArray(), "number")) {
            fields = CommonServiceHelper.transDataSet(ds);
        }
        com1 = new ArrayList<ComboItem>(16);
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                number = String.valueOf(field.get("number"));
                name = BgRegisterUtils.getFieldName(entityType, number);
                if (StringUtils.isEmpty(name)) {
                    name = (String) field.get("name");
                }
                com1.add(new ComboItem(new LocaleString(name), number));
            }
        }
        itemc.setComboItems(com1);
    }

    /**
     * Checks the chosen source groups. Two groups for the same bill revert the field to its old
     * value with a tip naming the bill, and the method returns at once; disabled groups only give
     * a warning listing their numbers. Example: groups A and B both for bill X are reverted and no
     * disabled warning follows.
     */
    private void checkSourceGroup(PropertyChangedArgs e) {
        Set<Long> ids = getIds(e, true);
        if (ids == null || ids.isEmpty()) {
            return;
        }

        Set<String> hasBosTypes = new HashSet<>(10);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", ids));
        String fields = "id, status, number, bill.number, bill.name";
        Collection<Map<String, Object>> dimmates = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDimmate", "eb_adddimmaterule",
                fields, builder.toArray(), "number")) {
            dimmates = CommonServiceHelper.transDataSet(ds);
        }
        if (dimmates != null) {
            List<String> groupNumbers = new ArrayList<>();
            for (Map<String, Object> dimmate : dimmates) {
                // A status that does not convert to true counts as disabled.
                if (!Convert.toBool(dimmate.get("status"), false)) {
                    groupNumbers.add((String) dimmate.get("number"));
                }
                if (hasBosTypes.contains(dimmate.get("bill.number"))) {
                    String name = (String) dimmate.get("bill.name");
                    if (StringUtils.isEmpty(name)) {
                        name = (String) dimmate.get("bill.number");
                    }
                    getModel().setValue(SOURCEGROUP, e.getChangeSet()[0].getOldValue());


                    this.getView().showTipNotification(ResManager.loadResFormat(
                            "%1选择多个匹配规则组，每个单据类型请选择唯一匹配规则组。", "AddDimmaterule_31",
                            "epm-eb-formplugin", new Object[]{name}));
                    return;
                }
                hasBosTypes.add((String) dimmate.get("bill.number"));
            }
            if (!groupNumbers.isEmpty()) {
                String msg = StringUtils.join(groupNumbers, ",");
                this.getView().showTipNotification(ResManager.loadResFormat(
                        "关联上游单据规则组包含禁用状态规则组“%1”。", "AddDimmaterule_40",
                        "epm-eb-formplugin", new Object[]{msg}));
            }
        }
    }

    /**
     * On bind, reconciles each stored card's value rows with the chosen control processes, and
     * stores the process defaults in the page cache so cards added later start from them.
     */
    private void reloadControlProcess() {
        Set<Long> newIds = getIds(getModel().getValue(CONTROLPROCESS), null);
        if (newIds == null || newIds.isEmpty()) {
            return;
        }
        BgControlSchemeValueField valueField = new BgControlSchemeValueField();
        Long writeschemeid = queryControlProcessInfo(newIds, valueField);
        this.setDefaultWriteOffId(writeschemeid);
        this.setDefaultValueFields(valueField);
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(CARDENTITY);
        Set<Pair<String, String>> hasKey = new HashSet<>();
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObjectCollection valuefieldentry = entryEntitys.get(i).getDynamicObjectCollection("valuefieldentry");
            // 1.删除
            // 2.添加
            hasKey.clear();
            for (Iterator<DynamicObject> it = valuefieldentry.iterator(); it.hasNext();) {
                DynamicObject v = it.next();
                Pair<String, String> key = Pair.onePair(v.getString("type"), v.getString("operation"));
                // A row is removed when the processes do not define its type and operation, unless
                // its operation is null or contains plugin, so rows added by plugingetvalue
                // survive.
                if (valueField.getValueFields().get(key) == null && key.p2 != null && !key.p2.contains("plugin")) {
                    it.remove();
                } else {
                    hasKey.add(key);
                }
            }
            // Keys the processes define but the card lacks are then added with the process value
            // field, and the rows are sorted by type text.
            for (Map.Entry<Pair<String, String>, String> entry : valueField.getValueFields().entrySet()) {
                if (hasKey.contains(entry.getKey())) {
                    continue;
                }

                DynamicObject obj = valuefieldentry.addNew();
                obj.set("type", entry.getKey().p1);
                obj.set("operation", entry.getKey().p2);
                obj.set("valuefield", entry.getValue());
            }
            valuefieldentry.sort((o1, o2) -> {
                return o1.getString("type").compareTo(o2.getString("type"));
            });
        }

    }

    /**
     * On a real change of control processes, overwrites every stored card's write-off scheme and
     * value rows with the new defaults, dropping edited value fields and plugin rows, then redraws
     * the shown value rows from the first stored card.
     */
    private void syncControlProcess(PropertyChangedArgs e) {
        Set<Long> oldIds = getIds(e, false);
        Set<Long> newIds = getIds(e, true);
        if (oldIds.equals(newIds)) {
            return;
        }
        Long writeoffschemeid = null;
        // 取值信息
        BgControlSchemeValueField valueField = new BgControlSchemeValueField();

        writeoffschemeid = queryControlProcessInfo(newIds, valueField);
        this.setDefaultWriteOffId(writeoffschemeid);
        this.setDefaultValueFields(valueField);
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(CARDENTITY);

        for (int i = 0; i < entryEntitys.size(); i++) {
            setDefaultByProcess(entryEntitys.get(i), writeoffschemeid, valueField);
        }

        getModel().beginInit();
        if (entryEntitys.size() > 0) {
            showWriteOffAndValueFields(entryEntitys.get(0));
        }
        getModel().endInit();
    }

    /**
     * Collects the take and run operations of every process entry for the current bill into
     * valueField and works out one write-off scheme. The first non-empty id is kept, and a
     * different one turns the result into 0L for good. Example: 11 and 11 give 11; 11 and 12 give
     * 0; none gives 0.
     */
    private Long queryControlProcessInfo(Set<Long> newIds, BgControlSchemeValueField valueField) {
        Long writeoffschemeid = null;
        if (newIds != null && !newIds.isEmpty()) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("id", "in", newIds));
            builder.add(new QFilter("entryentity.bill", QCP.equals, getBillId()));
            String fields = "number, entryentity.runoperation, entryentity.runvalue,entryentity.takeoperation,entryentity.takevalue,entryentity.writeoffscheme";
            Collection<Map<String, Object>> processes = null;
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryProcessFields", "eb_bgcontrolprocess",
                    fields, builder.toArrays(), null)) {

                processes = CommonServiceHelper.transDataSet(ds);
            }
            if (processes != null && !processes.isEmpty()) {
                for (Map<String, Object> process : processes) {
                    valueField.addFromControlProcess(BillFieldTypeEmum.TAKEOPERATION, (String) process.get("entryentity.takeoperation"), (String) process.get("entryentity.takevalue"));
                    valueField.addFromControlProcess(BillFieldTypeEmum.RUNOPERATION, (String) process.get("entryentity.runoperation"), (String) process.get("entryentity.runvalue"));
                    Long _thiswriteid = IDUtils.toLong(process.get("entryentity.writeoffscheme"));
                    if (!IDUtils.isNotNull(_thiswriteid)) {
                        continue;
                    }
                    if (writeoffschemeid == null) {
                        writeoffschemeid = _thiswriteid;
                    } else if (!writeoffschemeid.equals(_thiswriteid)) {
                        writeoffschemeid = 0L;
                    }
                }
            }
        }
        if (writeoffschemeid == null) {
            writeoffschemeid = 0L;
        }
        return writeoffschemeid;
    }

    /**
     * Resets a stored card to the process defaults: the scheme is loaded from
     * eb_writeoffscheme_pro when the id passes IDUtils.isNotNull and cleared otherwise, and all
     * value rows are replaced and sorted by type.
     */
    private void setDefaultByProcess(final DynamicObject entryEntity, Long writeoffschemeid, final BgControlSchemeValueField valueField) {
        if (entryEntity == null) {
            return;
        }

        if (IDUtils.isNotNull(writeoffschemeid)) {
            entryEntity.set("writeoffscheme", BusinessDataServiceHelper.loadSingleFromCache(writeoffschemeid, "eb_writeoffscheme_pro"));
        } else {
            entryEntity.set("writeoffscheme", null);
        }

        DynamicObjectCollection valuefieldentry = entryEntity.getDynamicObjectCollection("valuefieldentry");
        valuefieldentry.clear();
        if (valueField != null) {
            for (Map.Entry<Pair<String, String>, String> entry : valueField.getValueFields().entrySet()) {
                DynamicObject obj = valuefieldentry.addNew();
                obj.set("type", entry.getKey().p1);
                obj.set("operation", entry.getKey().p2);
                obj.set("valuefield", entry.getValue());
            }
            valuefieldentry.sort((o1, o2) -> {
                return o1.getString("type").compareTo(o2.getString("type"));
            });
        }
    }

    /**
     * The defaults live as strings in the page cache so afterDoOperation can apply them to a new
     * card in a later request.
     */
    private void setDefaultWriteOffId(Long writeoffschemeid) {
        this.getPageCache().put("DefaultWriteOffId", String.valueOf(writeoffschemeid));
    }

    private Long getDefaultWriteOffId() {
        return IDUtils.toLong(this.getPageCache().get("DefaultWriteOffId"));
    }

    /**
     * A null value field is cached as an empty string.
     */
    private void setDefaultValueFields(BgControlSchemeValueField valueField) {
        String json = "";
        if (valueField != null) {
            json = valueField.toJsonString();
        }
        this.getPageCache().put("DefaultValueFields", json);
    }

    private BgControlSchemeValueField getDefaultValueFields() {
        final String json = this.getPageCache().get("DefaultValueFields");
        final BgControlSchemeValueField valueField = new BgControlSchemeValueField();
        valueField.loadFromJson(json);
        return valueField;
    }

    /**
     * Rebuilds the shown write-off scheme and value rows from a card; a null card shows 0L and no
     * rows. A stored value field is shown only if it is still registered as a control value for
     * the bill, so a dropped field appears empty and is cleared from the card at the next
     * write-back.
     */
    private void showWriteOffAndValueFields(DynamicObject dynObj) {
        getModel().deleteEntryData(VALUESHOW);
        if (dynObj == null) {
            getModel().setValue(WRITEOFFSCHEMESHOW, 0L);
            updateView(WRITEOFFSCHEMESHOW);
            updateView(VALUESHOW);
            return;
        }
        Object writeoff = dynObj.get("writeoffscheme");
        // A Long id that IDUtils.isNull accepts is shown as no scheme.
        if (writeoff instanceof Long) {
            if (IDUtils.isNull((Long) writeoff)) {
                writeoff = null;
            }
        }
        getModel().setValue(WRITEOFFSCHEMESHOW, writeoff);

        DynamicObjectCollection values = dynObj.getDynamicObjectCollection("valuefieldentry");
        if (values != null && !values.isEmpty()) {
            getModel().batchCreateNewEntryRow(VALUESHOW, values.size());
            Set<String> valueNumbers = new HashSet<>(10);
            DynamicObject billObj = (DynamicObject) getModel().getValue(BILL);
            if (billObj != null) {
                QFBuilder builder = new QFBuilder();
                builder.add(new QFilter("fieldtable", QCP.equals, billObj.getString("number")));
                builder.add(new QFilter("type", QCP.equals, BillFieldTypeEmum.CONTROLVALUE.getNumber()));
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryBillControlValues", "eb_bgcontrolbizreg", "number",
                        builder.toArray(), "number")) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        valueNumbers.add(row.getString("number"));
                    }
                }

            }
            for (int i = 0; i < values.size(); i++) {
                DynamicObject value = values.get(i);
                getModel().setValue(TYPESHOW, value.get("type"), i);
                getModel().setValue(OPERATIONSHOW, value.get("operation"), i);
                if (valueNumbers.contains(value.get("valuefield"))) {
                    getModel().setValue(VALUEFIELDSHOW, value.get("valuefield"), i);
                }
            }
        }
        updateView(WRITEOFFSCHEMESHOW);
        updateView(VALUESHOW);
    }

    /**
     * Gathers ids from the new or the old side of every change in the event; a null event or
     * change set gives an empty set.
     */
    private Set<Long> getIds(PropertyChangedArgs e, boolean isNew) {
        Set<Long> ids = new HashSet<>(10);
        if (e == null || e.getChangeSet() == null) {
            return ids;
        }
        for (int i = 0; i < e.getChangeSet().length; i++) {
            if (e.getChangeSet()[i] != null) {
                Object value = e.getChangeSet()[i].getNewValue();
                if (!isNew) {
                    value = e.getChangeSet()[i].getOldValue();
                }
                getIds(value, ids);
            }
        }
        return ids;
    }

    /**
     * Reads a single basedata value by its primary key and a multi-basedata collection by
     * fbasedataid.id; any other value, null or a raw id included, adds nothing.
     */
    private Set<Long> getIds(Object value, Set<Long> ids) {
        if (ids == null) {
            ids = new HashSet<>(10);
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            ids.add(IDUtils.toLong(obj.getPkValue()));
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            for (DynamicObject obj : col) {
                ids.add(IDUtils.toLong(obj.get("fbasedataid.id")));
            }
        }
        return ids;
    }

    /**
     * The control process, source group, write-off scheme and value panel are shown only for
     * dynamic values.
     */
    private void setDynamicValueState(boolean isDynamicValue) {
        // 显示控制
        this.getView().setVisible(isDynamicValue, CONTROLPROCESS, SOURCEGROUP, WRITEOFFSCHEMESHOW, FLEXPANELAPVALUE);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Before a card delete it keeps at least one stored rule, moves the buffer to a
        // neighbouring card and removes the stored row; before a save it writes back the current
        // card and validates everything.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            // Counts stored cards, hidden ones included, so the last visible card may still be
            // deleted while a card of another model remains.
            if (getModel().getEntryRowCount(CARDENTITY) == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("至少包含一个匹配规则。", "AddDimmateRuleNew_0",
                        "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Integer pageNo = this.currentPageNo();
            Integer switchPageNo = 0;

            // Deleting page 1 shows page 2's data but records page 1, since that card moves to
            // position 1 after the delete; otherwise the previous page is shown. Deleting the only
            // visible card gives page 0, which shows a blank card.
            if (pageNo == 1 && getModel().getEntryRowCount(SHOWCARD) > 1) {
                switchPageNo = 2;
                this.switchPageNo(switchPageNo - 1);
            } else {
                switchPageNo = pageNo - 1;
                this.switchPageNo(switchPageNo);
            }
            this.showPageInfo(switchPageNo);
            try {
                // The stored row goes here; display rows pointing past it get realseq lowered by
                // one, and those below the deleted row get the label seq - 1. Example: deleting
                // realseq 2 turns realseq 3 into 2.
                int realseq = getModel().getEntryRowEntity(SHOWCARD, pageNo - 1).getInt("realseq");
                getModel().deleteEntryRow(CARDENTITY, realseq - 1);
                for (int i = 0; i < getModel().getEntryRowCount(SHOWCARD); i++) {
                    DynamicObject d = getModel().getEntryRowEntity(SHOWCARD, i);
                    if (realseq < d.getInt("realseq")) {
                        getModel().setValue("realseq", d.getInt("realseq") - 1, i);

                        if (i > pageNo - 1) {
                            changePriority(i, d.getInt("seq") - 1);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("deleteentryerror", e);
            }
        } else if ("save".equals(operateKey)) {
            // Passing true lets write-back errors escape as exceptions, so they stop the save
            // instead of only showing a tip.
            this.cacheCurrentPage(true);
            // 检查单据数据
            String checkInfo = checkData();
            // A failed check is shown, logged as a failed save and cancels the operation.
            if (checkInfo != null) {
                this.getView().showTipNotification(checkInfo);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge();
                opDesc.setDescription(checkInfo);
                this.writeLog(null, "save", this.getOpName(), opDesc, null, false);
                args.setCancel(true);
            }


        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Completes card operations after the display entry has changed, and after a save
        // renumbers priorities, clears caches and returns success to the caller.
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        Integer pageNo = this.currentPageNo();
        if ("newentry".equals(operate.getOperateKey())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(SHOWCARD);
            int index = entryEntity.size() - 1;
            getModel().setValue("showcardtitle", ResManager.loadKDString("匹配规则（新）", "AddDimmateRuleNew_20", "epm-eb-formplugin", new Object[0]), index);
            String cond = ResManager.loadResFormat("适用条件：%1", "AddDimmateRuleNew_21", "epm-eb-formplugin", new Object[]{"-"});
            getModel().setValue("showcardcondition", cond, index);
            this.changePriority(index, getModel().getEntryRowCount(SHOWCARD));


            int newIndex = getModel().createNewEntryRow(CARDENTITY);
            // A new display card points at the stored row just created, shows a priority label
            // equal to the card count and gets the cached process defaults.
            getModel().setValue("realseq", getModel().getEntryRowCount(CARDENTITY), index);
            // Must-input is switched on once the first display card exists.
            if (getModel().getEntryRowCount(SHOWCARD) == 1) {
                setMustInput(true);
            }
            DynamicObject entity = getModel().getEntryRowEntity(CARDENTITY, newIndex);
            setDefaultByProcess(entity, getDefaultWriteOffId(), getDefaultValueFields());
        } else if ("copyentryrow".equals(operate.getOperateKey())) {
            this.cacheCurrentPage();
            // 开启批量模式
            this.getModel().beginInit();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(SHOWCARD);
            int index = entryEntity.size() - 1;
            // The copy is appended as the next stored row, so the new display card points one past
            // the current count. Example: 4 stored rows give realseq 5.
            getModel().setValue("realseq", getModel().getEntryRowCount(CARDENTITY) + 1, index);

            /**
             *  获得当前拷贝的行（显示的行）
             */
            DynamicObject dyn = getModel().getEntryRowEntity(SHOWCARD, pageNo - 1);
            final int entityIndex = dyn.getInt("realseq");
            // The clone comes from the stored card behind the current page, after the buffer was
            // written back into it.
            final DynamicObject copyobj = (DynamicObject) OrmUtils.clone(
                    getModel().getEntryRowEntity(CARDENTITY, entityIndex - 1), true, true);

            getModel().createNewEntryRow(CARDENTITY, copyobj);

            // Each locale of the shown title gets copy appended before the title is set on the new
            // stored row and on the new display card.
            OrmLocaleValue copyTitleOrm = (OrmLocaleValue) getModel().getValue("title");
            if (getModel().getValue(TITLE) instanceof OrmLocaleValue) {
                OrmLocaleValue value = (OrmLocaleValue) getModel().getValue(TITLE);
                for (Map.Entry<String, String> entry : value.entrySet()) {
                    copyTitleOrm.setItem(entry.getKey(), entry.getValue() + "copy");
                }
            }
            getModel().endInit();

            getModel().setValue("title", copyTitleOrm, getModel().getEntryRowCount(CARDENTITY) - 1);
            getModel().setValue("showcardtitle", copyTitleOrm.getLocaleValue(), getModel().getEntryRowCount(SHOWCARD) - 1);

            this.changePriority(index, getModel().getEntryRowCount(SHOWCARD));
        } else if ("deleteentry".equals(operate.getOperateKey())) {
            // pageNo is the page recorded in beforeDoOperation, so the card now at that position
            // is selected.
            CardEntry entryGrid = this.getControl(SHOWCARD);
            entryGrid.selectCard(pageNo - 1);
            if (getModel().getEntryRowCount(SHOWCARD) < 1) {
                setMustInput(false);
            }
        } else if ("moveentryup".equals(operate.getOperateKey())) {
            // Moving swaps the priority labels of the two positions and follows the moved card;
            // realseq is unchanged, so only the display order moves.
            changePriority(pageNo - 1, pageNo);
            changePriority(pageNo - 2, pageNo - 1);
            switchPageNo(pageNo - 1);
            getModel().setValue(PRIORITY, pageNo - 1);
        } else if ("moveentrydown".equals(operate.getOperateKey())) {
            changePriority(pageNo - 1, pageNo);
            changePriority(pageNo, pageNo + 1);
            switchPageNo(pageNo + 1);
            getModel().setValue(PRIORITY, pageNo + 1);
            CardEntry cardEntry = (CardEntry) this.getControl(SHOWCARD);
            cardEntry.focusCell(pageNo, "showcardtitle");
        } else if ("save".equals(operate.getOperateKey())) {
            DynamicObject dynamicObject = getModel().getDataEntity(true);

            // A group without a number gets one from the code rule.
            if (StringUtils.isEmpty(dynamicObject.getString("number"))) {
                dynamicObject.set("number", this.getCodeRuleNumber());
            }
            // 使用去除优先级重复问题的代码
            List<Integer> realseqInt= getModel().getEntryEntity(SHOWCARD).stream().map(k -> k.getInt("realseq")).collect(Collectors.toList());
            List<DynamicObject> prioritys = dynamicObject.getDynamicObjectCollection(CARDENTITY).stream().collect(Collectors.toList());
            // Priorities follow the display order: sortPrioritys gets the stored cards and each
            // display card's realseq in order, and each stored seq found in the map is replaced
            // while others stay. Priority is then set equal to seq.
            Map<Integer, Integer> priorityMap = DimmateruleUtils.getInstance().sortPrioritys(prioritys,realseqInt);

            Set<String> models=new HashSet<>();
            for (DynamicObject dynObj : (List<DynamicObject>) dynamicObject.getDynamicObjectCollection(CARDENTITY)) {
                int seq = priorityMap.containsKey(dynObj.getInt("seq")) ? priorityMap.get(dynObj.getInt("seq")) : dynObj.getInt("seq");
                dynObj.set("seq", seq);
                dynObj.set("priority", seq);


                Long modelId = dynObj.getLong("model.id");
                if(CommonUtils.hasBusinessModel(modelId )){
                    // Model and business model are packed as model!business for models with a
                    // business model; for example 12!34 is split back into 12 and 34 after the
                    // save.
                    models.add(modelId+"!"+dynObj.getLong("bussmodel.id"));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            getView().setEnable(false, APPLICATION, BILL);
            if (dynamicObject.getDynamicObject(BILL) != null) {
                // After saving, the bill's field cache is cleared, and for each pair where
                // ControlParamsSettingUtil.isAdjustByMapping holds, its non-leaf member mapping
                // cache.
                CacheServiceHelper.clearFieldsCache(dynamicObject.getDynamicObject(BILL).getString("number"));
                for(String str:models){

                    List<Long> data = IDUtils.toLongs(Lists.newArrayList(str.split("!")));


                    if(ControlParamsSettingUtil.isAdjustByMapping(data.get(0),data.get(1))){
                        CacheServiceHelper.clearCacheNotLeafMemberMapping(data.get(0),data.get(1));
                    }
                }
            }
            // success is what beforeClosed looks for to skip the unsaved-changes check.
            getView().setReturnData("success");
            getView().returnDataToParent("success");
            MultiLangEnumBridge opName = this.getOpName();
            if (opName != null) {
                writeLog(dynamicObject.getString("number"), "save", opName, null, null);
            }
        }
    }

    private void addBeforeF7Selected(List<String> bdEdits) {
        for (String bdEdit : bdEdits) {
            BasedataEdit basedataEdit = this.getView().getControl(bdEdit);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    /**
     * The current page lives in the page cache as a string so it survives between requests;
     * reading it before afterCreateNewData or afterBindData has set it throws.
     */
    private Integer currentPageNo() {
        String currentPageNo = this.getPageCache().get("currentPageNo");
        if (currentPageNo == null) {
            throw new KDBizException(ResManager.loadKDString("获取页号异常", "AddDimmateRuleNew_1", "epm-eb-formplugin", new Object[0]));
        }
        return Integer.parseInt(currentPageNo);
    }

    private void switchPageNo(Integer pageNo) {
        this.getPageCache().put("currentPageNo", String.valueOf(pageNo));
    }

    /**
     * Points the filter grid at the bill's entity and filter columns and clears existing rows;
     * with no bill the grid gets no columns. Any failure only shows a tip.
     */
    private void initFilterGridap(DynamicObject dynamicObject) {
        try {
            List<Map<String, Object>> filterColumns = new ArrayList<>();
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            if (dynamicObject != null) {
                String billNumber = dynamicObject.getString("number");
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
                filterColumns = getFilterFields(entityType);
                filterGrid.setEntityNumber(billNumber);
            }
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            filterGrid.setFilterColumns(filterColumns);

            FilterCondition filterCondition = filterGridState.getFilterCondition();
            // 清空条件行
            filterCondition.getFilterRow().clear();
            filterGrid.bindData(null);
            filterGrid.SetValue(filterCondition);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("通用条件控件初始化失败。", "AddDimmateRuleNew_41", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Rebuilds the dimension rows for the chosen model and business model; with no model the entry
     * stays empty. Rows whose key is BudgetPeriod, Year, Period, Metric or InternalCompany have
     * their second field and mapping cells disabled.
     */
    private void showDimensionEntry() {
        getModel().deleteEntryData(ENTRYENTITY);
        if (getModel().getValue(MODEL) == null) {
            return;
        }
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        List<Map<String, String>> showDims = this.queryDimension(modelId, getBussModelId());
        getModel().batchCreateNewEntryRow(ENTRYENTITY, showDims.size());

        int userDefIndex = 0;
        for (int i = 0; i < showDims.size(); i++) {
            Map<String, String> dim = showDims.get(i);
            String dimnumber = dim.get("number");
            getModel().setValue("dimension", IDUtils.toLong(dim.get("id")), i);

            if (!showDimensionList.contains(dimnumber)) {
                dimnumber = "userdefined" + (++userDefIndex);
            }
            getModel().setValue(DIMNUMBER, dimnumber, i);

            if (Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(),
                    SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Metric.getNumber(),
                    SysDimensionEnum.InternalCompany.getNumber()).contains(dimnumber)) {
                this.getView().setEnable(Boolean.FALSE, i, EXTSERVICECOL, MEMBERMAPPING);
            }
        }
    }

    /**
     * Returns the dimensions to show as maps of id, number, name and issysdimension, cached in the
     * page cache as JSON per model and business model pair.
     */
    private List<Map<String, String>> queryDimension(Long modelId, Long businessModelId) {
        Set<Long> dimensionIdSet = new HashSet<>(16);
        boolean hasBusinessModel = hasBusinessModel(modelId);
        String cacheKey = "controldimension_" + modelId + "_" + businessModelId;
        if (this.getPageCache().get(cacheKey) != null) {
            List<Map<String, String>> dims = SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey), List.class);
            return dims;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", QCP.equals, modelId));

        // For a model with a business model, the dimensions registered in eb_bgmcontroldimension
        // are used, filtered by business model when isBgmdModel holds; if none are registered the
        // model's system dimensions are used. Other models keep only the model filter, so all
        // their dimensions are read.
        if (CommonUtils.hasBusinessModel(modelId)) {
            if (CommonUtils.isBgmdModel(modelId)) {
                builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            }
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";

            DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension",
                    fields, builder.toArrays());

            for (DynamicObject ctrlDim : ctrlDims) {

                if (IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
                    dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
                }
            }
            builder.clear();

            if (dimensionIdSet.isEmpty()) {
                builder.add(new QFilter("model", QCP.equals, modelId));
                builder.add("issysdimension", QCP.equals, Boolean.TRUE);
            } else {
                builder.add(new QFilter("id", QCP.in, dimensionIdSet));
            }
        }
        String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectField,
                builder.toArray(), "dseq");

        List<Map<String, String>> showDimFlex = new ArrayList<>(16);
        for (String dim : showDimensionList) {
            // System dimensions come first, in showDimensionList order. InternalCompany is held
            // back for later; when hasBusinessModel is false ChangeType, BudgetPeriod and Metric
            // are left out, and when it is true Year is left out.
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
                continue;
            } else if ((!hasBusinessModel &&
                    (SysDimensionEnum.ChangeType.getNumber().equals(dim) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dim) || SysDimensionEnum.Metric.getNumber().equals(dim)))
                    || (hasBusinessModel &&
                    (SysDimensionEnum.Year.getNumber().equals(dim)))) {
                continue;
            }
            // Expected system dimensions that the model does not provide are skipped.
            final DynamicObject dimensionObj = doc.stream().filter(k -> dim.equals(k.getString("number"))).findAny().orElse(null);
            if (dimensionObj == null) {
                continue;
            }

            showDimFlex.add(new HashMap<String, String>() {
                {
                    put("id", dimensionObj.getString("id"));
                    put("number", dimensionObj.getString("number"));
                    put("name", dimensionObj.getString("name"));
                    put("issysdimension", "1");
                }
            });
        }

        // 有控制维度时，追加内部公司
        final DynamicObject ic = doc.stream().filter(k -> SysDimensionEnum.InternalCompany.getNumber().equals(k.getString("number"))).findFirst().orElse(null);
        // Internal company is appended only when control dimensions were registered.
        if (ic != null && !dimensionIdSet.isEmpty()) {
            showDimFlex.add(new HashMap<String, String>() {
                {
                    put("id", ic.getString("id"));
                    put("number", ic.getString("number"));
                    put("name", ic.getString("name"));
                    put("issysdimension", "1");
                }
            });
        }
        // User-defined dimensions follow, ordered by the number after the first three characters
        // of fieldmapped, so one ending in 2 sorts before one ending in 10, which text order would
        // reverse.
        List<DynamicObject> userDefDim = doc.stream()
                .filter(k -> !k.getBoolean("issysdimension"))
                .sorted(Comparator.comparing(o -> Integer.parseInt(o.getString("fieldmapped").substring(3)))).collect(Collectors.toList());

        for (DynamicObject dyn : userDefDim) {
            showDimFlex.add(new HashMap<String, String>() {
                {
                    put("id", dyn.getString("id"));
                    put("number", dyn.getString("number"));
                    put("name", dyn.getString("name"));
                    put("issysdimension", "0");
                }
            });
        }
        this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(showDimFlex));


        return showDimFlex;
    }

    /**
     * True when the model's reporttype is 6 or 7; queryDimension uses it to pick which system
     * dimensions to show.
     */
    private boolean hasBusinessModel(Long id) {
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if (reporttype.equals("6") || reporttype.equals("7")) {
            return true;
        }
        return false;
    }


    /**
     * Returns the registry ids of one type for the chosen bill, or of the model-specific metric
     * and internal company types. All matching rows are read once, grouped by type into id sets
     * and cached per bill and model; an unknown type gives an empty set and no bill throws.
     */
    public Collection<Long> getAllRegField(String dimnumber) {
        String selectFields = "name,id,number,type";
        Long billid = null;
        if (getModel().getValue(BILL) != null) {
            // 所有数据
            billid = ((DynamicObject) getModel().getValue(BILL)).getLong("id");

            Map<String, Set<Long>> ftypegroup = null;
            if (this.getPageCache().get("cachebizreg" + billid + getModelId()) != null) {
                String key = "cachebizreg" + billid + getModelId();
                ftypegroup = SerializationUtils.fromJsonString(this.getPageCache().get(key), Map.class);
            } else {
                String metricVal = "metricmember" + getModelId();
                String icVal = "icmember" + getModelId();
                QFilter qcf = new QFilter("bizunitid", "=", billid)
                        .or(new QFilter("type", "=", metricVal))
                        .or(new QFilter("type", "=", icVal));

                DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields, new QFilter[]{qcf});
                ftypegroup = query.stream()
                        .filter(f -> (billList.contains(f.getString("type"))
                                || metricVal.equals(f.getString("type"))
                                || icVal.equals(f.getString("type"))
                        ))
                        .collect(Collectors.groupingBy(k -> k.getString("type"),
                                Collectors.mapping(k -> k.getLong("id"), Collectors.toSet())));
                this.getPageCache().put("cachebizreg" + billid + getModelId(), SerializationUtils.toJsonString(ftypegroup));
            }
            return ftypegroup.containsKey(dimnumber) ? ftypegroup.get(dimnumber) : new HashSet<>(16);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择单据", "AddDimmateRuleNew_28", "epm-eb-formplugin", new Object[0]));
        }

    }


    /**
     * Maps a dimension number to its registry type: BudgetPeriod and Year share the period type,
     * Metric and InternalCompany use model-specific types, and every other dimension uses the
     * assist type.
     */
    private Collection<Long> initBusCol(String dimnumber) {
        String dimKey = null;
        switch (dimnumber) {
            case "Entity":
                dimKey = BillFieldTypeEmum.ORG.getNumber();
                break;
            case "Account":
                dimKey = BillFieldTypeEmum.ACCOUNT.getNumber();
                break;
            case "Currency":
                dimKey = BillFieldTypeEmum.CURRENCY.getNumber();
                break;
            case "BudgetPeriod":
            case "Year":
                dimKey = BillFieldTypeEmum.PERIOD.getNumber();
                break;
            case "Metric":
                dimKey = METRICMEMNER + getModelId();
                break;
            case "InternalCompany":
                dimKey = ICMEMNER + getModelId();
                break;
            default:
                dimKey = BillFieldTypeEmum.ASSIST.getNumber();
                break;
        }
        return this.getAllRegField(dimKey);
    }


    /**
     * Validates the whole group and returns the first message: group name, then each visible card
     * in display order, then every stored card, then DimmateruleUtils.checkGroup. Card messages
     * count from 1 by display position.
     */
    private String checkData() {
        try {
            // 检查分组名称
            String checkGroupName = this.checkGroupName();
            if (StringUtils.isNotEmpty(checkGroupName)) {
                return checkGroupName;
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(SHOWCARD);
            Map<Long, String> billtypeids = new HashMap<>(10);
            Map<Long, Set<Long>> writeoffbills = new HashMap<>(10);
            // With dynamic value on, the source groups' bills and the upstream bills of every used
            // write-off scheme are loaded once for all cards.
            boolean isdynamic = isDynamic();
            if (isdynamic) {
                getBillTypeIds(billtypeids);
                Set<Long> writeoffids = new HashSet<>(10);
                for (DynamicObject e : getModel().getEntryEntity(CARDENTITY)) {
                    Long id = e.getLong("writeoffscheme.id");
                    if (IDUtils.isNotNull(id)) {
                        writeoffids.add(id);
                    }
                }

                if (!writeoffids.isEmpty()) {
                    getWriteoffBills(writeoffbills, writeoffids);
                }
            }
            List<String> hasMappingDimNumber;
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = this.getRealCardEntry(i);

                // 非空判断
                if (dynamicObject.getLocaleString("title") == null || dynamicObject.getLocaleString("title").isEmpty()) {
                    return ResManager.loadResFormat("第%1页签的标题不允许为空。", "AddDimmateRuleNew_12", "epm-eb-formplugin", new Object[]{i + 1});
                }
                ILocaleString title = dynamicObject.getLocaleString("title");
                // Titles over 150 characters are rejected.
                if (title.getLocaleValue() != null && title.getLocaleValue().length() > 150) {
                    return ResManager.loadResFormat("第%1页签的标题过长", "AddDimmateRuleNew_43", "epm-eb-formplugin", new Object[]{i + 1});
                }

                if (StringUtils.isEmpty(dynamicObject.getString("priority"))) {
                    return ResManager.loadResFormat("第%1页签的优先级不允许为空。", "AddDimmateRuleNew_13", "epm-eb-formplugin", new Object[]{i + 1});
                }

                if (dynamicObject.get("model") == null) {
                    return ResManager.loadResFormat("第%1页签的体系不允许为空。", "AddDimmateRuleNew_7", "epm-eb-formplugin", new Object[]{i + 1});
                }

                if (CommonUtils.isBgmdModel(dynamicObject.getLong("model.id"))) {
                    if (IDUtils.isEmptyLong(dynamicObject.getLong("bussmodel.id"))) {
                        return ResManager.loadResFormat("第%1页签的业务模型不允许为空。", "AddDimmateRuleNew_44", "epm-eb-formplugin", new Object[]{i + 1});
                    }
                }

                if (dynamicObject.getDate("effectivetime") == null) {
                    return ResManager.loadResFormat("第%1页签的生效日期不允许为空。", "AddDimmateRuleNew_10", "epm-eb-formplugin", new Object[]{i + 1});
                }
                // An invalid date equal to the effective date passes; only an earlier one fails.
                if (dynamicObject.getDate("invalidtime") != null) {
                    Date effectivetime = dynamicObject.getDate("effectivetime");
                    Date invalidtime = dynamicObject.getDate("invalidtime");
                    if (invalidtime.before(effectivetime)) {
                        return ResManager.loadResFormat("第%1页签的失效日期必须大于生效日期。", "AddDimmaterule_2", "epm-eb-formplugin", new Object[]{i + 1});
                    }
                }

                if (isdynamic) {
                    String msg = checkWriteOff(billtypeids, writeoffbills, dynamicObject);
                    if (msg != null) {
                        return msg;
                    }
                }

                // 动态取值时需要判断取值
                if (isdynamic) {
                    DynamicObjectCollection valuefields = dynamicObject.getDynamicObjectCollection("valuefieldentry");
                    DynamicObject occupyPluginObj = null;
                    DynamicObject executePluginObj = null;
                    if (valuefields != null) {
                        for (DynamicObject vf : valuefields) {
                            String operation = vf.getString("operation");
                            if (!ControlOperationEnum.OCCUPATIONPLUGIN.getNumber().equals(operation) && !ControlOperationEnum.EXECUTEPLUGIN.getNumber().equals(operation) && StringUtils.isEmpty(vf.getString("valuefield"))) {
                                return ResManager.loadResFormat("第%1页签的扣减取值信息中的扣减取值不能为空。", "AddDimmaterule_34", "epm-eb-formplugin", new Object[]{i +
                                        1});
                            }
                            if (ControlOperationEnum.OCCUPATIONPLUGIN.getNameStr().equals(operation)) {
                                occupyPluginObj = vf;
                            } else if (ControlOperationEnum.EXECUTEPLUGIN.getNameStr().equals(operation)) {
                                executePluginObj = vf;
                            }
                            if (occupyPluginObj != null && executePluginObj != null) {
                                String occupyValueField = occupyPluginObj.getString("valuefield");
                                String executeValueField = executePluginObj.getString("valuefield");
                                if (StringUtils.isEmpty(occupyValueField) && StringUtils.isEmpty(executeValueField)) {
                                    return ResManager.loadResFormat("第%1页签的占用插件和执行插件取值字段不能同时为空。", "AddDimmateRuleNew_51",
                                            "epm-eb-formplugin", new Object[]{i +
                                                    1});
                                }
                            }
                        }
                    }
                }

                // 检查必填的业务字段
                // 内部公司和期间可空
                List<SysDimensionEnum> notNullDimension = Lists.newArrayList(SysDimensionEnum.Entity, SysDimensionEnum.Account,
                        SysDimensionEnum.BudgetPeriod, SysDimensionEnum.Year,
                        SysDimensionEnum.Currency, SysDimensionEnum.Metric);
                hasMappingDimNumber = Lists.newArrayList("Entity", "Account", "Currency", "ChangeType",
                        "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6");

                // Required business fields depend on the model: with a business model Entity,
                // Account, BudgetPeriod, Currency and Metric; without one Entity, Account, Year
                // and Currency.
                for (SysDimensionEnum dimension : notNullDimension) {
                    // 是不是启用了业务模型
                    if ((!CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id")) && dimension == SysDimensionEnum.Metric) ||
                            (CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id")) && dimension == SysDimensionEnum.Year)) {
                        continue;
                    } else if ((!CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id"))) && dimension == SysDimensionEnum.BudgetPeriod) {
                        continue;
                    }
                    if (dynamicObject.get(this.getFieldKey(dimension.getNumber())) != null) {
                        continue;
                    }

                    return ResManager.loadResFormat("第%1页签的%2业务字段不能为空。", "AddDimmateRuleNew_17",
                            "epm-eb-formplugin", new Object[]{i + 1, dimension.getChineseName()});
                }
                // A second business field without a member mapping is rejected for these
                // dimensions and the six user-defined slots.
                for (String dimNumber : hasMappingDimNumber) {
                    if (dynamicObject.get(this.getFieldExtKey(dimNumber)) != null && dynamicObject.get(this.getDimMappingKey(dimNumber)) == null) {
                        return ResManager.loadResFormat("第%1页签的业务字段选择了辅助基础资料，未选择维度成员映射，请检查。", "AddDimmateRuleNew_24", "epm-eb-formplugin", new Object[]{i + 1});
                    }
                }
            }

            // 检查值来源是否完整
            if (isdynamic) {
                // This pass covers every stored card, including cards of models not on display.
                for (DynamicObject e : getModel().getEntryEntity(CARDENTITY)) {
                    String msg = checkWriteOff(billtypeids, writeoffbills, e);
                    if (msg != null) {
                        return msg;
                    }
                    DynamicObjectCollection valuefields = e.getDynamicObjectCollection("valuefieldentry");
                    if (valuefields != null) {
                        DynamicObject occupyPluginObj = null;
                        DynamicObject executePluginObj = null;
                        for (DynamicObject vf : valuefields) {
                            String operation = vf.getString("operation");
                            if (!ControlOperationEnum.OCCUPATIONPLUGIN.getNumber().equals(operation) && !ControlOperationEnum.EXECUTEPLUGIN.getNumber().equals(operation) && StringUtils.isEmpty(vf.getString("valuefield"))) {
                                return ResManager.loadKDString("扣减取值信息中的扣减取值不能为空。", "AddDimmaterule_37", "epm-eb-formplugin", new Object[]{});
                            }
                            if (ControlOperationEnum.OCCUPATIONPLUGIN.getNumber().equals(operation)) {
                                occupyPluginObj = vf;
                            } else if (ControlOperationEnum.EXECUTEPLUGIN.getNumber().equals(operation)) {
                                executePluginObj = vf;
                            }
                            if (occupyPluginObj != null && executePluginObj != null) {
                                String occupyValueField = occupyPluginObj.getString("valuefield");
                                String executeValueField = executePluginObj.getString("valuefield");
                                if (StringUtils.isEmpty(occupyValueField) && StringUtils.isEmpty(executeValueField)) {
                                    return ResManager.loadKDString("占用插件和执行插件取值字段不能同时为空。", "AddDimmateRuleNew_52",
                                            "epm-eb-formplugin", new Object[]{});
                                }
                            }
                        }
                    }
                }
            }

            String checkSameDimension = DimmateruleUtils.getInstance().checkGroup(getModel().getDataEntity(true));
            if (StringUtils.isNotEmpty(checkSameDimension)) {
                return checkSameDimension;
            }
        } catch (Exception e) {
            logger.error("checkdataerror", e);
            String errMsg = e.getMessage();
            return StringUtils.isNotEmpty(errMsg) ? errMsg : e.getClass().getSimpleName();
        }
        // Returns null only when all checks pass; a check that throws stops the save.
        return null;
    }

    /**
     * Dynamic value is off unless the field converts to true.
     */
    private Boolean isDynamic() {
        return Convert.toBool(getModel().getValue(ISDYNAMICVALUE), false);
    }

    /**
     * Maps each write-off scheme id to the ids of its upstream bills, one query row per write-off
     * info row.
     */
    private void getWriteoffBills(Map<Long, Set<Long>> writeoffbills, Set<Long> writeoffids) {
        if (writeoffbills == null || writeoffids == null || writeoffids.isEmpty()) {
            return;
        }
        DynamicObjectCollection sourcegroups = QueryServiceHelper.query("eb_writeoffscheme_pro",
                "id,writeoffinfo.writeoffbill.id", new QFilter("id", "in", writeoffids).toArray());
        if (sourcegroups != null) {
            for (DynamicObject s : sourcegroups) {
                writeoffbills.computeIfAbsent(s.getLong("id"), f -> new HashSet<>(10)).add(s.getLong("writeoffinfo.writeoffbill.id"));
            }
        }
    }

    /**
     * Puts the bill id of each chosen source group into the map as a key; only the keys are read.
     */
    private void getBillTypeIds(Map<Long, String> billtypeids) {
        if (billtypeids == null) {
            return;
        }

        DynamicObjectCollection sourcegroups = (DynamicObjectCollection) getModel().getValue(SOURCEGROUP);
        if (sourcegroups == null || sourcegroups.isEmpty()) {
            return;
        }
        Set<Long> sids = new HashSet<>(10);
        for (DynamicObject s : sourcegroups) {
            sids.add(s.getLong("fbasedataid.id"));
        }
        if (sids.isEmpty()) {
            return;
        }
        sourcegroups = QueryServiceHelper.query("eb_adddimmaterule", "bill.id",
                new QFilter("id", "in", sids).toArray());
        if (sourcegroups != null) {
            for (DynamicObject s : sourcegroups) {
                billtypeids.put(s.getLong("bill.id"), "");
            }
        }
    }

    /**
     * Returns a message for the first upstream bill of the card's write-off scheme that no source
     * group covers, or null; a bill with no eb_structofbill row is passed over.
     */
    private String checkWriteOff(Map<Long, String> billtypeids, Map<Long, Set<Long>> writeoffbills, DynamicObject dynamicObject) {
        Long writeoffid = dynamicObject.getLong("writeoffscheme.id");
        if (IDUtils.isNotNull(writeoffid) && writeoffbills.get(writeoffid) != null) {
            for (Long billid : writeoffbills.get(writeoffid)) {
                if (!billtypeids.containsKey(billid)) {
                    DynamicObject billinfo = BusinessDataServiceHelper.loadSingleFromCache(billid, "eb_structofbill", "fieldtable");
                    if (billinfo != null) {
                        String billname = EntityMetadataCache.getDataEntityType(billinfo.getString("fieldtable")).getDisplayName().getLocaleValue();
                        return ResManager.loadResFormat("%1的冲销方案中包含上游单据-%2，该单据未绑定关联匹配规则组，请检查。", "AddDimmaterule_41", "epm-eb-formplugin", new Object[]{dynamicObject.getString("title"), billname});
                    }
                }
            }
        }
        return null;
    }


    /**
     * 匹配规则分组名称不能过长，也不能重复
     */
    public String checkGroupName() {
        // Rejects a name over 150 characters, or one equal to the name of another group of the
        // same bill, compared in the current locale and told apart by number.
        ILocaleString groupName = (ILocaleString) getModel().getValue("name");
        if (groupName != null) {
            if (groupName.getLocaleValue().length() > 150) {
                return ResManager.loadKDString("匹配规则分组的名称过长", "AddDimmateRuleNew_38", "epm-eb-formplugin", new Object[0]);
            }

            DynamicObjectCollection ruleList = QueryServiceHelper.query("eb_adddimmaterule", "number,name", new QFilter[]{new QFilter("bill.id", QCP.equals, this.getBillId())});
            for (DynamicObject dynamicObject : ruleList) {
                if (!dynamicObject.getString("number").equals(getModel().getValue("number"))) {
                    if (dynamicObject.getString("name").equals(groupName.getLocaleValue())) {
                        return ResManager.loadKDString("匹配规则分组的名称不允许重复。", "AddDimmateRuleNew_39",
                                "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }
        return null;
    }


    /**
     * Gets the group number from the eb_dimmaterule code rule; a service failure is wrapped in a
     * business exception that keeps the cause, and an empty number is also an error.
     */
    public String getCodeRuleNumber() {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        String number;
        try {
            number = service.getNumber("eb_dimmaterule", BusinessDataServiceHelper.newDynamicObject("eb_dimmaterule"), null);
        } catch (Exception ex) {
            logger.error(ex);
            KDBizException kdBizException = new KDBizException(ResManager.loadKDString("页面的顺序号已经用完，请联系管理员。", "AddDimmaterule_29", "epm-eb-formplugin", new Object[0]));
            kdBizException.initCause(ex);
            throw kdBizException;
        }
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("获取规则编码异常，请检查维度匹配规则的编码规则是否正常。", "AddDimmateRuleNew_45",
                    "epm-eb-formplugin", new Object[0]));
        }
        return number;
    }


    /**
     * Legacy filters are any text not starting with {.
     */
    private Boolean isOldCond(String cond) {
        return !cond.startsWith("{");
    }
    /**
     * Finds the compare type id for a legacy compare code on a field. The field's compare types
     * are keyed by operate plus value, plus className unless it contains NullAnalysis, and matched
     * against the operator text from getEnCompareType. With no match a fixed table from legacy
     * code to id is used. Errors, duplicate keys in toMap included, are logged and give null.
     */
    private String compareTypeId(String k,String fieldName,List<Map<String,Object>> fieldFilterMap){
        String compareTypeId=null;
        try{
            Optional<Map<String, Object>> optional = fieldFilterMap.stream().filter(m -> fieldName.equals(m.get("fieldName"))).findFirst();
            if(optional.isPresent()){
                Map<String, Object> objectMap = optional.get();
                List<Object> compareTypeDtos = (List<Object>) objectMap.get("compareTypeList");
                // Entries may be CompareType objects or maps read back from JSON, so both forms
                // build the same key and id.
                Map<String, String> idMap = compareTypeDtos.stream().collect(Collectors.toMap(m -> {
                    String key ;
                    if (m instanceof CompareType ) {
                        CompareType cpt = (CompareType)m;
                            key =  cpt.getOperate() + cpt.getValue();
                            if(cpt.getClassName()!=null && !cpt.getClassName().contains("NullAnalysis")){
                                key +=  cpt.getClassName();
                            }

                    } else {
                        LinkedHashMap cptMap = (LinkedHashMap) m;
                        key =  cptMap.get("operate")+""+cptMap.get("value");
                        if(cptMap.get("className")!=null && !cptMap.get("className").toString().contains("NullAnalysis")){
                            key +=  cptMap.get("className");
                        }



                    }
                    return key;
                }, n -> {
                    if (n instanceof CompareType ) {
                        CompareType cpt = (CompareType)n;

                        return cpt.getId();
                    }
                    return (String)((LinkedHashMap)n).get("id");
                }));


                compareTypeId = idMap.get(getEnCompareType(k));
            }

            if(compareTypeId!=null) {
                return compareTypeId;
            }
            Map<String, String> mapping = new HashMap<String, String>() {{
                put("1", "67");
                put("2", "83");
                put("3", "21");
                put("4", "36");
                put("5", "65");
                put("6", "19");
                put("7", "37");
                put("8", "9");
                put("9", "59");
                put("10", "58");
                put("11", "17");
                put("12", "34");
            }};
            return mapping.get(k);
        }catch (Exception e){
            logger.error("init-condition-error,%s",e.getMessage());
        }
        return compareTypeId;
    }

    /**
     * Turns a legacy compare code into the operator text used as the lookup key; an unknown code
     * gives null.
     */
    private String getEnCompareType(String compareType){
        Map<String,String> mapping = new HashMap<String,String>(){{
            put("1","=");
            put("2","<>");
            put("3",">");
            put("4","<");
            put("5",">=");
            put("6","<=");
            put("7","=ISNULL");
            put("8","<>NOTISNULL");
            put("9","LIKE");
            put("10","NOT LIKE");
            put("11","IN");
            put("12","Not IN");
        }};
        return mapping.get(compareType);

    }

    /**
     * Strips a leading model. prefix; null gives an empty string.
     */
    private String fieldName(String field){
        if(field==null){
            return "";
        }
        if(field.startsWith("model.")){
            field = field.replaceFirst("model.","");
        }
        return field;
    }



    /**
     * Converts a legacy combine code; codes other than 2 and 3 give an empty string.
     */
    private String combine(String k){
        switch (k){
            case "2":
                return "0";
            case "3":
                return "1";
            default:return "";
        }
    }

    /**
     * 将旧版序列化的过滤条件转换为通用条件控件的过滤条件。
     */

    public FilterCondition tansferFilterCondition(FilterGrid filterGrid, String serqfilter) {

        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // Legacy text is a key and a Base64 serialized map joined by a comma; with fewer than two
        // parts the grid's current condition comes back unchanged.
        String[] splits = serqfilter.split(",");
        if (splits.length < 2) {
            return filterCondition;
        }
        List<SimpleFilterRow> filterRows = new ArrayList<>(16);
        try {
            Map<String, String> smap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(splits[1]);
            String priKey = splits[0].replace("Qf", "");
            if (smap == null || priKey == null) {
                return filterCondition;
            }
            DimmateruleUtils util = DimmateruleUtils.getInstance();
            int total = Integer.parseInt(smap.get("num"));
            for (int k = 1; k <= total; k++) {
                String i;
                // num gives the row count, and map keys end with a row suffix: the row number
                // alone when the key contains tabpageap, otherwise the row number plus the key's
                // last character. Example: key abc3, row 2 reads valueqf23, filedqf23 and
                // center23.
                if (priKey.contains("tabpageap")) {
                    i = String.valueOf(k);
                } else {
                    i = k + priKey.substring(priKey.length() - 1);
                }
                FilterValue filterValue = new FilterValue();
                String val = "";
                if (smap.get("valueqf" + i) != null) {
                    // Single and double quotes are stripped from the value.
                    val = smap.get("valueqf" + i).replaceAll("'", "").replaceAll("\"", "");
                    filterValue.setValue(val);
                }

                String field = fieldName(smap.get("filedqf" + i));

                String compareTypeId = compareTypeId(smap.get("center" + i),field,filterGrid.getFilterColumns());
                // A row whose compare code has no id is dropped with a tip naming the field and
                // operator.
                if(compareTypeId==null){
                    String errMsg = ResManager.loadResFormat("字段“%1”不支持条件“%2”，请重新选择。","AddDimmateRuleNew_35","epm-eb-formplugin",new Object[]{field,getEnCompareType(smap.get("center" + i))});
                    this.getView().showTipNotification(errMsg);
                }else {
                    SimpleFilterRow sfr = new SimpleFilterRow(util.getBeforeMark(smap.get("before" + i)), compareTypeId, field, util.getAfterMark(smap.get("after" + i)), combine(smap.get("containqf" + i)), new ArrayList() {{
                        add(filterValue);
                    }});

                    filterRows.add(sfr);
                }

            }
        } catch (Exception e) {
            // On any error the rows converted so far are kept.
            this.getView().showTipNotification(ResManager.loadKDString("条件加载错误，请重新选择条件。", "AddDimmateRuleNew_36", "epm-eb-formplugin", new Object[0]));
            logger.error("init-condition-err,%s", e.getMessage());
        }
        filterCondition.setFilterRow(filterRows);
        return filterCondition;
    }


    /**
     * Loads the stored group and, when any card still holds a legacy filter, converts each such
     * filter to JSON, clears qfilter and saves the group at once; a card that fails to convert is
     * logged and left as it was.
     */
    private void checkUpgrade() {

        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eb_adddimmaterule");
        if (!dynamicObject.getDynamicObjectCollection(CARDENTITY).stream().anyMatch(k -> !Objects.isNull(k.getString("serqfilter")) &&
                !"".equals(k.getString("serqfilter")) && !k.getString("serqfilter").startsWith("{"))) {
            return;
        }
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);

        for (DynamicObject dimmateObj : dynamicObject.getDynamicObjectCollection(CARDENTITY)) {
            if (Objects.isNull(dimmateObj.getString("serqfilter")) || "".equals(dimmateObj.getString("serqfilter"))
                    || dimmateObj.getString("serqfilter").startsWith("{")) {
                continue;
            }
            try {
                FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
                FilterCondition filterCondition = tansferFilterCondition(filterGrid, dimmateObj.getString("serqfilter"));
                flexPropertyCon.setFilterCondition(filterCondition);
                String serqfilter = SerializationUtils.toJsonString(flexPropertyCon);
                dimmateObj.set("serqfilter", serqfilter);
                dimmateObj.set("qfilter", null);
            } catch (Exception e) {
                logger.error("updagrade-dimmaterule-error" + dimmateObj.getString("title"), e);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Builds a display card for each stored card whose model is in the set from
     * ModelUtil.getModelIds, with realseq pointing back at it.
     */
    private void showDimmateRuleCard() {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();

        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CARDENTITY);

        // In a copy, cards of other models are removed first, and the group name and card titles
        // get copy appended.
        if (showParameter.getCustomParam("iscopy") != null) {

            getModel().setValue("name", getModel().getValue("name") + "copy");

            entryEntity.removeIf(k -> !modelIds.contains(k.getLong("model.id")));

            entryEntity.forEach(k -> {
                if (k.get("title") != null) {
                    k.set("title", k.getLocaleString("title") + "copy");
                }
            });
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            try {
                boolean isFirstDisable = true;
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(CARDENTITY, i);

                if (modelIds.contains(entryRowEntity.getLong("model.id"))) {

                    int index = getModel().createNewEntryRow(SHOWCARD);
                    String condText = "-";

                    // Only JSON filters give a condition text, cut to 10 characters plus ...;
                    // legacy or empty ones show -.
                    if (StringUtils.isNotEmpty(entryRowEntity.getString("serqfilter"))
                            && !isOldCond(entryRowEntity.getString("serqfilter"))) {
                        // 说明是新版的过滤条件
                        FlexBDValueCondition fc = SerializationUtils.fromJsonString(entryRowEntity.getString("serqfilter"), FlexBDValueCondition.class);
                        LocaleString description = fc.getDescription();
                        if (description != null) {
                            String descText = description.toString();
                            condText = descText != null ? (descText.length() > 10 ? descText.substring(0, 10) + "..." : descText) : "";
                        }
                    }
                    // Titles over 12 characters are cut to 12 plus ....
                    if (entryRowEntity.getString("title") != null && entryRowEntity.getString("title").length() > 12) {
                        this.getModel().setValue("showcardtitle", entryRowEntity.getString("title").substring(0, 12) + "...", index);
                    } else {
                        getModel().setValue("showcardtitle", entryRowEntity.get("title"), index);
                    }
                    this.getModel().setValue("showcardcondition",
                            ResManager.loadResFormat("适用条件：%1", "AddDimmateRuleNew_21", "epm-eb-formplugin", new Object[]{condText}), index);

                    // The priority label shows the display position: index 0 gives 1.
                    changePriority(index, index + 1);
                    getModel().setValue("realseq", i + 1, index);
                } else if (isFirstDisable && IDUtils.isNotNull(entryRowEntity.getLong("model.id"))) {
                    isFirstDisable = false;
                    this.getView().setEnable(false, new String[]{"isonlycheck", "isdynamicvalue", "controlprocess", "sourcegroup"});
                }
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("卡片信息展示错误。", "AddDimmateRuleNew_42", "epm-eb-formplugin", new Object[0]));
                logger.error("cardshowerror", e);
            }

        }
    }

    /**
     * Builds the filter grid for the current bill, or an empty grid without one.
     */
    private void initModule() {
        DynamicObject billObj = (DynamicObject) this.getModel().getValue(BILL);

        // 根据单据初始化通用条件控件
        this.initFilterGridap(billObj);

    }


    /**
     * Keeps the metric registrations of a model with a business model in line with its aggregate
     * metrics of currency or non-monetary type. If any registration has an empty name all are
     * deleted and rebuilt; missing metric numbers are added with the member id as registry id, and
     * registrations whose number matches no metric are deleted.
     */
    private void initMerticBaseData() {

        if (this.getModel().getValue(MODEL) != null && CommonUtils.hasBusinessModel(this.getModelId())) {
            QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId()).and(new QFilter("datatype", QCP.in, Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex())))
                    .and(new QFilter("isagg", QCP.equals, '1'));
            // 币种及非货币类型的指标
            DynamicObjectCollection metricMembers = QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(), "id,name,number", new QFilter[]{qFilter});
            String metricVal = METRICMEMNER + this.getModelId();

            qFilter = (new QFilter("type", QCP.equals, metricVal));
            DynamicObjectCollection billFieldMembers = QueryServiceHelper.query("eb_bgcontrolbizreg", "id,name,number", new QFilter[]{qFilter});
            if (billFieldMembers != null && !billFieldMembers.isEmpty() && billFieldMembers.stream().anyMatch(k -> StringUtils.isEmpty(k.getString("name")))) {
                // 删除这部分信息
                DeleteServiceHelper.delete("eb_bgcontrolbizreg", new QFilter[]{new QFilter("id", QCP.in, billFieldMembers.stream().map(k -> k.getLong("id")).collect(Collectors.toList()))});
                billFieldMembers.clear();
            }

            List<DynamicObject> addEnt = new ArrayList<>(16);
            for (DynamicObject metricMember : metricMembers) {
                if (billFieldMembers != null && billFieldMembers.stream().noneMatch(j -> j.getString("number").equals(metricMember.getString("number")))) {
                    addEnt.add(metricMember);
                }
            }

            DynamicObject dynamicObject;
            if (!addEnt.isEmpty()) {
                List<DynamicObject> saveDyna = new ArrayList<>(addEnt.size());
                for (DynamicObject addObj : addEnt) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
                    dynamicObject.set("id", addObj.getLong("id"));
                    dynamicObject.set("number", addObj.getString("number"));
                    dynamicObject.set("name", addObj.getString("name"));
                    dynamicObject.set("type", metricVal);
                    saveDyna.add(dynamicObject);
                }
                SaveServiceHelper.save(saveDyna.toArray(new DynamicObject[0]));
            }
            if (billFieldMembers != null) {
                Set<Long> delIds = billFieldMembers.stream().filter(k ->
                        metricMembers.stream().noneMatch(l -> l.getString("number").equals(k.getString("number")))
                ).map(k -> k.getLong("id")).collect(Collectors.toSet());
                if (!delIds.isEmpty()) {
                    DeleteServiceHelper.delete("eb_bgcontrolbizreg", new QFilter[]{
                            new QFilter("id", QCP.in, delIds.toArray())
                    });
                }


            }
        }
    }

    /**
     * Registers the ICTotal and ICNone members of the model's internal company dimension under the
     * model-specific type, updating when any registration of that type exists and inserting
     * otherwise; registry ids are the member ids.
     */
    private void initICBaseData() {
        if (this.getModel().getValue(MODEL) != null && CommonUtils.hasBusinessModel(this.getModelId())) {
            Set<String> numbers = Sets.newHashSet("ICTotal", "ICNone");
            QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId()).and(new QFilter("number", QCP.in, numbers));
            Map<Object, DynamicObject> icMembers = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.InternalCompany.getMemberTreemodel(),
                    "id,name,number", qFilter.toArray());
            String icVal = ICMEMNER + this.getModelId();
            qFilter = (new QFilter("type", QCP.equals, icVal));

            boolean exists = QueryServiceHelper.exists("eb_bgcontrolbizreg", new QFilter[]{qFilter});

            List<DynamicObject> saveDyna = new ArrayList<>(icMembers.size());
            DynamicObject dynamicObject;
            for (DynamicObject addObj : icMembers.values()) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
                dynamicObject.set("id", addObj.getLong("id"));
                dynamicObject.set("number", addObj.getString("number"));
                dynamicObject.set("name", addObj.get("name"));
                dynamicObject.set("type", icVal);
                saveDyna.add(dynamicObject);
            }
            if (exists) {
                SaveServiceHelper.update(saveDyna.toArray(new DynamicObject[0]));
            } else {
                SaveServiceHelper.save(saveDyna.toArray(new DynamicObject[0]));
            }

        }
    }


    /**
     * Changes only the label on a display card; stored priorities are set at save.
     */
    private void changePriority(int index, int priority) {
        this.getModel().setValue("showcardpriority", ResManager.loadResFormat("优先级：%1", "AddDimmateRuleNew_22", "epm-eb-formplugin", new Object[]{priority}), index);
    }

    /**
     * 清除匹配规则
     */
    private void clearDimmate(DynamicObject dynamicObject) {
        // Clears business fields, second fields and mappings of every system dimension on a stored
        // card, except the second field and mapping of BudgetPeriod, Year, Metric and
        // InternalCompany, then all six user-defined slots including their dimension.
        for (String dimNumber : showDimensionList) {
            dynamicObject.set(this.getFieldKey(dimNumber), null);

            if (!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(),
                    SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.InternalCompany.getNumber()).contains(dimNumber)) {
                dynamicObject.set(this.getFieldExtKey(dimNumber), null);
                dynamicObject.set(this.getDimMappingKey(dimNumber), null);
            }
        }
        Stream.iterate(1, x -> x + 1).limit(6).forEach(k -> {
            dynamicObject.set(this.getFieldKey("userdefined" + k), null);
            dynamicObject.set(this.getFieldExtKey("userdefined" + k), null);
            dynamicObject.set(this.getDimMappingKey("userdefined" + k), null);
            dynamicObject.set(this.getDimKey("userdefined" + k), null);
        });
    }

    private void updateView(String... keys) {
        for (String key : keys) {
            getView().updateView(key);
        }
    }

    /**
     * Names the operation for the log: copy, add or edit; any other status gives null and no save
     * log.
     */
    private MultiLangEnumBridge getOpName() {
        if (this.getView().getFormShowParameter().getCustomParam("iscopy") != null) {
            return new MultiLangEnumBridge("复制", "WarnningSchemePlugin_17", "epm-eb-formplugin");
        }
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            return new MultiLangEnumBridge("新增", "WarnningSchemePlugin_18", "epm-eb-formplugin");
        } else if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            return new MultiLangEnumBridge("修改", "WarnningSchemePlugin_19", "epm-eb-formplugin");
        }
        return null;
    }

    /**
     * Toggles must-input on the header buffer fields; set when the first display card is added and
     * cleared when none remains.
     */
    private void setMustInput(Boolean isMustInput) {
        Arrays.asList(TITLE, MODEL, BUSINESSMODEL, EFFECTIVETIME, INVALIDTIME).forEach(key -> {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(key);
            fieldEdit.setMustInput(isMustInput);
        });
    }
}
