/*
 * Runs the dialog for choosing and configuring one rule function. A function-type combo filters
 * the function-name grid. Picking a row shows the matching panels and hands field work to a
 * per-function AbstractFunctionEditPlugin that is built by reflection. Member, range, period and
 * nested-function fields open modal forms or member F7s. Their close callbacks write a display
 * text into the model and a serialized value into the page cache under the same field key, and
 * flags such as childIsFun mark a nested function. The page cache also holds the selected row,
 * search text and index, the property-change suppression flag and backKey. afterCreateNewData
 * builds the lists and selects a function, and afterBindData then reselects the cached row.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DimGroup2ParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RuleFunctionEditPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, SearchEnterListener {

    /**
     * Key of the entry grid whose "functionname" column lists the functions.
     * getCurrentFunctionName, entryRowClick and the search methods all read names from this entry.
     */
    protected static final String functionEntityKey = "entryentity";
    private static final String returnentityKey = "returnentity";
    private static final String itemexplain = "itemexplain";
    private static final String functionexplain = "functionexplain";

    private static final String BTNOK = "btnok";
    private static final String search_pre = "searchbefore";
    private static final String search_next = "searchnext";
    /**
     * Passing -1 to getOrSetSearchRowIndex reads the cached search row. Passing -2 (the next
     * constant) removes it. Any other value is stored as the new search row.
     */
    private static final int search_rowIndex_forGet = -1;
    protected static final int search_rowIndex_forRemove = -2;
    /**
     * Page-cache key holding the grid row of the last search match, as a decimal string.
     */
    private static final String search_rowIndex_key = "function_search_rowIndex";
    /**
     * Page-cache key holding the lower-cased search text, so the next and previous buttons can
     * keep matching without re-entering it.
     */
    private static final String function_search_str = "function_search_str";
    protected static final String functionType_key = "functiontype";
    private static final String SINGLESELECT = "singleselect";
    /**
     * Close-callback id of the choice form opened for a member range. It is also stored as backKey
     * so the nested-function result lands in the DIMEMBERRANGE field.
     */
    private static final String MulMembChoose = "eb_rulechoce";
    /**
     * Close-callback ids of the single-member choice form, for the first and the second dimension
     * (DIMEMBER and DIMEMBER2) respectively.
     */
    private static final String SingleMembChoose = "eb_rulechoce2";
    private static final String SingleMembChoose2 = "eb_rulechoce3";
    /**
     * Callback id of the choice form for an attribute value. A reply of "1" opens the
     * property-value list, and anything else opens the nested-function form.
     */
    private static final String CLOSE_CALLBACK_ATTRIBUTEVAL_FUN = "close_callback_attributeval_fun";
    private static final String CLOSE_CALLBACK_ATTRIBUTEVAL_MEM = "close_callback_attributeval_mem";

    /**
     * Keys of the panels and labels that updateFieldShow shows, hides and resizes according to the
     * selected function.
     */
    private static final String FLEX_FUNC_ITEM = "flexpanelap9";
    private static final String FLEX_DATE_SINGLE = "flexpanelap91";
    private static final String FLEX_STR_SINGLE1 = "flexpanelap911";
    private static final String FLEX_STR_SINGLE2 = "flexstrsingle2";
    private static final String LABEL_STR1 = "labelap32";
    private static final String LABEL_STR2 = "labelap33";
    /**
     * Delegate built for the function currently selected in the grid. It is rebuilt when the
     * selected name differs from functionEditPluginName.
     */
    private AbstractFunctionEditPlugin functionEditPlugin = null;
    private String functionEditPluginName = null;

    /**
     * 初始化页面
     */
    @Override
    public void initialize() {
        // Exceptions here and in every other event handler go to CommonServiceHelper.dealException
        // with a method tag, instead of escaping to the framework.
        try {
            super.initialize();
            //明细
            EntryGrid entryGrid = this.getControl(functionEntityKey);
            // Row clicks on the function grid are routed to entryRowClick, which switches the edit
            // panels to the clicked function.
            entryGrid.addRowClickListener(this);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#initialize", e);
        }
    }

    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            // Every key registered below is dispatched by its control key in click(). "member" is
            // registered here, but click() compares against none of the keys it tests, so that key
            // currently hits no branch.
            super.registerListener(e);
            //注册点击事件
            this.addClickListeners(new String[]{
                    FunctionItemEnum.RETURNPERIOD.getKey(),
                    FunctionItemEnum.DIMEMBERRANGE.getKey(),
                    FunctionItemEnum.ACCOUNT.getKey(),
                    FunctionItemEnum.DIMEMBER.getKey(),
                    BTNOK,
                    search_pre, search_next,
                    "member","period",
                    FunctionItemEnum.ATTRIBUTEVAL.getKey(),
                    FunctionItemEnum.RELATIONFUN.getKey(),
                    FunctionItemEnum.DIMGROUP.getKey(),
                    FunctionItemEnum.STRINGFUN.getKey(),
                    FunctionItemEnum.DIMEMBER2.getKey(),
                    FunctionItemEnum.DIMGROUP2.getKey(),
                    FunctionItemEnum.STRINGFUN2.getKey()});
            // Pressing Enter in the search box calls search(), which starts a new match from the
            // top of the grid.
            Search search = this.getControl("searchap");
            search.addEnterListener(this);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#registerListener", ex);
        }
    }

    /**
     * 创建数据的操作执行完成后，系统会激发本事件。 *
     * <p>
     * 默认事件参数值：待处理的数据对象（类型：EventObject） *
     * <p>
     * 备注：此事件在执行完成后，不仅可以获得当前待处理的数据对象，还可以获得创建的新数据对象。
     * 通过实现该事件，可以在已经新增完数据对象后对该对象进行其他的附加操作，
     * 比如：创建流程后，启动流程。赋默认值，使得页面初始化的时候就有值显示
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // The type combo is trimmed first, so that updateFunctionList, called from
            // initFunctionList, writes a type key that is still among the combo's items.
            this.updateFunTypeList();
            //功能下拉框，及功能列表
            this.initFunctionList();

            // Read after initFunctionList, because updateFunctionList has already written the
            // resolved type key into this field.
            String functiontype = (String) this.getModel().getValue(functionType_key);
            String functionName = this.getCurrentFunctionName();

            //设置维度级下拉框
            if ("all".equals(functiontype) ||
                    "relation".equals(functiontype) ||
                    RuleFunctionTypeEnum.String.getKey().equals(functiontype)) {
                // For the "all", "relation" and String types, the dimension combo leaves out the
                // main dimension (and Metric, for most functions). Every other type lists all
                // dimensions of the dataset.
                this.initDimensionList2(functionName);
                this.initAttribute();
            } else {
                this.initDimensionList(functionName);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#afterCreateNewData", ex);
        }
    }

    /**
     * 更新下拉框的功能类型
     */
    protected void updateFunTypeList() {
        // 过滤财务函数
        if (!isShowFiFunction()) {
            // Runs only when the main dimension is not Account. The combo is rebuilt from every
            // RuleFunctionTypeEnum value except Finance, in enum order.
            kd.bos.form.field.ComboEdit itemc = this.getControl(functionType_key);
            java.util.List<ComboItem> com = new ArrayList<>(16);
            for (RuleFunctionTypeEnum functionTypeEnum : RuleFunctionTypeEnum.values()) {
                if (functionTypeEnum != RuleFunctionTypeEnum.Finance) {
                    com.add(new ComboItem(new LocaleString(functionTypeEnum.getName()), functionTypeEnum.getKey()));
                }
            }
            itemc.setComboItems(com);
        }
    }

    /**
     * Returns the "functionKey" custom parameter. It is null when the form was opened to pick a
     * new function rather than to edit an existing one.
     */
    public String getFunctionKey() {
        return (String) this.getView().getFormShowParameter().getCustomParam("functionKey");

    }

    /**
     * 初始化所有功能类型
     */
    protected void initFunctionList() {
        // The "functionType" parameter may hold either a type key or a function name;
        // updateFunctionList resolves both forms. The YearValue, Member and Concat comparisons
        // below rely on the name form.
        String functionType = (String) this.getView().getFormShowParameter().getCustomParam("functionType");
        String functionName = null;

        //是否携带具体哪个函数
        boolean hasFunction = this.getView().getFormShowParameter().getCustomParams().containsKey("functionKey");
        //如果函数有指，则函数必定存在
        if (hasFunction) {
            // When a function is being edited, its Base64-serialized object decides the grid
            // contents. Its own type replaces whatever "functionType" carried, and its name
            // narrows the grid to that single row.
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("functionInfo"));

            functionName = ruleFunction.getFunctionName();
            functionType = RuleFunctionEnum.valueOf(functionName).getFunctionType().getKey();
        }

        // No parameter and no edited function gives the All type, so the grid lists every function
        // that passes the filters.
        if (functionType == null) {
            functionType = RuleFunctionTypeEnum.All.getKey();
        }

        // This call fills the grid, selects a row and runs doAfterFunctionSelectChange. It must
        // run before getFunctionEditPlugin, which reads the selected row.
        this.updateFunctionList(functionType, functionName);
        AbstractFunctionEditPlugin functionEditPlugin = this.getFunctionEditPlugin();


        if (functionEditPlugin == null) {
            throw new KDBizException(ResManager.loadKDString("所编辑的规则函数不存在，请修改规则。", "RuleFunctionEditPlugin_16",
                    "epm-eb-formplugin", new Object[0]));
        }

        //已选函数，进入信息初始化
        if (hasFunction) {
            // functionInfo is deserialized again and handed to the delegate, which fills the page
            // from it. The type combo is then locked so that the single edited function cannot be
            // swapped.
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("functionInfo"));

            functionEditPlugin.initPage(ruleFunction);
            //编辑带入时，禁止修改函数所属类型。
            this.getView().setEnable(Boolean.FALSE, functionType_key);
        } else {
            // 作为同期间取值时,单个成员取周期后面的下拉框
            if (RuleFunctionEnum.YearValue.getName().equals(functionType)) {
                functionEditPlugin.updateSpecifiedPeriodPropList();
            }else{
                boolean isConcat = RuleFunctionEnum.Concat.getName().equals(functionType);
                // 成员函数类型时需要默认设置成员函数的下拉框的默认值
                if(RuleFunctionEnum.Member.getName().equals(functionType) || ToolEnum.isDisPlayDimGroupStringFunc(functionType) || isConcat){
                    functionEditPlugin.setSingleSelectMemFun();

                    if(isConcat){
                        functionEditPlugin.setSingleSelectMemFun2();
                    }
                }
            }
        }
    }

    /**
     * 初始化维度级下拉框
     * 全库维度
     *
     * @param functionName 函数名称
     */
    protected void initDimensionList(String functionName) {
        // Fills the dimension combo with every dimension of the dataset given in the "dataset"
        // custom parameter; nothing is excluded. An empty dimension list leaves the combo
        // untouched.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<Dimension> dims = modelCacheHelper.getDimensionList(this.getDatasetId());
        //获取模型下所有维度
        if (!dims.isEmpty()) {
            handleDimensionList(dims, FunctionItemEnum.DIMENSIONLIST.getKey());

            // XRange reads from two dimension selections, so the second combo receives the same
            // full list.
            if (isXRange(functionName)) {
                handleDimensionList(dims, FunctionItemEnum.DIMENSIONLIST2.getKey());
            }
        }
    }

    /**
     * Each combo item uses the dimension name as its caption and the dimension number as its
     * value, in the order the cache returns them.
     */
    private void handleDimensionList(List<Dimension> dims, String key) {
        ComboEdit dimList = this.getControl(key);
        List<ComboItem> itemList = new ArrayList<>(dims.size());
        //全库维度
        for (Dimension dim : dims) {
            itemList.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
        }
        dimList.setComboItems(itemList);
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            // Reselects the row cached by updateFunctionList. When nothing was cached, -1 is
            // passed to selectRows.
            EntryGrid entryGrid = this.getControl(functionEntityKey);

            //选中某一行
            entryGrid.selectRows(getOrSetSelectFunctionRowAfterInit(RuleFunctionEditPlugin.search_rowIndex_forGet));
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#afterBindData", ex);
        }
    }

    /**
     * A negative argument reads the cached row and returns it, or -1 when nothing is cached. A
     * non-negative argument stores it and returns -1. For example, calling with 3 caches "3"; a
     * later call with -1 returns 3.
     */
    protected int getOrSetSelectFunctionRowAfterInit(int rowIndex) {
        int index = -1;
        if (rowIndex < 0) {
            String cacheIndex = this.getPageCache().get("selectedFunctionRow");
            if (cacheIndex != null) {
                index = Integer.parseInt(cacheIndex);
            }
        } else {
            this.getPageCache().put("selectedFunctionRow", String.valueOf(rowIndex));
        }

        return index;
    }

    /**
     * 值修改事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            // updateFieldShow raises this flag while it writes default values, so those writes are
            // not handed back to the delegate as user edits.
            if (!this.checkNeedDealPropertyChange()) {
                return;
            }

            // Only the first entry of the change set is examined. The handlers treat each change
            // as a single-field edit.
            Object newVal = e.getChangeSet()[0].getNewValue();
            Object oldVal = e.getChangeSet()[0].getOldValue();

            String propName = e.getProperty().getName();

            switch (propName) {
                case functionType_key:
                    // A non-empty new type, or any non-null type replacing null, reloads the grid.
                    // A cleared or null value puts the old type back silently and refreshes the
                    // field. For example, old "all" and new "" restores "all".
                    if (newVal != null && (!StringUtils.isEmpty(newVal.toString()) || oldVal == null)) {
                        //修改功能类型--函数列表改变
                        this.updateFunctionList((String) newVal, null);
                        break;
                    }

                    //修改下拉框为空时，同时下拉框的值会变为已经选中的
                    EntityUtils.setDataWithOutPropertychanged(this.getModel(), propName, oldVal);
                    getView().updateView(propName);
                    break;

                // The date radio first re-enables the one member field that matches the chosen
                // option, then lets the delegate react to the change.
                case "singleselect":
                    //当点击下拉单选框时，两个下交互
                    this.initDateFunPan();
                    this.getFunctionEditPlugin().propertyChange(e);
                    break;

                case "singleselectmemfun":
                    this.initMemberFunPan();
                    this.getFunctionEditPlugin().propertyChange(e);
                    break;

                case "singleselectmemfun2":
                    this.initStr2FunPan();
                    this.getFunctionEditPlugin().propertyChange(e);
                    break;

                default:
                    //功能项修改 包括文本框的修改和下拉框的选择。
                    FunctionItemEnum itemEnum = FunctionItemEnum.getItemByKey(propName);
                    if (itemEnum != null) {
                        this.getFunctionEditPlugin().propertyChange(e);
                    }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#propertyChanged", ex);
        }
    }

    private void initStr2FunPan() {
        // Enables only the member field tied to the DimGroup2ParamEnum value selected in
        // "singleselectmemfun2" and disables all the others. With nothing selected, every one is
        // disabled.
        String singleSelectStr2Fun = (String) this.getModel().getValue("singleselectmemfun2");
        for (DimGroup2ParamEnum dimGroup2ParamEnum : DimGroup2ParamEnum.values()) {
            if (!dimGroup2ParamEnum.getKey().equals(singleSelectStr2Fun)) {
                this.getView().setEnable(Boolean.FALSE, dimGroup2ParamEnum.getMemberKey());
            } else {
                this.getView().setEnable(Boolean.TRUE, dimGroup2ParamEnum.getMemberKey());
            }
        }
    }


    /**
     * Casts the "dataset" parameter to a primitive long. A missing parameter therefore fails while
     * unboxing instead of yielding 0.
     */
    public long getDatasetId() {
        return (long) (this.getView().getFormShowParameter().getCustomParam("dataset"));
    }

    /**
     * Unlike getDatasetId, this yields 0 unless "rangedataset" holds a Long. Callers test it with
     * IDUtils.isNotEmptyLong.
     */
    public long getRangeDatasetId() {
        long rangeDatasetId = 0L;
        Object customParam = this.getView().getFormShowParameter().getCustomParam("rangedataset");
        if (customParam instanceof Long) {
            rangeDatasetId = IDUtils.toLong(customParam);
        }
        return rangeDatasetId;
    }

    /**
     * "bizModelId" is unboxed the same way as "dataset", so it must always be supplied.
     */
    private long getBizCtrlRangeId() {
        return (long) (this.getView().getFormShowParameter().getCustomParam("bizModelId"));
    }

    /**
     * 更新函数列表
     */
    private void updateFunctionList(String funKey, String functionName) {
        // Rebuilds the function grid from scratch. It resolves the type, filters the functions,
        // creates one row per name, selects a row and sets up its panels. Finally it resets the
        // cached search text and search row, because the old row numbers no longer apply.
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(functionEntityKey);

        // funKey is tried first as a function name, whose own type is then used, and otherwise as
        // a type key. For example, "YearValue" yields its type and remembers that function for row
        // selection.
        RuleFunctionEnum ruleFun = RuleFunctionEnum.getFunctionEnumByNameNoError(funKey);
        RuleFunctionTypeEnum functionTypeEnum;
        if (ruleFun == null) {
            functionTypeEnum = RuleFunctionTypeEnum.getEnumByKey(funKey);
        } else {
            functionTypeEnum = ruleFun.getFunctionType();
        }

        if (functionTypeEnum == null) {
            functionTypeEnum = RuleFunctionTypeEnum.All;
        }

        // The resolved key is written back, so the combo always shows a valid type even when
        // funKey was a function name or unknown.
        this.getModel().setValue(functionType_key, functionTypeEnum.getKey());

        List<RuleFunctionEnum> functionEnumList = RuleFunctionEnum.getFunctionsByType(functionTypeEnum);

        // 不显示时，过滤财务函数
        if (!isShowFiFunction()) {
            functionEnumList.removeIf(function -> function.getFunctionType() == RuleFunctionTypeEnum.Finance);
        }

        // 批量规则下，不显示跨模型范围表外取数公式
        if (isBatchRule()) {
            functionEnumList.removeIf(function -> function == RuleFunctionEnum.XRange);
        }
        //移除优先函数
        RuleFunctionUtils.removePriorFunc2RuleFunctionEnum(functionEnumList);

        //函数初始化的时候，携带了函数名称，那么也不允许去修改
        if (StringUtils.isNotEmpty(functionName)) {
            functionEnumList.removeIf(function -> !function.getName().equalsIgnoreCase(functionName));
        }

        if (functionEnumList.size() > 0) {
            // All rows are created at once and then named in order. A null enum entry is skipped
            // without moving to the next row.
            dataModel.batchCreateNewEntryRow(functionEntityKey, functionEnumList.size());

            int rowIndex = 0, selectRowIndex = 0;
            for (RuleFunctionEnum functionEnum : functionEnumList) {
                // The selected row becomes the position of the function named by funKey, and
                // otherwise stays 0. For example, list [A, B, C] with funKey naming B selects row
                // 1.
                if (functionEnum == ruleFun) {
                    selectRowIndex = rowIndex;
                }

                if (functionEnum != null) {
                    dataModel.setValue("functionname", functionEnum.getName(), rowIndex++);
                }
            }

            EntryGrid entryGrid = this.getControl(functionEntityKey);
            entryGrid.selectRows(selectRowIndex);

            // 如果默认下拉框改变，进而选择到一个函数，这里默认选择第一个函数，可以进去编写函数配置项内容
            if (ruleFun == null) {
                String funName2 = functionEnumList.get(0).getName();

                this.doAfterFunctionSelectChange(funName2);
            } else {
                this.doAfterFunctionSelectChange(ruleFun.getName());
            }

            // Cached so that afterBindData selects the same row again after binding.
            this.getOrSetSelectFunctionRowAfterInit(selectRowIndex);
        }

        //清空函数查询匹配字符
        this.getOrCacheSearchStr("");
        //清空函数查询匹配行号
        this.getOrSetSearchRowIndex(search_rowIndex_forRemove);
    }

    /**
     * Only the presence of "batchRule" matters; its value is never read.
     */
    private boolean isBatchRule() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return customParams.containsKey("batchRule");
    }

    /**
     * 是否显示财务函数
     * @return true/false
     */
    private boolean isShowFiFunction() {
        // Financial functions appear only when the main dimension number equals Account's number.
        // A missing "mainDimNumber" hides them.
        String mainDimNum = getMainDimNumber();
        return SysDimensionEnum.Account.getNumber().equals(mainDimNum);
    }


    private String getMainDimNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("mainDimNumber");
    }

    /**
     * 更新函数面板上下文展示
     *
     * @param functionName 函数名称
     */
    protected void updateFieldShow(String functionName) {
        // Picks the visible panels by function. Date shows the date panel. Member shows the item
        // panel and the first string panel. Dim-group string functions show only the first string
        // panel. Concat shows both string panels. Every other function shows only the item panel.
        boolean isMemberFun = RuleFunctionEnum.Member.getName().equals(functionName);
        boolean isConcatFun = RuleFunctionEnum.Concat.getName().equals(functionName);

        if ("Date".equals(functionName)) { //如果函数是限期，则展示限期配置项panel
            this.getView().setVisible(Boolean.TRUE, FLEX_DATE_SINGLE);
            this.getView().setVisible(Boolean.FALSE, FLEX_FUNC_ITEM, FLEX_STR_SINGLE1, FLEX_STR_SINGLE2);
        } else if (isMemberFun) {
            this.getView().setVisible(Boolean.TRUE, FLEX_FUNC_ITEM, FLEX_STR_SINGLE1);
            this.getView().setVisible(Boolean.FALSE, FLEX_DATE_SINGLE, FLEX_STR_SINGLE2);
        } else if (ToolEnum.isDisPlayDimGroupStringFunc(functionName)) {
            this.getView().setVisible(Boolean.TRUE,  FLEX_STR_SINGLE1);
            this.getView().setVisible(Boolean.FALSE, FLEX_FUNC_ITEM, FLEX_DATE_SINGLE, FLEX_STR_SINGLE2);
        } else if (isConcatFun) {
            this.getView().setVisible(Boolean.TRUE, FLEX_STR_SINGLE1, FLEX_STR_SINGLE2);
            this.getView().setVisible(Boolean.FALSE, FLEX_FUNC_ITEM, FLEX_DATE_SINGLE);
        } else {//其余的展示函数配置项panel
            this.getView().setVisible(Boolean.TRUE, FLEX_FUNC_ITEM);
            this.getView().setVisible(Boolean.FALSE, FLEX_DATE_SINGLE, FLEX_STR_SINGLE1, FLEX_STR_SINGLE2);
        }

        //全部不显示
        this.getView().setVisible(Boolean.FALSE, FunctionItemEnum.getAllItemKey());

        // Every function item and both string labels are hidden first. The loop below then shows
        // only the items of the selected function.
        this.getView().setVisible(Boolean.FALSE, LABEL_STR1, LABEL_STR2);

        //不触发属性值变更事件,后面有可能会进行一些默认值的缺省配置
        this.setNeedDealPropertyChange(false);

        // Without a function name, the explanation and the result are cleared and no item is
        // shown.
        if (functionName == null || functionName.equals("")) {
            this.getModel().setValue(functionexplain, null);
            this.getModel().setValue("functionresult", null);
        } else {
            // RuleFunctionEnum.valueOf throws for a name the enum does not know, so grid names
            // must match enum constant names exactly.
            RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);

            List<FunctionItemEnum> itemEnums = FunctionItemEnum.getItemByFunction(functionEnum);
            for (FunctionItemEnum itemEnum : itemEnums) {
                //如果包含了维度，那么就展示维度
                if (itemEnum == FunctionItemEnum.DIMENSIONLIST) {
                    // When the function uses a dimension combo, the item panel is resized. Member
                    // gets a 35px panel with hidden overflow; the others get a scrollable 360px
                    // panel.
                    Map<String, Object> ctl = new HashMap<>();
                    //id,是每个控件唯一的key标识
                    ctl.put("id", FLEX_FUNC_ITEM);
                    ctl.put("type", "flexpanel");

                    if (isMemberFun) {
                        ctl.put("h", new LocaleString("35px"));
                        ctl.put("of", new LocaleString("hidden"));
                    } else {
                        ctl.put("h", new LocaleString("360px"));
                        ctl.put("of", new LocaleString("auto"));
                    }
                    this.getView().updateControlMetadata(FLEX_FUNC_ITEM, ctl);
                }

                // TAXRATE is never shown or reset here; any handling of it is left to the
                // delegate.
                if (itemEnum == FunctionItemEnum.TAXRATE) {
                    continue;
                }

                this.getView().setVisible(Boolean.TRUE, itemEnum.getKey());
                //自定义输入框
                if (itemEnum.isCanInput()) {
                    // Editable items get defaults: TAXRATECHECK false, LEVEL and NUMLENGTH 1,
                    // OFFSET -1, and everything else cleared. These writes pass propertyChanged
                    // unnoticed because the suppression flag is set.
                    if (itemEnum == FunctionItemEnum.TAXRATECHECK) {
                        this.getModel().setValue(itemEnum.getKey(), Boolean.FALSE);
                    } else if (itemEnum == FunctionItemEnum.LEVEL || itemEnum == FunctionItemEnum.NUMLENGTH) {
                        this.getModel().setValue(itemEnum.getKey(), Integer.valueOf(1));
                    } else if (itemEnum == FunctionItemEnum.OFFSET) {
                        this.getModel().setValue(itemEnum.getKey(), Integer.valueOf(-1));
                    } else {
                        this.getModel().setValue(itemEnum.getKey(), null);
                    }
                }
            }

            // Concat stacks two 180px string panels with their labels. Member and dim-group string
            // functions get a single scrollable 360px string panel.
            if (isConcatFun) {
                this.updateStrSingleButtonGroupFlex(FLEX_STR_SINGLE1);
                this.updateStrSingleButtonGroupFlex(FLEX_STR_SINGLE2);
                this.getView().setVisible(Boolean.TRUE, LABEL_STR1, LABEL_STR2);
            } else if(isMemberFun || ToolEnum.isDisPlayDimGroupStringFunc(functionName)) {
                Map<String, Object> ctl2 = new HashMap<>();
                ctl2.put("id", FLEX_STR_SINGLE1);
                ctl2.put("type", "flexpanel");
                ctl2.put("h", new LocaleString("360px"));
                ctl2.put("of", new LocaleString("auto"));
                this.getView().updateControlMetadata(FLEX_STR_SINGLE1, ctl2);
            }

            //update  维度成员可选属性
            TextEdit textEdit = (TextEdit) this.getView().getControl(FunctionItemEnum.DIMEMBERRANGE.getKey());
            // For Prior, the member-range field gets an optional caption and an "optional,
            // multi-select" tip. Every other function gets a required caption and a "required,
            // multi-select" tip.
            Tips tips = new Tips();
            tips.setType("text");
            if (RuleFunctionEnum.Prior.getName().equals(functionName)) {
                textEdit.setCaption(new LocaleString(ResManager.loadKDString("成员范围", "RuleFunctionEditPlugin_17", "epm-eb-formplugin", new Object[0])));
                textEdit.setMustInput(false);
                tips.setContent(new LocaleString(ResManager.loadKDString("可多选", "RuleFunctionEditPlugin_18", "epm-eb-formplugin", new Object[0])));
            } else {
                textEdit.setCaption(new LocaleString(ResManager.loadKDString("维度成员", "RuleFunctionEditPlugin_19", "epm-eb-formplugin", new Object[0])));
                textEdit.setMustInput(true);
                tips.setContent(new LocaleString(ResManager.loadKDString("必填，可多选", "RuleFunctionEditPlugin_20", "epm-eb-formplugin", new Object[0])));
            }
            textEdit.addTips(tips);
            // The explanation comes from the enum, and the previous result is blanked so that the
            // delegate can compute a fresh one.
            this.getModel().setValue(functionexplain, functionEnum.getExplain());
            this.getModel().setValue("functionresult", null);
        }
        // memberfun is reset to CurrMBR over the budget-period dimension's Chinese name every
        // time, even when no function is selected.
        this.getModel().setValue("memberfun", "CurrMBR("+SysDimensionEnum.BudgetPeriod.getChineseName()+")");
        // The suppression is lifted only after all defaults are written; from here on, edits reach
        // propertyChanged again.
        this.setNeedDealPropertyChange(true);
    }

    /**
     * Gives a string panel a fixed 180px height with scrolling, so that the two Concat panels fit
     * one above the other.
     */
    private void updateStrSingleButtonGroupFlex(String flexStrFun) {
        Map<String, Object> ctl2 = new HashMap<>();
        ctl2.put("id", flexStrFun);
        ctl2.put("type", "flexpanel");
        ctl2.put("h", new LocaleString("180px"));
        ctl2.put("of", new LocaleString("auto"));
        this.getView().updateControlMetadata(flexStrFun, ctl2);
    }

    /**
     * 选择新的功能,
     *
     * @param functionName 函数名称
     */
    protected void doAfterFunctionSelectChange(String functionName) {
        // Panels and defaults are reset first. Dimension and radio setup below then works on the
        // freshly shown fields.
        this.updateFieldShow(functionName);
        //属性，
        if (RuleFunctionEnum.Attribute.getName().equals(functionName) ||
                RuleFunctionEnum.GetAttribute.getName().equals(functionName) ||
                RuleFunctionEnum.List.getName().equals(functionName) ||
                RuleFunctionEnum.Ancestor.getName().equals(functionName) ||
                RuleFunctionEnum.Children.getName().equals(functionName) ||
                RuleFunctionEnum.Relative.getName().equals(functionName) ||
                RuleFunctionEnum.Sibling.getName().equals(functionName) ||
                RuleFunctionEnum.Parent.getName().equals(functionName) ||
                RuleFunctionEnum.CurrMBR.getName().equals(functionName) ||
                RuleFunctionEnum.GetNumber.getName().equals(functionName) ||
                RuleFunctionEnum.GetName.getName().equals(functionName) ||
                RuleFunctionEnum.XRange.getName().equals(functionName) ||
                RuleFunctionEnum.Prior.getName().equals(functionName)) {
            // These functions exclude the main dimension (and usually Metric) from the dimension
            // combo. GetAttribute also calls initAttribute, which is empty in this class.
            this.initDimensionList2(functionName);

            if (RuleFunctionEnum.GetAttribute.getName().equals(functionName)) {
                initAttribute();
            }
        } else if (RuleFunctionEnum.Date.getName().equals(functionName)) {
            // Date has no dimension combo; only the date radio's linked fields are enabled or
            // disabled.
            this.initDateFunPan();
        } else if (RuleFunctionEnum.YearValue.getName().equals(functionName)) {
            // YearValue needs the filtered dimension list and a fresh list of its period
            // properties from the delegate.
            this.initDimensionList2(functionName); //初始化对应的维度
            this.getFunctionEditPlugin().updateSpecifiedPeriodPropList();  //初始化对应的时间段
        }else if(RuleFunctionEnum.Member.getName().equals(functionName)) {
            this.initDimensionList2(functionName);
            this.initMemberFunPan();
        }else if(RuleFunctionEnum.Left.getName().equals(functionName) || RuleFunctionEnum.Right.getName().equals(functionName)){
            // Left and Right reuse the member-function radio without reloading any dimension list.
            this.initMemberFunPan();
        }else if(RuleFunctionEnum.Concat.getName().equals(functionName)){
            this.initStr2FunPan();
        }
        else {
            // All remaining functions list every dimension of the dataset.
            this.initDimensionList(functionName);
        }
        // Attribute-type functions with no dimension chosen get an empty attribute combo, so no
        // attribute from a previous dimension can be picked.
        String dimensionList = (String) this.getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (StringUtils.isEmpty(dimensionList) && (RuleFunctionEnum.Attribute.getName().equals(functionName) ||
                RuleFunctionEnum.GetAttribute.getName().equals(functionName) || RuleFunctionEnum.IsAttribute.getName().equals(functionName))) {
            ComboEdit propList = (ComboEdit) this.getView().getControl(FunctionItemEnum.ATTRIBUTE.getKey());
            List<ComboItem> itemList = new ArrayList<>(16);
            propList.setComboItems(itemList);
        }
        // Once the delegate has refreshed its display, clearCacheInfo drops member selections that
        // belonged to the previously shown function.
        this.getFunctionEditPlugin().updateFunctionShow();
        this.clearCacheInfo();
    }

    /**
     * Empty hook, called for GetAttribute and for the "all", "relation" and String types. A
     * subclass can fill the attribute combo here.
     */
    protected void initAttribute() {
    }

    private void initDateFunPan() {
        // Same enabling rule as initStr2FunPan, applied to DateFunctionParamEnum and the
        // "singleselect" radio.
        String singleSelect = (String) this.getModel().getValue("singleselect");
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            if (!dateFunctionParamEnum.getKey().equals(singleSelect)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{dateFunctionParamEnum.getMemberKey()});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{dateFunctionParamEnum.getMemberKey()});
            }
        }
    }

    private void initMemberFunPan() {
        // Same enabling rule, applied to MemberFunctionParamEnum and the "singleselectmemfun"
        // radio.
        String singleSelectMemFun = (String) this.getModel().getValue("singleselectmemfun");
        for (MemberFunctionParamEnum memberFunctionParamEnum : MemberFunctionParamEnum.values()) {
            if (!memberFunctionParamEnum.getKey().equals(singleSelectMemFun)) {
                this.getView().setEnable(Boolean.FALSE, memberFunctionParamEnum.getMemberKey());
            } else {
                this.getView().setEnable(Boolean.TRUE, memberFunctionParamEnum.getMemberKey());
            }
        }
    }


    /**
     * 初始化另一个维度级下拉框
     * RuleFunctionTypeEnum.All级别的函数
     *
     * @param functionName 函数名称
     */
    protected void initDimensionList2(String functionName) {
        // Builds the set of dimensions to drop. It always holds the main dimension, and Metric
        // unless ToolEnum.canSelMetDimStrFunc allows it. Prior also drops BudgetPeriod. For
        // example, with main dimension Account and function Prior, Account, BudgetPeriod and (if
        // not allowed) Metric are left out.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<Dimension> dims = modelCacheHelper.getDimensionList(this.getDatasetId());
        //获取模型下所有维
        //去掉主维度
        String mainDimNumber = getMainDimNumber();
        Set<String> removeDimSet = Sets.newHashSet(mainDimNumber);
        if (!ToolEnum.canSelMetDimStrFunc(functionName)) {
            removeDimSet.add(SysDimensionEnum.Metric.getNumber());
        }

        //优先
        if (RuleFunctionEnum.Prior.getName().equals(functionName)) {
            removeDimSet.add(SysDimensionEnum.BudgetPeriod.getNumber());
        }

        if (!dims.isEmpty()) {
            handleDimensionList(dims, removeDimSet, FunctionItemEnum.DIMENSIONLIST.getKey());
            if (isXRange(functionName)) {
                handleDimensionList(dims, removeDimSet, FunctionItemEnum.DIMENSIONLIST2.getKey());
            }
        }
    }

    private boolean isXRange(String functionName) {
        return RuleFunctionEnum.XRange.getName().equals(functionName);
    }

    /**
     * Same as the two-argument overload, except that dimensions whose numbers are in removeDimSet
     * are skipped.
     */
    private void handleDimensionList(List<Dimension> dims, Set<String> removeDimSet, String key) {
        ComboEdit dimList = this.getControl(key);
        List<ComboItem> itemList = new ArrayList<>(dims.size());
        //全库维度
        for (Dimension dim : dims) {
            String dimNumber = dim.getNumber();

            if (removeDimSet.contains(dimNumber)) {
                continue;
            }

            itemList.add(new ComboItem(new LocaleString(dim.getName()), dimNumber));
        }
        dimList.setComboItems(itemList);
    }

    /**
     * 点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            // Dispatches on the key of the clicked control. Keys that no branch matches fall
            // through with no effect.
            String key = ((Control) evt.getSource()).getKey();

            if (key.equals(FunctionItemEnum.RETURNPERIOD.getKey())) {
                //获取函数周期
                this.showRangeMemberForm(key);
            } else if (key.equals(FunctionItemEnum.DIMEMBER.getKey())) {
                this.showChooseFormForSingleSel(FunctionItemEnum.DIMEMBER.getKey());
            } else if (isDimMember2(key)) {
                this.showChooseFormForSingleSel(FunctionItemEnum.DIMEMBER2.getKey());
            } else if (key.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                this.showChooseFormForMulSel();
            } else if (key.equals(BTNOK)) {

                //检查年度值取数-同期范围关系函数的维度
                checkYearValueDataset();

                // checkYearValueDataset runs first and throws on a mismatch. That exception
                // reaches dealException, so the delegate never saves an inconsistent YearValue.
                this.getFunctionEditPlugin().save();

            } else if (key.equals(search_pre)) {
                this.searchPre();
            } else if (key.equals(search_next)) {
                this.searchNext();
            } else if (key.equals(FunctionItemEnum.ACCOUNT.getKey())) {
                //科目
                this.showRangeMemberForm(key);
            } else if(key.equals(FunctionItemEnum.PERIOD.getKey())) {
                // 成员取值-周期单选
                this.showSinglePeriodF7();
            } else if (key.equals(FunctionItemEnum.ATTRIBUTEVAL.getKey())) {
                this.showChooseFormForSingleSelByAttitudeVal();
            }else if (key.equals(FunctionItemEnum.RELATIONFUN.getKey())) {
                this.showAntherRuleFunForm(key);
            }else if(key.equals(FunctionItemEnum.DIMGROUP.getKey()) || key.equals(FunctionItemEnum.DIMGROUP2.getKey())){
                this.showRangeMemberForm(key);
            }else if(key.equals(FunctionItemEnum.STRINGFUN.getKey()) || key.equals(FunctionItemEnum.STRINGFUN2.getKey())){
                this.showAntherRuleFunForm(key);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#click", e);
        }
    }

    /**
     * 检查年度值取数-同期范围关系函数时,嵌套函数维度和左等式对应维度
     */
    private void checkYearValueDataset() {
        // 如果当前不是年度值取数,不走此逻辑
        if(!RuleFunctionEnum.YearValue.getName().equals(this.getCurrentFunctionName())){
            // Applies only to YearValue with a nested relation function cached under RELATIONFUN;
            // every other case returns without checking.
            return;
        }
        String relationStr = this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey());
        if(StringUtils.isEmpty(relationStr)){
            return;
        }

        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
        // The nested function's DIMENSIONLIST value names the dimension it relates on.
        RuleFunction childFun = RuleFunctionFactory.fromJsonString(relationStr);
        Map<String, Object> allValues = childFun.getAllVals();
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // The dataset checked defaults to the form's dataset. If the ACCOUNT selection holds an
        // Account member, that member's own dataset is used instead.
        long accountDatasetId = this.getDatasetId();
        String cacheStr = this.getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());
        FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(cacheStr, FormulaMemberPojo.class);
        DimMemberPojo accountDimMem = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
        if(accountDimMem!=null){
            Member account =  modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMem.getId());
            accountDatasetId = account.getDatasetId();
        }
        // Two checks follow. The relation dimension must exist in the account's dataset, and also
        // in the form's (left-side) dataset. Each failure throws its own business exception; the
        // second names the dimension.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountDatasetId);
        Set<String> dimNumberSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        if(!dimNumberSet.contains(dimNumber)){
            throw new KDBizException(ResManager.loadKDString("维度组合所在数据集不存在关系函数指定的维度，请重新选择。", "RuleFunctionEditPlugin_14", "epm-eb-formplugin", new Object[0]));
        }

        // 嵌套函数的维度，要在左侧等式对应的数据集中存在
        List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(this.getDatasetId());
        Set<String> leftDimNumberSet = leftDimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        if (!leftDimNumberSet.contains(dimNumber)) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("YearValue函数嵌套的关系函数中，“%1”维在左等式不存在，请重新选择。",
                    "RuleFunctionEditPlugin_15", "epm-eb-formplugin",new Object[]{dimension.getName()}) );
        }
    }

    /**
     * 确认框回调，选择否时直接保存
     *
     * @param e 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        try {
            // Only the RETURNENTITY confirmation answered "No" saves directly through the
            // delegate. Any other answer or callback id does nothing here.
            String callBackKey = e.getCallBackId();
            MessageBoxResult result = e.getResult();
            if (callBackKey.equals(FunctionItemEnum.RETURNENTITY.getKey()) && MessageBoxResult.No == result) {
                this.getFunctionEditPlugin().doSave();
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#confirmCallBack", ex);
        }
    }

    /**
     * 关闭回调事件，处理从新开的页面中，返回的流程
     *
     * @param closedCallBackEvent 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            // The action id is the key passed to CloseCallBack when the child form was opened.
            // Field keys go to the matching handler, and choice-form ids branch on the returned
            // choice.
            String backKey = closedCallBackEvent.getActionId();
            //返回周期
            if (backKey.equals(FunctionItemEnum.RETURNPERIOD.getKey())) {
                this.dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
            } else if (backKey.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                this.dealCloseCallBackOfDimmembRange(closedCallBackEvent);
            } else if (backKey.equals(FunctionItemEnum.DIMEMBER.getKey())) {
                this.dealCloseCallBackOfDimMember(closedCallBackEvent, backKey);
            }else if(isDimMember2(backKey)){
                this.dealCloseCallBackOfDimMember(closedCallBackEvent,backKey);
            } else if (backKey.equals(FunctionItemEnum.ACCOUNT.getKey()) ||
                    backKey.equals(FunctionItemEnum.DIMGROUP.getKey()) ||backKey.equals(FunctionItemEnum.DIMGROUP2.getKey())) {
                this.dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
            } else if (backKey.equals(MulMembChoose)) {
                // A null return means the choice form was closed without choosing. A reply of "1"
                // picks plain members; anything else opens the nested-function form under the same
                // callback id.
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) return;
                String chose = String.valueOf(returnData);

                if ("1".equals(chose)) {
                    this.showMulMembForm();
                } else {
                    //自定义公式
                    this.showAntherRuleFunForm(backKey);
                }
            } else if (backKey.equals(SingleMembChoose) || backKey.equals(SingleMembChoose2)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) return;
                String chose = String.valueOf(returnData);

                if ("1".equals(chose)) {
                    if (backKey.equals(SingleMembChoose)){
                        this.showSingleMembForm(FunctionItemEnum.DIMEMBER.getKey());
                    }else if(backKey.equals(SingleMembChoose2)){
                        this.showSingleMembForm(FunctionItemEnum.DIMEMBER2.getKey());
                    }
                } else {
                    //自定义公式
                    this.showAntherRuleFunForm(backKey);
                }
            } else if (backKey.equals("AntherRuleFun")) {
                // A KDException with code bos.redisCacheOverMaxSize becomes a message asking to
                // reduce the members. A KDException with any other code is caught here and goes no
                // further.
                try {
                    this.dealCloseCallBackOfAntherRuleFun(closedCallBackEvent);

                } catch (KDException e) {
                    if(e.getErrorCode()!=null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
                        throw new KDBizException(ResManager.loadKDString("当前所选函数成员大小超出限制，请减少函数成员或联系运维人员增加系统缓存最大值限制。",
                                "RuleFunctionEditPlugin_12", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }else if(backKey.equals(FunctionItemEnum.PERIOD.getKey())){
                this.dealCloseCallBackOfDimMember(closedCallBackEvent, backKey);
            } else if (backKey.equals(CLOSE_CALLBACK_ATTRIBUTEVAL_FUN)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) return;
                String chose = String.valueOf(returnData);

                if ("1".equals(chose)) {
                    this.showSingleAttributeValForm();
                } else {
                    this.showAntherRuleFunForm(backKey);
                }
            } else if (backKey.equals(CLOSE_CALLBACK_ATTRIBUTEVAL_MEM)) {
                this.dealCloseCallBackOfAttributeVal(closedCallBackEvent);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#closedCallBack", e);
        }
    }

    private void dealCloseCallBackOfAttributeVal(ClosedCallBackEvent closedCallBackEvent) {
        // Only a list-selection result is handled, and more than one selected row is ignored. The
        // chosen property value is looked up by id.
        if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            List<Long> ids = new ArrayList<>(returnData.size());

            for (ListSelectedRow returnDatum : returnData) {
                ids.add(IDUtils.toLong(returnDatum.getPrimaryKeyValue()));
            }

            if (ids.size() > 1) {
                return;
            }

            QFilter qFilter = new QFilter("id", "=", ids.get(0));

            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_custompropertyvalue",
                    "id,name,number",
                    new QFilter[]{qFilter});

            // The name is shown and the number cached. The nested-function flag is dropped because
            // the field now holds a plain value.
            if (dynamicObject != null) {
                this.getModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), dynamicObject.getString("name"));
                this.getPageCache().put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), dynamicObject.getString("number"));

                this.getPageCache().remove("childIsFunByAttributeVal");
            }
        }
    }

    private void showSingleAttributeValForm() {
        // Opens the list F7 over custom property values in a 960x580 modal. It allows single
        // selection only and is filtered to the property matching the current model, dimension and
        // attribute numbers.
        ListShowParameter showParameter = new ListShowParameter();

        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_custompropertyvalue");

        showParameter.setLookUp(true);

        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ATTRIBUTEVAL_MEM));

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");

        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        String propNum = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);

        // The property id comes from eb_customproperty, matched on model, dimension number and
        // property number in that order.
        Long propId = (Long) CommonServiceHelper.getValueFromDB("eb_customproperty", "id",
                "model,dimension.number,number", new Object[]{getModelId(), dimNum, propNum});

        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("property", "=", propId));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "number"));

        //去除标题
        showParameter.setShowTitle(false);
        //只允许单选
        showParameter.setMultiSelect(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(showParameter);
    }

    private void dealCloseCallBackOfDimmembRange(ClosedCallBackEvent closedCallBackEvent) {
        // A null result means the dialog was cancelled and the field is left alone. An empty list
        // clears the field, its cached conditions and the cached view number.
        DynamicObjectCollection selectedMemb = (DynamicObjectCollection) closedCallBackEvent.getReturnData();

        if (selectedMemb == null) return;

        if (selectedMemb.isEmpty()) {
            this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
            this.getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
            this.getPageCache().remove("allvals_view_number");
        } else {
            // Each returned row becomes a MemberCondition carrying number, name, scope, view id,
            // id and the exclude flag.
            List<MemberCondition> memberConditionList = selectedMemb.stream().map(item -> {
                MemberCondition memberCondition = new MemberCondition(item.getString("number"), item.getString("name"), "", item.getString("scope"));
                memberCondition.setViewId(item.getString("viewid"));
                memberCondition.setId(item.getString("id"));
                memberCondition.setRemoveBoolean(KdUtils.getBoolean(item.getString("exclude")));
                return memberCondition;

            }).collect(Collectors.toList());
            String functionShowString = RuleFunctionUtils.getFunctionShowString(memberConditionList);
            // The view number is taken from the first condition's view and stamped onto every
            // condition, so all selected members share one view.
            String viewId = memberConditionList.get(0).getViewId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            String dimNumber = (String) this.getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewId));
            for (MemberCondition memberCondition : memberConditionList) {
                memberCondition.setViewNumber(viewNumber);
            }
            this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), functionShowString);
            // The conditions are cached as Base64, the form that showMulMembForm deserializes to
            // preselect them next time.
            this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
            this.getPageCache().put("allvals_view_number", viewNumber);
        }
        // Dropping childIsFun marks the range as plain members rather than a nested function.
        this.getPageCache().remove("childIsFun");
    }

    private void dealCloseCallBackOfDimMember(ClosedCallBackEvent closedCallBackEvent, String key) {
        // Shown names and cached numbers are comma-joined in selection order. For example, members
        // A (a1) and B (b1) give "A,B" in the field and "a1,b1" in the cache.
        java.util.List<kd.epm.eb.common.model.Member> rows = (ArrayList<kd.epm.eb.common.model.Member>) closedCallBackEvent.getReturnData();
        String viewIdStr = null;

        if (rows != null && rows.size() > 0) {
            StringBuilder sbName = new StringBuilder();
            StringBuilder sbNumber = new StringBuilder();
            for (kd.epm.eb.common.model.Member row : rows) {
                sbName.append(row.getName()).append(",");
                sbNumber.append(row.getNumber()).append(",");
            }
            // The view is taken from the first returned member. The trailing commas are trimmed
            // below.
            viewIdStr = IDUtils.toString(rows.get(0).getViewId());
            sbName.setLength(sbName.length() - 1);
            sbNumber.setLength(sbNumber.length() - 1);

            //维度成员
            this.getModel().setValue(key, sbName.toString());
            this.getPageCache().put(key, sbNumber.toString());

            // DIMEMBER2 uses the second dimension combo, allvals_view_number_2 and childIsFun2.
            // Other keys use the first set.
            boolean isDimMember2 = isDimMember2(key);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            String dimName = FunctionItemEnum.DIMENSIONLIST.getKey();
            if(isDimMember2){
                dimName = FunctionItemEnum.DIMENSIONLIST2.getKey();
            }
            String dimNumber = (String) this.getModel().getValue(dimName);
            String allValsViewNumber = "allvals_view_number";
            if(isDimMember2){
                allValsViewNumber = "allvals_view_number_2";
            }
            this.getPageCache().put(allValsViewNumber, RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));

            String childIsFun = "childIsFun";
            if(isDimMember2){
                childIsFun = "childIsFun2";
            }
            this.getPageCache().remove(childIsFun);
        }
    }

    private void dealCloseCallBackOfAntherRuleFun(ClosedCallBackEvent closedCallBackEvent) {
        // The nested-function form returns a Base64 RuleFunction. The backKey stored by
        // showAntherRuleFunForm decides which field receives it.
        String val = (String) closedCallBackEvent.getReturnData();

        if (StringUtils.isNotEmpty(val)) {
            RuleFunction ruleFun = (RuleFunction) SerializationUtils.deSerializeFromBase64(val);
            String backKey = this.getPageCache().get("backKey");

            // Each branch shows the function's display string and caches the function as JSON. It
            // then sets the flag that later makes showAntherRuleFunForm reopen this function for
            // editing.
            if (MulMembChoose.equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");

            } else if (SingleMembChoose.equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.DIMEMBER.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            } else if(SingleMembChoose2.equals(backKey)){
                this.getModel().setValue(FunctionItemEnum.DIMEMBER2.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.DIMEMBER2.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun2", "true");
            }else if (CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFunByAttributeVal", "true");
            } else if(FunctionItemEnum.RELATIONFUN.getKey().equals(backKey)){
                this.getModel().setValue(FunctionItemEnum.RELATIONFUN.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.RELATIONFUN.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            }else if(FunctionItemEnum.STRINGFUN.getKey().equals(backKey)){
                this.getModel().setValue(FunctionItemEnum.STRINGFUN.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.STRINGFUN.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");

            } else if(FunctionItemEnum.STRINGFUN2.getKey().equals(backKey)){
                this.getModel().setValue(FunctionItemEnum.STRINGFUN2.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.STRINGFUN2.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun2", "true");
            }
        }
        // backKey is removed even when nothing came back, so a later callback cannot reuse a stale
        // target.
        this.getPageCache().remove("backKey");
    }

    private void dealCloseCallBackOfRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {

        // The member-edit form returns a JSON FormulaMemberPojo, and the action id names the field
        // that opened it. A null or empty result leaves the field unchanged.
        String val = (String) closedCallBackEvent.getReturnData();


        if (val != null && !val.equals("")) {

            String backKey = closedCallBackEvent.getActionId();
            FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(val, FormulaMemberPojo.class);

            String currentFunctionName = getCurrentFunctionName();
            Long modelId = getModelId();

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            List<String> dimNumberList = formulaMemberPojo.getRefDimMembers().stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toList());
            // A new selection gets a member key of "formult`" plus a global id. The first
            // referenced dimension's member becomes the main member, with its view id and view
            // number. The rule id comes from the page cache when it is present there.
            if (StringUtils.isEmpty(formulaMemberPojo.getMemberKey())) {
                formulaMemberPojo.setMemberKey(("formult`" + DBServiceHelper.genGlobalLongId()));
                DimMemberPojo mainMemb = formulaMemberPojo.getRefDimMemberByDimNum(dimNumberList.get(0));
                formulaMemberPojo.setMainDimMemberId(mainMemb.getId());
                Long viewId = mainMemb.getViewId();
                formulaMemberPojo.setMainViewId(viewId);
                formulaMemberPojo.setMainViewNumber(RuleUtils.getViewNumber(modelCacheHelper, mainMemb.getDimNumber(), viewId));
                String bizRuleId = this.getPageCache().get("bizRuleId");
                if (StringUtils.isNotEmpty(bizRuleId)) {
                    formulaMemberPojo.setRuleId(Convert.toLong(bizRuleId));
                }
            }

            String accountStr;
            // Dimension-group functions show every referenced member name joined by "|". For
            // example, members Jan and Sales give "Jan|Sales".
            if (ToolEnum.isSelDimGroupFunc(currentFunctionName)) {
                StringBuilder sb = new StringBuilder();
                for (String dimNumber : dimNumberList) {
                    DimMemberPojo memberPojo = formulaMemberPojo.getRefDimMemberByDimNum(dimNumber);
                    sb.append(memberPojo.getName()).append("|");
                }
                sb.setLength(sb.length() - 1);
                accountStr = sb.toString();

                //维度组合中包含关系函数的维度时，清空关系函数
                String relationDimNumber = RuleFunctionUtils.getRelationDimNumber(this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey()));
                if (dimNumberList.contains(relationDimNumber)) {
                    this.getModel().setValue(FunctionItemEnum.RELATIONFUN.getKey(), null);
                    this.getPageCache().remove(FunctionItemEnum.RELATIONFUN.getKey());
                    this.getPageCache().remove("childIsFun");
                }

            } else {

                // Other functions show only the first referenced member's name.
                DimMemberPojo mainMemb = formulaMemberPojo.getRefDimMemberByDimNum(dimNumberList.get(0));
                accountStr = mainMemb.getName();
            }
            this.getModel().setValue(backKey, accountStr);
            this.getPageCache().put(backKey, JsonUtils.getJsonString(formulaMemberPojo));

        }
    }

    protected void clearCacheInfo() {
        // Removes the cached selections of RETURNPERIOD, DIMEMBERRANGE, DIMEMBER, DIMEMBER2 and
        // ACCOUNT and the three nested-function flags. RELATIONFUN, STRINGFUN, ATTRIBUTEVAL and
        // PERIOD caches are left in place.
        IPageCache pageCache = this.getPageCache();
        pageCache.remove(FunctionItemEnum.RETURNPERIOD.getKey());
        pageCache.remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
        pageCache.remove(FunctionItemEnum.DIMEMBER.getKey());
        pageCache.remove(FunctionItemEnum.DIMEMBER2.getKey());
        pageCache.remove(FunctionItemEnum.ACCOUNT.getKey());
        pageCache.remove("childIsFun");
        pageCache.remove("childIsFunByAttributeVal");
        pageCache.remove("childIsFun2");
    }

    /**
     * 在删除实体行前，对实体行的处理
     *
     * @param e 事件
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        try {
            // The return entry must keep at least one row. Deleting its last row is cancelled with
            // a tip.
            String entryName = e.getEntryProp().getName();
            if (entryName.equals(returnentityKey)) {
                int rowCount = this.getModel().getEntryRowCount(returnentityKey);
                if (rowCount == 1) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请至少维护一行记录。", "RuleFunctionEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#beforeDeleteRow", ex);
        }
    }

    /**
     * 删除实体行后，对实体行的处理
     *
     * @param e 事件
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        try {
            String entryName = e.getEntryProp().getName();
            // After a return row is deleted, the delegate recomputes its shown function text.
            if (entryName.equals(FunctionItemEnum.RETURNENTITY.getKey())) {
                this.getFunctionEditPlugin().updateFunctionShow();
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#afterDeleteRow", ex);
        }
    }

    /**
     * 点击实体函数列表函数列表事件，
     * 清洗掉缓存的数据，因为将要进入新的函数编辑中，需要清空下面面板的信息
     *
     * @param evt 事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        try {
            // The name comes from the clicked row, evt.getRow(). The selection only decides
            // whether any name is read at all.
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            int[] selectRows = entryGrid.getSelectRows();
            String functionName = null;

            if (selectRows.length != 0) {
                functionName = this.getModel().getEntryRowEntity(RuleFunctionEditPlugin.functionEntityKey, evt.getRow()).getString("functionname");
            }

            //如果只有一行
            int entryRowCount = this.getModel().getEntryRowCount(RuleFunctionEditPlugin.functionEntityKey);
            // With a single row, that function was already set up by updateFunctionList. A click
            // then changes nothing, so the entered values are kept.
            if (1 == entryRowCount) {
                return;
            }
            this.doAfterFunctionSelectChange(functionName);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#entryRowClick", e);
        }
    }

    /**
     * 获取模型ID
     *
     * @return 模型ID
     */
    @Override
    public Long getModelId() {
        // Returns "MODELID" as a Long. If the cast fails, the error is reported and 0 is returned.
        Long modelId = 0L;
        try {
            modelId = (Long) this.getView().getFormShowParameter().getCustomParam("MODELID");
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#getModelId", e);
        }
        return modelId;
    }


    /**
     * F7单选控件的前置查询
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try {
            // Every F7 list is limited to the current model. DIMEMBER and DIMEMBER2 also filter on
            // the number of their dimension combo. PERIOD uses only the model filter.
            String f7Key = beforeF7SelectEvent.getProperty().getName();
            FunctionItemEnum f7Item = FunctionItemEnum.getItemByKey(f7Key);
            QFBuilder qb = new QFBuilder("model", "=", getModelId());
            switch (f7Item) {

                case DIMEMBER:
                    qb.add("dimension.number", "=",
                            this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null));
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                            .getListFilterParameter().getQFilters().addAll(qb.toList());
                    break;
                case DIMEMBER2:
                    qb.add("dimension.number", "=",
                            this.getValue(FunctionItemEnum.DIMENSIONLIST2.getKey(), null));
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                            .getListFilterParameter().getQFilters().addAll(qb.toList());
                    break;
                case PERIOD:
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                            .getListFilterParameter().getQFilters().addAll(qb.toList());
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#beforeF7Select", e);
        }
    }

    private void showChooseFormForMulSel() {
        //获取所选维
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        // The dimension must be chosen first. Attribute then goes through the choice form, so the
        // user can choose between members and a nested function.
        if (dimNum == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            String currentFunctionName = this.getCurrentFunctionName();
            if (RuleFunctionEnum.Attribute.getName().equals(currentFunctionName)) {

                FormShowParameter showP = new FormShowParameter();
                showP.setFormId("eb_rulechoce");
                showP.getOpenStyle().setShowType(ShowType.Modal);
                showP.setCustomParam("isFun", "true");
                showP.setCloseCallBack(new CloseCallBack(this, MulMembChoose));
                this.getView().showForm(showP);
            } else {
                this.showMulMembForm();
            }
        }
    }


    /**
     * 属性函数的另一个维度的处理
     *
     * @param dimMemberKey
     */
    private void showChooseFormForSingleSel(String dimMemberKey) {
        //获取所选维
        String dimensionListKey = FunctionItemEnum.DIMENSIONLIST.getKey();
        // DIMEMBER2 uses the second dimension combo and the SingleMembChoose2 callback. Every
        // other key uses the first combo.
        boolean isDimMember2 = isDimMember2(dimMemberKey);
        if(isDimMember2){
            dimensionListKey = FunctionItemEnum.DIMENSIONLIST2.getKey();
        }
        String closeCallBackKey = SingleMembChoose;
        if(isDimMember2){
            closeCallBackKey = SingleMembChoose2;
        }
        String dimNum = (String) this.getValue(dimensionListKey, null);

        if (dimNum == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            String currentFunctionName = this.getCurrentFunctionName();
            // These functions may take a nested function as their member, so they open the choice
            // form first. The others go straight to the member F7.
            if (RuleFunctionEnum.Sibling.getName().equals(currentFunctionName) ||
                    RuleFunctionEnum.Children.getName().equals(currentFunctionName) ||
                    RuleFunctionEnum.Relative.getName().equals(currentFunctionName) ||
                    RuleFunctionEnum.Parent.getName().equals(currentFunctionName) ||
                    RuleFunctionEnum.GetAttribute.getName().equals(currentFunctionName) ||
                    RuleFunctionEnum.Ancestor.getName().equals(currentFunctionName) ||
                    RuleFunctionEnum.GetNumber.getName().equals(currentFunctionName) ||
                    RuleFunctionEnum.GetName.getName().equals(currentFunctionName) ||
                    RuleFunctionEnum.XRange.getName().equals(currentFunctionName)) {
                FormShowParameter showP = new FormShowParameter();
                showP.setFormId("eb_rulechoce");
                showP.getOpenStyle().setShowType(ShowType.Modal);
                showP.setCustomParam("isFun", "true");
                showP.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
                this.getView().showForm(showP);
            } else {
                this.showSingleMembForm(dimMemberKey);
            }
        }
    }

    /**
     * True only for the DIMEMBER2 key; every other key counts as the first dimension.
     */
    private boolean isDimMember2(String dimMemberKey) {
        return dimMemberKey.equals(FunctionItemEnum.DIMEMBER2.getKey());
    }

    /**
     * 显示 F7
     */
    private void showSingleMembForm(String dimMemberKey) {
        // Opens the member F7 in the view that was last used for this field. If that view number
        // is not cached or unknown, the business model's default view for the dimension is used.
        String dimensionListKey = FunctionItemEnum.DIMENSIONLIST.getKey();
        boolean isDimMember2 = isDimMember2(dimMemberKey);
        if(isDimMember2){
            dimensionListKey = FunctionItemEnum.DIMENSIONLIST2.getKey();
        }

        String dimNumber = (String) this.getValue(dimensionListKey, null);
        String memNumbers = (String) this.getValue(dimMemberKey, null);

        CloseCallBack closeCallBack = new CloseCallBack(this, dimMemberKey);//回调参数
        String allValsViewNumberKey = "allvals_view_number";
        if(isDimMember2){
            allValsViewNumberKey = "allvals_view_number_2";
        }

        String viewNumberStr = this.getPageCache().get(allValsViewNumberKey);//视图编码

        Long modelId = this.getModelId();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        Dimension dimension = modelCache.getDimension(dimNumber);
        Long viewId = DimensionViewServiceHelper.getInstance().queryViewIdByViewNumber(modelId, dimension.getId(), viewNumberStr);
        if(IDUtils.isEmptyLong(viewId)){
            viewId = BusinessModelServiceHelper.getInstance().getViewId(this.getBizCtrlRangeId(), dimNumber, modelId);
        }

        MemberF7Parameter f7Param;
        String currentFunctionName = this.getCurrentFunctionName();
        // Relative and Children allow several members and always pass the dataset. Other functions
        // select one member, and pass the dataset only for the Account dimension.
        if (RuleFunctionEnum.Relative.getName().equals(currentFunctionName)
                || RuleFunctionEnum.Children.getName().equals(currentFunctionName)) { //如果是取相对函数，查找的时候，支持多选
            f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber));
            f7Param.setBusModelId(this.getBizCtrlRangeId());
            f7Param.setDatasetId(this.getDatasetId());
            String selectNums = this.getPageCache().get(dimMemberKey);

            // The previous selection is preselected only while the field still shows text. Cached
            // numbers are split on commas and mapped to ids in the chosen view, and numbers not
            // found there are skipped.
            if(StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)){
                Set<Long> seletedIds = Sets.newLinkedHashSet();
                String[] split = selectNums.split(",");

                for (String memNumber : split) {
                    Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                    if(member!=null){
                        seletedIds.add(member.getId());
                    }
                }
                if(seletedIds.size()>0){
                    f7Param.setSelectIds(seletedIds);
                }
            }

        } else {
            f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber));
            f7Param.setBusModelId(this.getBizCtrlRangeId());

            //科目数据集,选成员问题。
            if (dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                f7Param.setDatasetId(this.getDatasetId());
            }

            String selectNums = this.getPageCache().get(dimMemberKey);
            if(StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)){
                Set<Long> seletedIds = Sets.newLinkedHashSet();
                String[] split = selectNums.split(",");

                for (String memNumber : split) {
                    Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                    if(member!=null){
                        seletedIds.add(member.getId());
                    }
                }
                if(seletedIds.size()>0){
                    f7Param.setSelectIds(seletedIds);
                }
            }
        }
        f7Param.setViewId(viewId);
        f7Param.setEnableView(true);

        // 删除本次使用信息
        this.getPageCache().remove(allValsViewNumberKey);

        // The cached view number has just been removed. A later pick writes it again through
        // dealCloseCallBackOfDimMember.
        String allValsViewNumber = "allvals_view_number";
        if(isDimMember2){
            allValsViewNumber = "allvals_view_number_2";
        }
        this.getPageCache().remove(allValsViewNumber);
        // For AuditTrail, the F7 also lists disabled members and does not hide budget occupation.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            f7Param.setShowNotEnable(true);
            f7Param.setHideBudgetOccupation(false);
        }
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    private void showChooseFormForSingleSelByAttitudeVal() {
        //获取所选属性
        String attitude = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);

        // An attribute must be chosen first. Attribute then asks whether the value is a plain
        // value or a nested function; other functions open the value list directly.
        if (attitude == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择属性",
                    "RuleFunctionEditPlugin_10", "epm-eb-formplugin", new Object[0]));
        } else {
            String currentFunctionName = this.getCurrentFunctionName();
            if (RuleFunctionEnum.Attribute.getName().equals(currentFunctionName)) {

                FormShowParameter showP = new FormShowParameter();
                showP.setFormId("eb_rulechoce");
                showP.getOpenStyle().setShowType(ShowType.Modal);
                showP.setCustomParam("isFun", "true");
                showP.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ATTRIBUTEVAL_FUN));
                this.getView().showForm(showP);
            } else {
                this.showSingleAttributeValForm();
            }
        }
    }

    /**
     * 成员取值-F7周期单选
     */
    private void showSinglePeriodF7() {
        // The period F7 always works on the BudgetPeriod dimension and preselects the cached
        // period numbers while the field is not empty.
        String memNumbers = (String) this.getValue(FunctionItemEnum.PERIOD.getKey(), null);

        CloseCallBack closeCallBack = new CloseCallBack(this, FunctionItemEnum.PERIOD.getKey());//回调参数

        BusinessModelServiceHelper ins = BusinessModelServiceHelper.getInstance();
        Long viewId = ins.getViewId(this.getModelId(), SysDimensionEnum.BudgetPeriod.getNumber(), this.getModelId());
        MemberF7Parameter f7Param = NewF7Utils.singleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(),
                SysDimensionEnum.BudgetPeriod.getNumber()));

        f7Param.setBusModelId(this.getBizCtrlRangeId());

        String selectNums = getPageCache().get(FunctionItemEnum.PERIOD.getKey());

        if(StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)){
            Set<Long> seletedIds = Sets.newLinkedHashSet();
            IModelCacheHelper modelCache = getIModelCacheHelper();
            String[] split = selectNums.split(",");

            for (String memNumber : split) {
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), viewId, memNumber);

                if(member!=null){
                    seletedIds.add(member.getId());
                }
            }
            if(seletedIds.size()>0){
                f7Param.setSelectIds(seletedIds);
            }
        }

        // Variables are listed as well (variable type 1), and the period root cannot be selected.
        f7Param.setShowVariable(true);
        f7Param.setVariableType(1);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    /**
     * 显示多选成员弹窗
     */
    private void showMulMembForm() {
        // Opens the range F7 for the first dimension combo. A prior plain selection is restored
        // together with its view.
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        String selectedInfo = this.getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());

        List<MemberCondition> memberConditionList = null;
        Long viewId = 0L;

        //如果已经选有函数的情况，不需要返回选择的文本。
        String childFun = this.getPageCache().get("childIsFun");
        // Earlier conditions are restored only when the field does not hold a nested function,
        // whose cache is JSON rather than Base64.
        if (StringUtils.isEmpty(childFun) && selectedInfo != null) {
            memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(selectedInfo);
            viewId = IDUtils.toLong(memberConditionList.get(0).getViewId()) ;
        }

        RangeF7Param f7Param = new RangeF7Param();
        f7Param.setCon_list(memberConditionList);
        f7Param.setSingleSelect(false);
        f7Param.setCloseCallBack(new CloseCallBack(this, FunctionItemEnum.DIMEMBERRANGE.getKey()));

        long bizCtrlRangeId = getBizCtrlRangeId();
        f7Param.setBizModelId(bizCtrlRangeId);

        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNum)) {
            f7Param.setShowNotEnable(true);
            f7Param.setHideBudgetOccupation(false);
        }

        // Only Attribute and List offer the exclude option. Restored members flagged as removed
        // are then mapped to ids in their view; missing members and zero ids are dropped.
        LambdaUtils.run(() -> {
            if (!Arrays.asList(RuleFunctionEnum.Attribute.getName(), RuleFunctionEnum.List.getName()).contains(this.getCurrentFunctionName())) {
                return;
            }
            f7Param.setShowExclude(true);
            if (CollectionUtils.isEmpty(f7Param.getCon_list())) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Set<Long> removeMemberIdLongSet = f7Param.getCon_list().stream().filter(item -> Boolean.TRUE.equals(item.getRemoveBoolean())).map(item -> {
                Member member = modelCacheHelper.getMember(dimNum, IDUtils.toLong(item.getViewId()), item.getNumber());
                if (member == null) {
                    return null;
                }
                return member.getId();
            }).filter(item -> ObjUtils.notNullOrZero(item)).collect(Collectors.toSet());

            if (CollectionUtils.isEmpty(removeMemberIdLongSet)) {
                return;
            }

            f7Param.setExcludeMemberIds(removeMemberIdLongSet);
        });

        // Account is filtered to the datasets of the business model and opened with view id 0.
        // Other dimensions use the restored view or the business model's default view, with views
        // enabled.
        if (dimNum.equals(SysDimensionEnum.Account.getNumber())) {
            QFBuilder qb = new QFBuilder();
            List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
            qb.add("dataset", "in", dataSetIds);
            f7Param.setqFilters(qb.getFilters());

            CustomF7utils.openCustomF7Range(this.getModelId(), dimNum, 0L, this.getView(), f7Param);
        } else {
            if(IDUtils.isEmptyLong(viewId)){
                viewId = BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNum, this.getModelId());
            }
            f7Param.setEnableView(true);
            CustomF7utils.openCustomF7Range(this.getModelId(), dimNum, viewId, this.getView(), f7Param);
        }
    }

    /**
     * 弹窗-函数成员选择（周期、科目、维度组合）
     *
     * @param fieldKey
     */
    private void showRangeMemberForm(String fieldKey) {
        String currentFunctionName = this.getCurrentFunctionName();

        // Dimension-group fields need a dimension first, except for dim-group string functions and
        // Concat.
        if(FunctionItemEnum.DIMGROUP.getKey().equals(fieldKey) || FunctionItemEnum.DIMGROUP2.getKey().equals(fieldKey)){
            String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
            if (dimNum == null && !ToolEnum.isDisPlayDimGroupStringFunc(currentFunctionName) &&
                    !RuleFunctionEnum.Concat.getName().equals(currentFunctionName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度",
                        "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        FormShowParameter showP = new FormShowParameter();
        showP.setFormId("eb_rulemanagememberedit");
        showP.getOpenStyle().setShowType(ShowType.Modal);

        // A previous selection for this field is passed back so that the member-edit form opens
        // prefilled.
        String cacheStr = this.getPageCache().get(fieldKey);
        if (cacheStr != null) {
            showP.setCustomParam("dimMembInfo", cacheStr);
        }

        showP.setCaption(ResManager.loadKDString("函数成员选择",
                "RuleFunctionEditPlugin_1", "epm-eb-formplugin", new Object[0]));

        showP.setCloseCallBack(new CloseCallBack(this, fieldKey));
        showP.setCustomParam("model", this.getModelId());
        showP.setCustomParam("NoNeedPeriod", "true");

        showP.setCustomParam("parentFunction", currentFunctionName);

        // Dimension-group functions also pass the main dimension, the left dataset and the
        // relation dimension. Member uses the range dataset as its left dataset when one was
        // given.
        if(ToolEnum.isSelDimGroupFunc(currentFunctionName)){
            showP.setCustomParam("isDimGroup", true);
            showP.setCustomParam("mainDim", this.getMainDimNumber());
            showP.setCustomParam("leftDataSet",this.getDatasetId());
            if((RuleFunctionEnum.Member.getName().equals(currentFunctionName)) && IDUtils.isNotEmptyLong(this.getRangeDatasetId())){
                showP.setCustomParam("leftDataSet",this.getRangeDatasetId());
            }
            showP.setCustomParam("relationDim", RuleFunctionUtils.getRelationDimNumber(this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey())));
        }
        showP.setCustomParam("isEmpFormulaStr",false);
        showP.setCustomParam("bizModelId",this.getBizCtrlRangeId());

        this.getView().showForm(showP);
    }

    /**
     * 弹窗-自定义函数，返回函数对象，记录缓存
     *
     * @param backKey
     */
    private void showAntherRuleFunForm(String backKey) {
        // Opens the rule-function form to build a nested function. Its result returns through the
        // AntherRuleFun callback and is routed by the backKey cached here.
        String currentFunctionName = this.getCurrentFunctionName();
        boolean disPlayDimGroupStringFunc = ToolEnum.isDisPlayDimGroupStringFunc(currentFunctionName);
        boolean isConcat = RuleFunctionEnum.Concat.getName().equals(currentFunctionName);
        // 字符串函数项，校验维度是否选中
        if(FunctionItemEnum.STRINGFUN.getKey().equals(backKey) || FunctionItemEnum.STRINGFUN2.getKey().equals(backKey)){
            String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
            if (dimNum == null && !disPlayDimGroupStringFunc && !isConcat) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度",
                        "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParam("MODELID", this.getModelId());
        showParameter.setCustomParam("bizModelId", this.getBizCtrlRangeId());
        showParameter.setCustomParam("dataset",this.getDatasetId());

        //注册一个自己的回调参数
        showParameter.setCloseCallBack(new CloseCallBack(this, "AntherRuleFun"));

        //重新配置其余插件信息
        FormConfig formConfig = FormMetadataCache.getFormConfig("eb_rulefunction");
        // The form's configured plugins are cleared and replaced by
        // RelationRuleFunctionEditPlugin, so the child form runs with that plugin.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.rulemanage.RelationRuleFunctionEditPlugin");

        String funName = currentFunctionName;
        // For an attribute value, the child sees the function name "AttributeValFun" and receives
        // the chosen attribute.
        if(CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)){
            funName = "AttributeValFun";
            String attribute = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
            showParameter.setCustomParam("parentFunAttribute",attribute);
        }
        showParameter.setCustomParam("parentFunName",funName);

        // When the field already holds a nested function, which its flag marks, the child form
        // opens with that function's key and Base64 data so that it can be edited. DIMEMBER2 and
        // STRINGFUN2 use the second flag.
        String childFun = this.getPageCache().get("childIsFun");
        String childFun2 = this.getPageCache().get("childIsFun2");
        if (MulMembChoose.equals(backKey)) {
            String val = this.getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if (SingleMembChoose.equals(backKey)) {
            String val = this.getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if(SingleMembChoose2.equals(backKey)){
            String val = this.getPageCache().get(FunctionItemEnum.DIMEMBER2.getKey());
            if (StringUtils.isNotEmpty(childFun2) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }else if (CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)) {
            String childIsFunByAttributeVal = this.getPageCache().get("childIsFunByAttributeVal");
            String val = this.getPageCache().get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            if (StringUtils.isNotEmpty(childIsFunByAttributeVal) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }else if(FunctionItemEnum.RELATIONFUN.getKey().equals(backKey)){
            String val = this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }else if(FunctionItemEnum.STRINGFUN.getKey().equals(backKey)){
            String val = this.getPageCache().get(FunctionItemEnum.STRINGFUN.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if(FunctionItemEnum.STRINGFUN2.getKey().equals(backKey)){
            String val = this.getPageCache().get(FunctionItemEnum.STRINGFUN2.getKey());
            if (StringUtils.isNotEmpty(childFun2) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }
        String mainDimNumber = this.getMainDimNumber();
        showParameter.setCustomParam("mainDimNumber", mainDimNumber);

        // Remembered for dealCloseCallBackOfAntherRuleFun, which reads and then removes it.
        this.getPageCache().put("backKey", backKey);
        //维度
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        // SingleMembChoose2 uses the second dimension combo. With no dimension chosen, dim-group
        // string functions and Concat fall back to the main dimension.
        if(SingleMembChoose2.equals(backKey)){
             dimNum = (String)this.getValue(FunctionItemEnum.DIMENSIONLIST2.getKey(), null);
        }

        if(dimNum==null && (disPlayDimGroupStringFunc || isConcat)){
            dimNum = mainDimNumber;
        }
        showParameter.setCustomParam("parentFunDim", dimNum);
        showParameter.setCustomParam("parentFunItemKey", backKey);

        // A relation function also receives the dimensions of the ACCOUNT selection. If an Account
        // member is among them, that member's dataset replaces "dataset".
        String cacheStr = this.getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());
        if (FunctionItemEnum.RELATIONFUN.getKey().equals(backKey) && cacheStr != null) {
            FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(cacheStr, FormulaMemberPojo.class);
            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            List<String> selDims = refDimMembers.stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toList());
            showParameter.setCustomParam("parentAccSelDims", SerializationUtils.toJsonString(selDims));

            DimMemberPojo accountDimMem = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
            if(accountDimMem!=null){
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMem.getId());
                showParameter.setCustomParam("dataset",account.getDatasetId());
            }
        }

        this.getView().showForm(showParameter);
    }

    /**
     * 设置是否需要处理属性值变更事件
     *
     * @param needDeal
     */
    private void setNeedDealPropertyChange(boolean needDeal) {
        // The flag is inverted: a null value means "handle changes" and "true" means "suppress".
        // checkNeedDealPropertyChange reads it the same way.
        if (needDeal) {
            this.getPageCache().put("NeedDealPropertyChange", null);
        } else {
            this.getPageCache().put("NeedDealPropertyChange", "true");
        }
    }

    /**
     * 检查是否需要处理值变更事件
     *
     * @return
     */
    private boolean checkNeedDealPropertyChange() {

        // Changes are handled when the key holds null or is absent, and skipped for any stored
        // value.
        String result = this.getPageCache().get("NeedDealPropertyChange");

        if (result == null) {
            return true;
        }
        return false;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }


    /**
     * Returns the name in the first selected grid row, or null when nothing is selected.
     */
    private String getCurrentFunctionName() {
        EntryGrid entryGrid = this.getControl(RuleFunctionEditPlugin.functionEntityKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            DynamicObject row = this.getModel().getEntryRowEntity(RuleFunctionEditPlugin.functionEntityKey, selectRows[0]);
            if (row != null) {
                return row.getString("functionname");
            }
        }
        return null;
    }

    /**
     * 选择具体函数后，返回具体函数编辑Plugin
     */
    protected AbstractFunctionEditPlugin getFunctionEditPlugin() {
        String functionName = this.getCurrentFunctionName();

        // The edit plugin is built for the selected function and reused while that function stays
        // selected. Selecting another function row builds a new instance for that function.
        if (StringUtils.isNotEmpty(functionName) && (functionEditPlugin == null || !functionName.equals(functionEditPluginName))) {
            functionEditPlugin = null;
            functionEditPluginName = null;
            //编辑Plugin变更
            RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
            // The delegate class name is built from the enum's short name. For example, a short
            // name Foo gives kd.epm.eb.formplugin.rulemanage.functionEdit.FooFunctionEdit.
            String functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit." + functionEnum.getShortName() + "FunctionEdit";
            try {
                functionEditPlugin = (AbstractFunctionEditPlugin) Class.forName(functionEditClassName).newInstance();
            } catch (Exception e) {
                // A missing class falls back to the base AbstractFunctionEditPlugin. Any other
                // reflection failure leaves the delegate null, and that ends in the "please select
                // a function" exception below.
                if (e instanceof ClassNotFoundException) {
                    try {
                        functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit.AbstractFunctionEditPlugin";
                        functionEditPlugin = (AbstractFunctionEditPlugin) Class.forName(functionEditClassName).newInstance();
                    } catch (Exception ex) {
                        throw new KDBizException(ex.toString());
                    }
                }
            }
            // The new delegate is wired to this form plugin, and the name is recorded so that the
            // same selection reuses it.
            if (functionEditPlugin != null) {
                functionEditPlugin.setFormPlugin(this);
                functionEditPlugin.setFunctionName(functionName);
                functionEditPluginName = functionName;
            }
        }

        if (functionEditPlugin == null) {
            throw new KDBizException(ResManager.loadKDString("请选择函数。", "RuleFunctionEditPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        return functionEditPlugin;
    }

    /**
     * 查找
     *
     * @param searchEnterEvent 事件
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        try {
            QFBuilder qb = new QFBuilder("id", "=", Long.valueOf(887661850899042363L));

            Collection<DynamicObject> catalog = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "id,model.id,model.number,parent.id as pId",qb.toArrays()).values();
            for(DynamicObject doj : catalog){
                doj.get("parent.id");
            }

            // Blank input only shows a tip. Otherwise the text is lower-cased and the first row
            // whose lower-cased name contains it is selected.
            String searchText = searchEnterEvent.getText();


            if (searchText == null || searchText.trim().equals("")) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称。", "RuleFunctionEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }

            searchText = searchText.toLowerCase(Locale.getDefault());

            IDataModel dataModel = this.getModel();
            int matchIndex = -1;

            int rowCount = dataModel.getEntryRowCount(functionEntityKey);
            for (int index = 0; index < rowCount; index++) {
                String functionName = (String) dataModel.getValue("functionname", index);

                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }

            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                // The match is selected and a row click is raised for it. The text and row are
                // then cached as the starting point for the next and previous buttons.
                entryGrid.entryRowClick(matchIndex);

                this.getOrCacheSearchStr(searchText);
                this.getOrSetSearchRowIndex(matchIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无相关数据", "RuleFunctionEditPlugin_5", "epm-eb-formplugin", new Object[0]));

                //清空函数查询匹配字符
                this.getOrCacheSearchStr("");
                //清空函数查询匹配行号
                this.getOrSetSearchRowIndex(RuleFunctionEditPlugin.search_rowIndex_forRemove);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#search", e);
        }
    }

    private void searchNext() {
        // Continues from the cached row. For example, with the cached match at row 2 of 6 rows,
        // rows 3 to 5 are scanned. With no cached row, the scan starts at row 0.
        String searchText = this.getOrCacheSearchStr(null);

        if (searchText != null) {
            int matchIndex = -1;
            IDataModel dataModel = this.getModel();

            int currentIndex = this.getOrSetSearchRowIndex(RuleFunctionEditPlugin.search_rowIndex_forGet);
            int rowCount = dataModel.getEntryRowCount(functionEntityKey);

            for (int index = (currentIndex + 1); index < rowCount; index++) {
                String functionName = (String) dataModel.getValue("functionname", index);

                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }

            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                entryGrid.entryRowClick(matchIndex);

                this.getOrCacheSearchStr(searchText);
                this.getOrSetSearchRowIndex(matchIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已是匹配的最后一行数据。", "RuleFunctionEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称后按回车键", "RuleFunctionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void searchPre() {
        // Scans upward from the row above the cached match. With no cached row, the index is -1
        // and nothing is scanned, so the "first matching row" tip appears.
        String searchText = this.getOrCacheSearchStr(null);

        if (searchText != null) {
            IDataModel dataModel = this.getModel();

            int currentIndex = this.getOrSetSearchRowIndex(RuleFunctionEditPlugin.search_rowIndex_forGet);
            int matchIndex = -1;

            for (int index = (currentIndex - 1); index >= 0; index--) {
                String functionName = (String) dataModel.getValue("functionname", index);

                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }

            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                entryGrid.entryRowClick(matchIndex);

                this.getOrSetSearchRowIndex(matchIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已是匹配的第一行数据。", "RuleFunctionEditPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称后按回车键", "RuleFunctionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the cached row for -1, or -1 when nothing is cached. For -2, removes the cache and
     * returns -2. Any other value is stored and returned unchanged.
     */
    protected int getOrSetSearchRowIndex(int rowIndex) {
        if (rowIndex == RuleFunctionEditPlugin.search_rowIndex_forGet) {
            String cache = this.getPageCache().get(RuleFunctionEditPlugin.search_rowIndex_key);
            if (cache != null) {
                rowIndex = Integer.parseInt(cache);
            }
        } else if (rowIndex == RuleFunctionEditPlugin.search_rowIndex_forRemove) {
            this.getPageCache().remove(RuleFunctionEditPlugin.search_rowIndex_key);
        } else {
            this.getPageCache().put(RuleFunctionEditPlugin.search_rowIndex_key, String.valueOf(rowIndex));
        }

        return rowIndex;
    }

    /**
     * A null argument reads the cached text. An empty string clears it by storing null. Any other
     * text is stored. Writes always return null.
     */
    protected String getOrCacheSearchStr(String text) {
        if (text == null) {
            return this.getPageCache().get(RuleFunctionEditPlugin.function_search_str);
        }

        if (text.equals("")) {
            text = null;
        }
        this.getPageCache().put(RuleFunctionEditPlugin.function_search_str, text);
        return null;
    }
}
