/*
 * Drives the dialog that edits the parameters of one rule function. initPage takes a function's
 * saved parameter map and fills the form fields, the page cache and the radio and enable states.
 * The user then edits the form. save and doSave collect the values into a new map, wrap it in a
 * rule function and return it serialized to the parent view. The class owns no view: every view,
 * model and page cache access goes through the RuleFunctionEditPlugin given to setFormPlugin, so
 * setFormPlugin and setFunctionName must be called before anything else. The page cache is the
 * shared state: for F7TEXT items it holds the raw serialized value while the model holds only a
 * display name, and the child-function flags and view numbers pass through it from load to save.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DimGroup2ParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 一级函数编辑抽象类
 * 用于界面控制（可共用）
 * 弹窗逻辑由子类实现
 */
public class AbstractFunctionEditPlugin {
    private static final Log log = LogFactory.getLog(AbstractFunctionEditPlugin.class);
    /**
     * Host form plugin that supplies the view, the model, the page cache and the dataset id; it is
     * null until setFormPlugin is called, and every accessor below dereferences it.
     */
    private RuleFunctionEditPlugin formPlugin;
    /**
     * Must be the name of a RuleFunctionEnum constant, because initPage and dealPageData pass it
     * to RuleFunctionEnum.valueOf, which throws on a null or unknown name.
     */
    private String functionName;
    /**
     * Model key of the field that shows the built formula text; doSave reads the same key as a
     * literal string.
     */
    protected static final String functionResultKey = "functionresult";  //函数页内容key

    /**
     * 属性更改事件
     * 先处理属性变更，再刷新公式展示内容
     *
     * @param e 属性更改参数
     */
    public void propertyChange(PropertyChangedArgs e) {
        // The change is applied first so that the formula display is refreshed from the updated
        // model; any failure goes to CommonServiceHelper.dealException with the view and a
        // location tag and is not propagated.
        try {
            dealPropertyChange(e);
            updateFunctionShow();
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this.getFormView(), "AbstractFunctionEditPlugin#propertyChange", ex);
        }
    }

    /**
     * 处理父类属性变更事件
     *
     * @param e 属性更改参数
     * @return 是否处理了
     */
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // Returns true only for the tax rate checkbox, so a caller can treat false as a sign to do
        // its own handling of the property.
        String propName = e.getProperty().getName();
        //汇率判断
        if (propName.equals(FunctionItemEnum.TAXRATECHECK.getKey())) {
            // Only the first entry of the change set is read, and its new value is unboxed to a
            // primitive boolean.
            boolean checked = (boolean) e.getChangeSet()[0].getNewValue();
            if (checked) {
                getFormView().setVisible(true, FunctionItemEnum.TAXRATE.getKey());
            } else {
                getFormView().setVisible(false, FunctionItemEnum.TAXRATE.getKey());
                // Unticking resets the hidden rate to 0, so dealPageData does not pick up a rate
                // the user can no longer see; initPage uses the same rule and ticks the box only
                // for a non-zero rate.
                getDataModel().setValue(FunctionItemEnum.TAXRATE.getKey(), 0);
            }
            return true;
        }

        return false;
    }

    /**
     * 加载填充界面
     *
     * @param ruleFunction 函数实体
     */
    public void initPage(IRuleFunction ruleFunction) {
        try {
            // Only the items that FunctionItemEnum lists for this function are filled; keys in the
            // saved map outside that list are ignored.
            List<FunctionItemEnum> items = FunctionItemEnum.getItemByFunction(RuleFunctionEnum.valueOf(functionName));
            IDataModel dataModel = this.getDataModel();
            Map<String, Object> allVals = ruleFunction.getAllVals();

            // These flags are tested only for presence, not for their value. Copying them into the
            // page cache lets doSave write them back, so a parameter that holds a nested function
            // stays marked as one after a save. childIsFun alone governs DIMEMBERRANGE, DIMEMBER,
            // RELATIONFUN and STRINGFUN.
            Boolean childIsFun = allVals.containsKey("childIsFun");
            if (childIsFun) {
                getPageCache().put("childIsFun", "true");
            }
            Boolean childIsFun2 = allVals.containsKey("childIsFun2");
            if (childIsFun2) {
                getPageCache().put("childIsFun2", "true");
            }
            Boolean childIsFunByAttributeVal = allVals.containsKey("childIsFunByAttributeVal");
            if (childIsFunByAttributeVal) {
                getPageCache().put("childIsFunByAttributeVal", "true");
            }
            //维度视图
            Long viewId = 0L;
            IModelCacheHelper modelCache = this.getModelCache();
            // viewId keeps 0 when no view number is saved, and the DIMEMBER lookups below then use
            // view 0.
            Boolean hasViewNumber = allVals.containsKey("allvals_view_number");
            String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            long modelId = this.getModelId();
            // Maps each dimension id to its view numbers and their ids; it is read once and shared
            // by both dimensions below.
            Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
            if (hasViewNumber) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                String viewNumber = (String) allVals.get("allvals_view_number");
                Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
                viewId = RuleFunctionUtils.getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId, viewNumberMap);
                // The view number goes into the page cache unchanged, so doSave writes the same
                // number back even when the user does not touch it.
                getPageCache().put("allvals_view_number", viewNumber);
            }
            Long viewId2 = 0L;
            // The second dimension and viewId2 serve only DIMEMBER2, in the same way that
            // dimNumber and viewId serve DIMEMBER.
            String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            Boolean hasViewNumber2 = allVals.containsKey("allvals_view_number_2");
            if (hasViewNumber2) {
                Dimension dimension2 = modelCache.getDimension(dimNumber2);
                String viewNumber = (String) allVals.get("allvals_view_number_2");
                Map<String, Long> viewNumberMap = dimViewMap.get(dimension2.getId());
                viewId2 = RuleFunctionUtils.getDimensionViewId(allVals, dimNumber2, Collections.emptyMap(), "allvals_view_number_2", modelId, viewNumberMap);
                getPageCache().put("allvals_view_number_2", viewNumber);
            }
            String functionName = getFunctionName();
            for (FunctionItemEnum item : items) {
                Object val = allVals.get(item.getKey());
                // Among non-input items only the ENTITY type is filled, from a JSON list of row
                // maps; other non-input items are left as the form has them.
                if (!item.isCanInput()) {
                    if (item.getItemType() == FunctionItemTypeEnum.ENTITY) {
                        List<Map<String, String>> allRowVals = SerializationUtils.fromJsonString((String) val, List.class);
                        // size minus one rows are created, while values are then set at indexes 0
                        // up to size minus one, so the code relies on row 0 already existing. For
                        // three saved rows, two rows are added and values go to rows 0, 1 and 2.
                        if (allRowVals.size() > 1) {
                            dataModel.batchCreateNewEntryRow(item.getKey(), allRowVals.size() - 1);
                        }
                        int rowIndex = 0;
                        for (Map<String, String> rowVal : allRowVals) {
                            for (Map.Entry<String, String> value : rowVal.entrySet()) {
                                // Each map key is used as a field name inside the entry. After a
                                // round trip through dealPageData only the RETURNCYCLE and
                                // RETURNSCALE keys are present.
                                dataModel.setValue(value.getKey(), value.getValue(), rowIndex);
                            }
                            rowIndex++;
                        }
                    }
                } else {
                    //文本类型
                    if (item.getItemType() == FunctionItemTypeEnum.F7TEXT) {
                        //成员范围
                        if (item == FunctionItemEnum.DIMEMBERRANGE) {
                            // With the child flag set, the value is the JSON of a nested rule
                            // function: its display string goes to the field and the JSON to the
                            // cache. Without the flag it is a Base64 list of MemberCondition, and
                            // an empty string or empty list leaves both the field and the cache
                            // unset.
                            if (childIsFun) {
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String) val);
                            } else {
                                LambdaUtils.run(() -> {
                                    String strVal = (String) val;
                                    if (StringUtils.isEmpty(strVal)) {
                                        return;
                                    }
                                    List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(strVal);
                                    if (CollectionUtils.isEmpty(memberConditionList)) {
                                        return;
                                    }
                                    String functionShowString = RuleFunctionUtils.getFunctionShowString(memberConditionList);
                                    dataModel.setValue(item.getKey(), functionShowString);
                                    getPageCache().put(item.getKey(), (String) val);
                                });
                            }
                        } else if (item == FunctionItemEnum.RETURNPERIOD
                                    || item == FunctionItemEnum.ACCOUNT
                                    || item == FunctionItemEnum.DIMGROUP
                                    || item == FunctionItemEnum.DIMGROUP2) {//成员组合、科目、维度组合
                            // A missing value skips the item entirely, so the radio and enable
                            // states below are set only for items that were saved.
                            if (val == null) {
                                continue;
                            }
                            // The value is the JSON of a FormulaMemberPojo, and it is cached
                            // unchanged at the end so that a save without edits returns exactly
                            // this JSON.
                            FormulaMemberPojo formulaMemberInfo = SerializationUtils.fromJsonString((String) val, FormulaMemberPojo.class);
                            boolean isMemberFun = RuleFunctionEnum.Member.getName().equals(functionName);
                            boolean isConcatFun = RuleFunctionEnum.Concat.getName().equals(functionName);
                            // For Member and the display-dim-group functions, the first radio is
                            // set to dim group, its field is enabled and the string-function and
                            // fixed-string fields are disabled. For Concat, DIMGROUP drives the
                            // first radio and DIMGROUP2 the second.
                            if (isMemberFun || ToolEnum.isDisPlayDimGroupStringFunc(functionName)) {//Member函数
                                dataModel.setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_DIMGROUP.getKey());
                                this.formPlugin.getView().setEnable(true, MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey());
                                this.formPlugin.getView().setEnable(false, MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey(), MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey());
                            } else if (isConcatFun) {//Concat函数
                                if (item == FunctionItemEnum.DIMGROUP) {
                                    dataModel.setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_DIMGROUP.getKey());
                                    this.formPlugin.getView().setEnable(true, MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey());
                                    this.formPlugin.getView().setEnable(false, MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey(), MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey());
                                } else if (item == FunctionItemEnum.DIMGROUP2) {
                                    dataModel.setValue("singleselectmemfun2", DimGroup2ParamEnum.BTN_DIMGROUP2.getKey());
                                    this.formPlugin.getView().setEnable(true, DimGroup2ParamEnum.BTN_DIMGROUP2.getMemberKey());
                                    this.formPlugin.getView().setEnable(false, DimGroup2ParamEnum.BTN_STRINGFUN2.getMemberKey(), DimGroup2ParamEnum.BTN_FIXSTRING2.getMemberKey());
                                }
                            }
                            // Dim-group selecting functions show the names of all referenced
                            // members joined by a pipe: members named A and B show as A|B, and an
                            // empty list leaves the field blank. Other functions show the name of
                            // the Account member held in the pojo.
                            if (ToolEnum.isSelDimGroupFunc(functionName)) {
                                List<DimMemberPojo> refDimMembers = formulaMemberInfo.getRefDimMembers();
                                if (CollectionUtils.isNotEmpty(refDimMembers)) {
                                    List<String> memberNames = refDimMembers.stream().map(DimMemberPojo::getName).collect(Collectors.toList());
                                    dataModel.setValue(item.getKey(), StringUtils.join(memberNames, "|"));
                                }
                            } else {
                                String accountMembName = formulaMemberInfo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber()).getName();
                                dataModel.setValue(item.getKey(), accountMembName);
                            }
                            getPageCache().put(item.getKey(), (String) val);
                        } else if (item == FunctionItemEnum.DIMEMBER) {//维度成员
                            if (childIsFun) {
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String) val);
                                continue;
                            }
                            // The value is one member number or several joined by commas. Each
                            // number is looked up in the dimension chosen by DIMENSIONLIST under
                            // viewId, and numbers that are not found are dropped silently: for
                            // A,B,X with X unknown, the field shows the names of A and B joined by
                            // a comma.
                            String dimMembNum = (String) val;
                            if (StringUtils.isEmpty(dimMembNum)) {
                                continue;
                            }
                            if (dimMembNum.contains(",")) {
                                LinkedList<String> names = Lists.newLinkedList();
                                for (String memberNum : dimMembNum.split(",")) {
                                    Member member = modelCache.getMember(dimNumber, viewId, memberNum);
                                    if (member != null) {
                                        names.add(member.getName());
                                    }
                                }
                                dataModel.setValue(FunctionItemEnum.DIMEMBER.getKey(), org.apache.commons.lang3.StringUtils.join(names, ","));
                            } else {
                                Member member = modelCache.getMember(dimNumber, viewId, dimMembNum);
                                if (member != null) {
                                    dataModel.setValue(FunctionItemEnum.DIMEMBER.getKey(), member.getName());
                                }
                            }
                            // The raw numbers are cached even when none of them resolved, so
                            // saving keeps the original value.
                            getPageCache().put(item.getKey(), (String) val);
                        } else if (item == FunctionItemEnum.DIMEMBER2) {//维度成员2
                            if (childIsFun2) {
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String) val);
                                continue;
                            }
                            String dimMembNum = (String) val;
                            if (StringUtils.isEmpty(dimMembNum)) {
                                continue;
                            }
                            // Uses DIMENSIONLIST2, viewId2 and its own flag childIsFun2, so the
                            // two member pickers do not share state.
                            String dimNum = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
                            if (dimMembNum.contains(",")) {
                                LinkedList<String> names = Lists.newLinkedList();
                                for (String memberNum : dimMembNum.split(",")) {
                                    Member member = modelCache.getMember(dimNum, viewId2, memberNum);
                                    if (member != null) {
                                        names.add(member.getName());
                                    }
                                }
                                dataModel.setValue(FunctionItemEnum.DIMEMBER2.getKey(), org.apache.commons.lang3.StringUtils.join(names, ","));
                            } else {
                                Member member = modelCache.getMember(dimNum, viewId2, dimMembNum);
                                if (member != null) {
                                    dataModel.setValue(FunctionItemEnum.DIMEMBER2.getKey(), member.getName());
                                }
                            }
                            getPageCache().put(item.getKey(), (String) val);
                        } else if (item == FunctionItemEnum.PERIOD) {//期间
                            // The period value takes one of three forms. A comma list is resolved
                            // through the model cache with a null view. A template variable is
                            // resolved by name from eb_periodvariable within this model. A single
                            // number is resolved by a database lookup of the period member's name.
                            if (val == null) {
                                continue;
                            }
                            String dimMembNum = (String) val;
                            if (dimMembNum.contains(",")) {
                                LinkedList<String> names = Lists.newLinkedList();
                                for (String memberNum : dimMembNum.split(",")) {
                                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, memberNum);
                                    if (member != null) {
                                        names.add(member.getName());
                                    }
                                }
                                dataModel.setValue(item.getKey(), org.apache.commons.lang3.StringUtils.join(names, ","));
                            } else if (TemplateVarCommonUtil.checkIsVar(dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber())) {
                                DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id,name", new QFilter("model", "=", modelId)
                                        .and("number", "=", dimMembNum).toArray());
                                dataModel.setValue(item.getKey(), variable.get("name"));
                            } else {
                                String dimMembName = (String) CommonServiceHelper.getValueFromDB(SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.BudgetPeriod.getNumber()), "name",
                                        "number,dimension.number,model", new Object[]{dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber(), modelId});
                                dataModel.setValue(item.getKey(), dimMembName);
                            }
                            getPageCache().put(item.getKey(), (String) val);
                        } else if (item == FunctionItemEnum.ATTRIBUTEVAL) {//属性值
                            // The display name is found in the member property cache using the
                            // current dimension, the property number saved under ATTRIBUTE and the
                            // saved value. An unresolved value is neither shown nor cached, so a
                            // save without edits writes whatever the cache holds under this key.
                            if (childIsFunByAttributeVal) {
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String) val);
                                continue;
                            }
                            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
                            String propNum = (String) allVals.get(FunctionItemEnum.ATTRIBUTE.getKey());
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, propNum, (String) val);
                            if (propertyValue != null) {
                                dataModel.setValue(item.getKey(), propertyValue.getName());
                                getPageCache().put(item.getKey(), (String) val);
                            }
                        }else if (item == FunctionItemEnum.RELATIONFUN) {//关系函数
                            // Filled only when childIsFun is present; otherwise the field and the
                            // cache stay empty.
                            if (childIsFun) {
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String) val);
                            }
                        }else if (item == FunctionItemEnum.STRINGFUN) { //字符串函数
                            // Any non-null value selects the string-function radio even without
                            // the flag, but the field and the cache are filled only when
                            // childIsFun is present.
                            if (val != null) {
                                dataModel.setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_STRINGFUN.getKey());
                                this.formPlugin.getView().setEnable(true, MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey());
                                this.formPlugin.getView().setEnable(false, MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey(), MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey());
                                if (childIsFun) {
                                    RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
                                    dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                    getPageCache().put(item.getKey(), (String) val);
                                }
                            }
                        } else if (item == FunctionItemEnum.STRINGFUN2) { //字符串函数2
                            // Mirror of STRINGFUN for the second selector, governed by
                            // childIsFun2.
                            if (val != null) {
                                dataModel.setValue("singleselectmemfun2", DimGroup2ParamEnum.BTN_STRINGFUN2.getKey());
                                this.formPlugin.getView().setEnable(true, DimGroup2ParamEnum.BTN_STRINGFUN2.getMemberKey());
                                this.formPlugin.getView().setEnable(false, DimGroup2ParamEnum.BTN_DIMGROUP2.getMemberKey(), DimGroup2ParamEnum.BTN_FIXSTRING2.getMemberKey());
                                if (childIsFun2) {
                                    RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
                                    dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                    getPageCache().put(item.getKey(), (String) val);
                                }
                            }
                        }
                    } else {
                        // The combo options must be loaded for this dimension before the value is
                        // set, so that the saved property number matches an option.
                        if (item == FunctionItemEnum.ATTRIBUTE) {//属性
                            updatePropList(dimNumber);
                            dataModel.setValue(item.getKey(), val);
                        } else if (item == FunctionItemEnum.MEMBERFUN) {//成员函数
                            if (val == null) {
                                continue;
                            }
                            // The date radio is switched to current member. The value is always
                            // parsed as nested-function JSON here, with no flag check.
                            dataModel.setValue("singleselect", DateFunctionParamEnum.CurrMember.getKey());
                            this.formPlugin.getView().setEnable(true, DateFunctionParamEnum.CurrMember.getMemberKey());
                            this.formPlugin.getView().setEnable(false, DateFunctionParamEnum.Date.getMemberKey(), DateFunctionParamEnum.BudgetPeriod.getMemberKey());
                            RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
                            dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                            getPageCache().put(item.getKey(), (String) val);
                        } else if (item == FunctionItemEnum.PERIOD) {//预算期间
                            if (val == null) {
                                continue;
                            }
                            // This branch sets the date radio to budget period and resolves list
                            // entries with view 0L rather than the null view of the F7TEXT branch.
                            dataModel.setValue("singleselect", DateFunctionParamEnum.BudgetPeriod.getKey());
                            this.formPlugin.getView().setEnable(true, DateFunctionParamEnum.BudgetPeriod.getMemberKey());
                            this.formPlugin.getView().setEnable(false, DateFunctionParamEnum.CurrMember.getMemberKey(), DateFunctionParamEnum.Date.getMemberKey());
                            String dimMembNum = (String) val;
                            if (dimMembNum.contains(",")) {
                                LinkedList<String> names = Lists.newLinkedList();
                                for (String memberNum : dimMembNum.split(",")) {
                                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, memberNum);
                                    if (member != null) {
                                        names.add(member.getName());
                                    }
                                }
                                dataModel.setValue(item.getKey(), org.apache.commons.lang3.StringUtils.join(names, ","));
                            } else {
                                String dimMembName = (String) CommonServiceHelper.getValueFromDB(SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.BudgetPeriod.getNumber()), "name",
                                        "number,dimension.number,model", new Object[]{dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber(), modelId});
                                dataModel.setValue(item.getKey(), dimMembName);
                            }
                            getPageCache().put(item.getKey(), (String) val);
                        } else if (item == FunctionItemEnum.DATETIME) {//时间
                            if (val == null) {
                                continue;
                            }
                            // The value must have the form year/month/day with slashes. Any other
                            // form is logged and rethrown as KDBizException, which the outer catch
                            // reports, and the remaining items and the final display refresh are
                            // skipped.
                            dataModel.setValue("singleselect", DateFunctionParamEnum.Date.getKey());
                            this.formPlugin.getView().setEnable(true, DateFunctionParamEnum.Date.getMemberKey());
                            this.formPlugin.getView().setEnable(false, DateFunctionParamEnum.CurrMember.getMemberKey(), DateFunctionParamEnum.BudgetPeriod.getMemberKey());
                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                Date date = dateFormat.parse(val.toString());
                                dataModel.setValue(item.getKey(), date);
                            } catch (ParseException e) {
                                log.info("date format error!", e);
                                throw new KDBizException("date format error!");
                            }
                        } else if (item == FunctionItemEnum.SPECIFIEDPERIOD) {//指定期间
                            // The options are loaded from PeriodEnum before the value is set, for
                            // the same reason as ATTRIBUTE.
                            updateSpecifiedPeriodPropList();
                            dataModel.setValue(item.getKey(), val);
                        } else if (item == FunctionItemEnum.FIXSTRING) {//固定字符串
                            // A non-null fixed string selects the fixed-string radio and disables
                            // the other two fields; null leaves the radio as it was.
                            if (val != null) {
                                dataModel.setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_FIXSTRING.getKey());
                                this.formPlugin.getView().setEnable(true, MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey());
                                this.formPlugin.getView().setEnable(false, MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey(), MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey());
                                dataModel.setValue(item.getKey(), val);
                            }
                        } else if (item == FunctionItemEnum.FIXSTRING2) {//固定字符串2
                            if (val != null) {
                                dataModel.setValue("singleselectmemfun2", DimGroup2ParamEnum.BTN_FIXSTRING2.getKey());
                                this.formPlugin.getView().setEnable(true, DimGroup2ParamEnum.BTN_FIXSTRING2.getMemberKey());
                                this.formPlugin.getView().setEnable(false, DimGroup2ParamEnum.BTN_DIMGROUP2.getMemberKey(), DimGroup2ParamEnum.BTN_STRINGFUN2.getMemberKey());
                                dataModel.setValue(item.getKey(), val);
                            }
                        }else {
                            // Any other item is copied as is. TAXRATE is then cast to BigDecimal,
                            // and a non-zero rate such as 0.05 ticks the checkbox and shows the
                            // field, while a zero rate leaves both as they are.
                            dataModel.setValue(item.getKey(), val);
                            //汇率修正值非0 显示 “汇率修正”勾选框
                            if (item == FunctionItemEnum.TAXRATE && ((BigDecimal) val).compareTo(new BigDecimal(0)) != 0) {
                                dataModel.setValue(FunctionItemEnum.TAXRATECHECK.getKey(), Boolean.TRUE);
                                getFormView().setVisible(true, FunctionItemEnum.TAXRATE.getKey());
                            }
                        }

                    }
                }
            }

            // The display is refreshed once, after every field is filled, and not once per item.
            this.updateFunctionShow();
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this.getFormView(), "AbstractFunctionEditPlugin#initPage", ex);
        }
    }

    /**
     * 处理页面函数数据
     *
     * @return 页面各参数项取值
     */
    public Map<String, Object> dealPageData() {
        // Which form field feeds each key depends on the item type. Input-capable TEXT, NUMBER,
        // DECIMAL and LIST items take the raw model value, and non-input items of those types are
        // left out. F7 items take the number of the selected object. F7TEXT items take the raw
        // page cache string, which is null if nothing was cached. ENTITY items become JSON rows.
        Map<String, Object> allVal = new HashMap<>(16);
        List<FunctionItemEnum> items = FunctionItemEnum.getItemByFunction(RuleFunctionEnum.valueOf(this.functionName));
        for (FunctionItemEnum itemEnum : items) {
            switch (itemEnum.getItemType()) {
                case TEXT:
                case NUMBER:
                case DECIMAL:
                case LIST:
                    if (itemEnum.isCanInput()) {
                        // With a null property name, the raw model value is returned without any
                        // F7 unwrapping.
                        allVal.put(itemEnum.getKey(), this.getValFromDataModel(itemEnum.getKey(), null));
                    }
                    break;
                case F7:
                    // Stored by the number of the selected object; an empty F7 puts null under the
                    // key.
                    allVal.put(itemEnum.getKey(), this.getValFromDataModel(itemEnum.getKey(), "number"));
                    break;
                case F7TEXT:
                    // The page cache and not the model is read, because the model holds only a
                    // display name for these fields.
                    allVal.put(itemEnum.getKey(), this.getPageCache().get(itemEnum.getKey()));
                    break;
                case ENTITY:
                    DynamicObjectCollection rows = this.getDataModel().getEntryEntity(itemEnum.getKey());
                    List<Map<String, String>> rowVals = new ArrayList<>(rows.size());

                    for (DynamicObject row : rows) {
                        Map<String, String> vals = new HashMap<>(16);
                        // Only these two columns are saved per row, so any other entry column is
                        // lost on save.
                        vals.put(FunctionItemEnum.RETURNCYCLE.getKey(), row.getString(FunctionItemEnum.RETURNCYCLE.getKey()));
                        vals.put(FunctionItemEnum.RETURNSCALE.getKey(), row.getString(FunctionItemEnum.RETURNSCALE.getKey()));
                        rowVals.add(vals);
                    }

                    // Serialized as a JSON list of row maps, the same form that initPage parses
                    // back.
                    allVal.put(itemEnum.getKey(), SerializationUtils.toJsonString(rowVals));
                    break;
                default:
                    break;
            }
        }

        // The map is never null here, although doSave checks for null.
        return allVal;
    }


    /**
     * 校验页面数据
     *
     * @return 是否进入下一步
     */
    boolean dealCheckData() {
        // Returns true in this form; save calls it first, and a false result would stop doSave
        // from running.
        return true;
    }

    /**
     * 更新公式展示内容
     */
    public void updateFunctionShow() {
    }

    /**
     * 更新维度成员属性下拉列表值
     *
     * @param newDimNum 维度编码
     */
    public void updatePropList(String newDimNum) {
        // The options come from eb_customproperty for this model and dimension number, sorted by
        // dseq, with the name as label and the number as value. setComboItems replaces the
        // existing options, so switching dimension drops the previous list.
        ComboEdit propList = (ComboEdit) this.getFormView().getControl(FunctionItemEnum.ATTRIBUTE.getKey());
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", getModelId());
        qb.add("dimension.number", "=", newDimNum);
        List<ComboItem> itemList = new ArrayList<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet("", "eb_customproperty", "number,name", qb.toArrays(), "dseq");

        for (Row prop : dataSet) {
            itemList.add(new ComboItem(new LocaleString(prop.getString("name")), prop.getString("number")));
        }

        propList.setComboItems(itemList);
    }


    /**
     * 更新指定期间下拉列表值
     */
    public void updateSpecifiedPeriodPropList() {
        // One option per PeriodEnum constant, in declaration order, with the enum name as label
        // and its key as value.
        ComboEdit propList = (ComboEdit) this.getFormView().getControl(FunctionItemEnum.SPECIFIEDPERIOD.getKey());
        List<ComboItem> itemList = new ArrayList<>(16);
        for (PeriodEnum prop : PeriodEnum.values()) {
            itemList.add(new ComboItem(new LocaleString(prop.getName()), prop.getKey()));
        }
        propList.setComboItems(itemList);
    }


    /**
     * 保存事件
     */
    public void save() {
        // doSave runs only when the check passes, so any validation must return false before
        // anything is collected.
        if (this.dealCheckData()) {
            this.doSave();
        }
    }

    /**
     * 保存页面数据，并返回至主界面
     */
    public void doSave() {
        try {
            // The flags and view numbers cached by initPage are added only when non-empty, so an
            // absent flag stays absent in the saved map.
            Map<String, Object> allVals = this.dealPageData();
            if (allVals == null) {
                return;
            }
            String childIsFun = this.getPageCache().get("childIsFun");
            if (StringUtils.isNotEmpty(childIsFun)) {
                allVals.put("childIsFun", childIsFun);
            }
            String childIsFunByAttributeVal = this.getPageCache().get("childIsFunByAttributeVal");
            if (StringUtils.isNotEmpty(childIsFunByAttributeVal)) {
                allVals.put("childIsFunByAttributeVal", childIsFunByAttributeVal);
            }
            String childIsFun2 = this.getPageCache().get("childIsFun2");
            if (StringUtils.isNotEmpty(childIsFun2)) {
                allVals.put("childIsFun2", childIsFun2);
            }
            String viewNumber = this.getPageCache().get("allvals_view_number");
            if (StringUtils.isNotEmpty(viewNumber)) {
                allVals.put("allvals_view_number", viewNumber);
            }
            String viewNumber2 = this.getPageCache().get("allvals_view_number_2");
            if (StringUtils.isNotEmpty(viewNumber2)) {
                allVals.put("allvals_view_number_2", viewNumber2);
            }
            IRuleFunction ruleFunction;
            String functionKey = this.getFormPlugin().getFunctionKey();
            String functionName = this.getFunctionName();
            // An existing key is kept when it contains the function name, so re-editing a function
            // named Member with a key F`Member`123 keeps that key. A null key, or one for another
            // function, gets a new key built as F, a backquote, the name, a backquote and a
            // generated global long id.
            if (functionKey == null || !functionKey.contains(functionName)) {
                functionKey = "F`" + functionName + "`" + DB.genGlobalLongId();
            }
            // The function is rebuilt from the key with a null id; its parameters come only from
            // the collected map.
            ruleFunction = RuleFunctionFactory.getFunction(functionKey, (Long) null, functionName);
            ruleFunction.setAllVals(allVals);
            // The display string is read from the model field that updateFunctionShow is meant to
            // fill.
            ruleFunction.setFunctionShowStr((String) this.getValFromDataModel("functionresult", null));

            // The result is serialized to Base64 and returned before the view closes. A failure
            // anywhere above is reported and skips close, so the dialog stays open.
            this.getFormView().returnDataToParent(SerializationUtils.serializeToBase64(ruleFunction));
            this.getFormView().close();
        } catch (Exception e) {
            CommonServiceHelper.dealException(this.getFormView(), "AbstractFunctionEditPlugin#doSave", e);
        }
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /**
     * 从数据模型中取数据，若propName为null时，直接取值
     * （propName不为null时，需要关联实体，取属性值）
     *
     * @param key      控件Key
     * @param propName 控件字段属性名
     * @return 控件值
     */
    public <T> T getValFromDataModel(String key, String propName) {
        // T is an unchecked cast chosen by the caller. With a property name, the model value is
        // taken as an F7 DynamicObject and that property is read from it; an empty F7 returns
        // null.
        IDataModel dataModel = getDataModel();
        Object val = null;
        if (propName == null) {
            val = dataModel.getValue(key);
        } else {
            DynamicObject f7Val = (DynamicObject) dataModel.getValue(key);
            if (f7Val != null) {
                val = f7Val.get(propName);
            }
        }

        return (T) val;
    }

    public RuleFunctionEditPlugin getFormPlugin() {
        return this.formPlugin;
    }

    public void setFormPlugin(RuleFunctionEditPlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    public IModelCacheHelper getModelCache() {
        // The cache is looked up by the model id each time, not held in a field.
        return ModelCacheContext.getOrCreate(this.getModelId());
    }

    public long getModelId() {
        // Reads the MODELID custom parameter of the show parameter and unboxes it, so the opener
        // must pass it as a Long.
        return (Long) this.getFormView().getFormShowParameter().getCustomParam("MODELID");
    }

    public IFormView getFormView() {
        return this.formPlugin.getView();
    }

    public IDataModel getDataModel() {
        return this.formPlugin.getView().getModel();
    }

    List<Dimension> getDimensinoListCache() {
        // Returns the dataset's dimensions only when the model cache exists and
        // ObjUtils.nullOrZero rejects the dataset id; otherwise it returns a new empty list.
        long datasetId = this.formPlugin.getDatasetId();
        IModelCacheHelper modelCache = this.getModelCache();
        return modelCache != null && !ObjUtils.nullOrZero(new Long[]{datasetId}) ? modelCache.getDimensionList(datasetId) : new ArrayList(16);
    }

    public IPageCache getPageCache() {
        return this.formPlugin.getPageCache();
    }

    public boolean checkDimGroupSingleButton() {
        // The selected radio key picks the enum constant, whose member key names the field that
        // option enables. That field is then checked for content.
        String singleSelectMemFun = (String) this.getDataModel().getValue("singleselectmemfun");
        MemberFunctionParamEnum memberFunctionParamEnum = MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);
        Object value = this.getDataModel().getValue(memberFunctionParamEnum.getMemberKey());
        if (value != null && !StringUtils.isEmpty(value.toString())) {
            // A non-empty fixed string is also scanned for reserved characters, and checkFixString
            // throws instead of returning false.
            if (MemberFunctionParamEnum.BTN_FIXSTRING.getKey().equals(singleSelectMemFun)) {
                this.checkFixString(value.toString());
            }
            return true;
        }
        // An empty field shows a tip naming the field and returns false, so the caller can stop.
        this.getFormView().showTipNotification(ResManager.loadResFormat("%1不能为空", "DTFunctionEdit_0", "epm-eb-formplugin", memberFunctionParamEnum.getName()));
        return false;
    }

    //校验固定字符串中的特殊字符
    public void checkFixString(String fixStringName) {
        // Empty or null input is accepted without a scan.
        if (StringUtils.isEmpty(fixStringName)) {
            return;
        }
        // Characters that are not allowed in a fixed string. Lower-casing changes none of them, so
        // the match is effectively exact.
        Set<String> specialStrSet = Sets.newHashSet("@", "+", "*", "/", "(", ")", "[", "]", "{", "}", ">", "<", "=", "'", ",", "`", "\"", "?", "^", "$", "|");
        String lowerFixStr = fixStringName.toLowerCase();
        // Only the first match is reported. Hash set order decides which symbol that is when
        // several are present; for a+b the reported symbol is the plus sign.
        String spStr = specialStrSet.stream().filter(s -> lowerFixStr.contains(s.toLowerCase())).findFirst().orElse(null);
        if (StringUtils.isNotEmpty(spStr)) {
            throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(ParseExceptionCatcher.fixStringContainSpStr(spStr));
        }
    }

    public void setSingleSelectMemFun() {
        // Sets the same state that initPage sets for a saved STRINGFUN: string-function radio
        // selected, its field enabled and the other two disabled.
        this.getDataModel().setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_STRINGFUN.getKey());
        this.formPlugin.getView().setEnable(true, MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey());
        this.formPlugin.getView().setEnable(false, MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey(), MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey());
    }

    public void setSingleSelectMemFun2() {
        // Second-selector mirror of setSingleSelectMemFun, using the DimGroup2ParamEnum keys.
        this.getDataModel().setValue("singleselectmemfun2", DimGroup2ParamEnum.BTN_STRINGFUN2.getKey());
        this.formPlugin.getView().setEnable(true, DimGroup2ParamEnum.BTN_STRINGFUN2.getMemberKey());
        this.formPlugin.getView().setEnable(false, DimGroup2ParamEnum.BTN_DIMGROUP2.getMemberKey(), DimGroup2ParamEnum.BTN_FIXSTRING2.getMemberKey());
    }
}
