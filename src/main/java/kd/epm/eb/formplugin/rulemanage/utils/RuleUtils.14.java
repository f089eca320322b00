package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleSaveUtils;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 规则相关utils
 */
public class RuleUtils {

    /**
     * @description 获取规则对应的动态对象列表，根据页面数据构造
     */
    public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo){
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();

        //获取所有的规则id
        List<Long> ruleIdLongList = ruleManageRowPojoList.stream()
                .map(item -> ObjUtils.getLong(item.getIdString()))
                .collect(Collectors.toList());

        //从数据库中读取对应的规则对象，并放入map中
        Map<Long,DynamicObject> ruleDynamicObjectMap = LambdaUtils.get(()->{
            DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(
                    ruleIdLongList.toArray(),
                    EntityMetadataCache.getDataEntityType("eb_bizruleset")
            );
            if (ArrayUtils.isEmpty(ruleDynamicObjectArray)){
                return Collections.emptyMap();
            }
            return Arrays.stream(ruleDynamicObjectArray).collect(Collectors.toMap(ruleDynamicObject->ruleDynamicObject.getLong("id"), ruleDynamicObject->ruleDynamicObject));
        });

        List<DynamicObject> ruleDynamicObjectList = new ArrayList<>(16);

        ruleAuditPojo.setFunctionList(new ArrayList<>(16));
        // The first row alone supplies the model and business model for every row, so all rows are
        // assumed to share them; an empty row list fails here with an index exception.
        RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
        Long modelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getModelIdLongString());
        Long businessModelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getBusinessModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                .field(new String[]{"fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype"})
                .whereEqual("fmodelid", modelIdLong)
                .toRowList();
        int sizeInt = ruleManageRowPojoList.size();
        for (int i = 0; i < sizeInt; i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // Read-only rows are skipped entirely: they are neither returned nor validated, and
            // their functions and conditions are not collected.
            if(Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            // Order numbers are 1-based positions in the full list, so read-only rows still
            // consume a number; with rows [readonly, editable], the editable one gets 2 and error
            // messages cite rule 2.
            ruleManageRowPojo.setOrderNumberInteger(i+1);
            Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
            // An id with no stored rule gets a new object carrying a default defined config; a
            // config sent with the row overrides that default just below.
            if(ruleDynamicObject==null){
                //如果该对象不存在，则新增该对象
                ruleDynamicObject = getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelIdLong);
                //===================== 初始化一些动态改变的值 =====================
                ruleDynamicObject.set("definedconfig", getRuleDefinedConfigString());
            }

            RuleDefinedConfig ruleDefinedConfig = ruleManageRowPojo.getRuleDefinedConfig();
            if(ruleDefinedConfig!=null){
                ruleDynamicObject.set("definedconfig", SerializationUtils.toJsonString(ruleDefinedConfig));
            }
            ruleDynamicObjectList.add(ruleDynamicObject);
            String numberString = ruleManageRowPojo.getNumberString();
            ruleDynamicObject.set("number", numberString);
            ruleDynamicObject.set("bizctrlrange", businessModelIdLong);

            // The name is validated only after number and business model have been set, so a
            // failure leaves the object partly updated; the limit is 50 characters, counted as
            // Java string length.
            if (StringUtils.isBlank(ruleManageRowPojo.getNameString())
                    ||ruleManageRowPojo.getNameString().length()>50){
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1规则的名称不允许为空，且不允许超过50个字符。",
                        "RuleErrorInfo_62",
                        "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger()
                ));
            }
            ruleDynamicObject.set("name", ruleManageRowPojo.getNameString());
            ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString());
            ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean());
            String executeRangeString = ruleManageRowPojo.getExecuterangeString();
            ruleDynamicObject.set("executerange", executeRangeString);
            //===================== 初始化一些动态改变的值 =====================
            ruleDynamicObject.set("maindimension", mainDimension.getId());
            ruleDynamicObject.set("bizmodels",ObjUtils.getString(getDatesetIdLong(modelIdLong,ruleManageRowPojo)));
            //set批次
            ruleDynamicObject.set("rulebatch", ObjUtils.getLong(ruleManageRowPojo.getRuleBatchIdString()));

            List<FormulaCondition> formulaConditionList = getFormulaConditionList(modelCacheHelper, ruleManageRowPojo.getRuleRangePojoList());
            ruleDynamicObject.set("usescope", JsonUtils.getJsonString(formulaConditionList));

            //显示顺序
            Map<String, String> ruleView = ruleManageRowPojo.getRuleView();
            if (ruleView != null && !ruleView.isEmpty()){
                ruleDynamicObject.set("ruleview", JsonUtils.getJsonString(ruleView));
            }
            //自定义叶子维
            List<String> notLeafStoreDimStringList = ruleManageRowPojo.getNotLeafStoreDimStringList();
            LeafFeature leafFeature = LeafFeature.of(executeRangeString);
            if (CollectionUtils.isNotEmpty(notLeafStoreDimStringList) &&
                    (leafFeature == LeafFeature.ALL || leafFeature == LeafFeature.NOTLEAF)){
                ruleDynamicObject.set("notleafstoredim", SerializationUtils.toJsonString(notLeafStoreDimStringList));
            }

            //定义原始公式字符串和用于解析的公式字符串
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            StringBuilder formulaStringBuilder = new StringBuilder();
            StringBuilder formulaStringBuilderForParse = new StringBuilder();
            // 公式项key : 期间变量id
            Map<String,Long> periodOffset = new HashMap<>(16);
            //定义公式项map
            Map<String, FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
            //定义规则所包含的函数map，函数名 : RuleFunction
            Map<String, IRuleFunction> functionMap = new HashMap<>(16);

            //通过formulaPojoList构建公式字符串
            Long ruleId = IDUtils.toLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                String typeString = formulaPojo.getTypeString();
                if ("member".equals(typeString)){
                    // Each save gives every member item a fresh global id, so its key
                    // "formult`<id>" changes every time and any key held from an earlier save no
                    // longer matches.
                    formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                    //成员，获取成员对应的formulaMemberPojo对象
                    formulaPojo.setKeyString(StrUtils.format("formult`{}", formulaPojo.getIdString()));
                    FormulaMemberPojo memberPojo = new FormulaMemberPojo();
                    memberPojo.setMemberKey(formulaPojo.getKeyString());

                    String mainMemberIdString = formulaPojo.getMainMemberIdString();
                    memberPojo.setMainDimMemberId(Convert.toLong(mainMemberIdString));
                    List<DimMemberPojo> dimMemberPojoList = new ArrayList<>(16);
                    memberPojo.setRefDimMembers(dimMemberPojoList);
                    LambdaUtils.run(()->{
                        //=============== 获取并添加主维度成员 ===============
                        Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                        Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), IDUtils.toLong(formulaPojo.getViewIdString()), formulaPojo.getNumberString());
                        if(member==null){
                            throw new KDBizException(ResManager.loadResFormat("规则“%1”中ID为“%2”的维度成员不存在。", "RuleBatchModifyPlugin_4", "epm-eb-formplugin", numberString, memberPojo.getMainDimMemberId()));
                        }
                        // The dataset number is filled only for the Account dimension; for other
                        // dimensions it stays null.
                        String dataModelNumber = null;
                        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                            DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
                            dataModelNumber = dynamicObject.getString("number");
                        }
                        dimMemberPojoList.add(new DimMemberPojo(
                                member.getId(),
                                member.getNumber(),
                                member.getLongNumber(),
                                member.getName(),
                                ruleManageRowPojo.getDimensionNumberString(),
                                dimension.getShortNumber(),
                                dataModelNumber
                        ));
                    });
                    formulaMemberPojos.put(formulaPojo.getKeyString(), memberPojo);

                    //=============== 获取成员对应的参照维 ===============
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    //非主维度的维度及成员集合
                    if (CollectionUtils.isNotEmpty(notMainMemberList)){
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            // Budget-period variables are stored by period-variable id rather than
                            // as a member, and add no entry to the referenced dimension members.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && formulaMembPojo.isVariable()){
                                //预算期间维的成员为变量，单独处理
                                //设置保存的formulaMembPojo对应的id字段值
                                LambdaUtils.run(()->{
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if(dimension==null){
                                        //维度不存在时跳过
                                        return;
                                    }
                                    // Variables are matched on both dimension id and number
                                    // against the model's period variables, loaded once before the
                                    // row loop; an unmatched variable is skipped silently and
                                    // keeps its old member id.
                                    EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                                    if (ebPeriodvariable == null){
                                        return;
                                    }
                                    //保存成员id
                                    formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                                    //如果该变量为年变量，不需要添加
                                    if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())){
                                        return;
                                    }
                                    //保存此键及其期间变量id
                                    periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
                                });
                                // This skips the ordinary-dimension handling below, so a variable
                                // period is never looked up as a regular member.
                                continue;
                            }
                            //如果不是预算期间维度的变量，作为普通维度创建
                            LambdaUtils.run(()->{
                                Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                // Blank member numbers are rejected before lookup so the error
                                // names the dimension instead of reporting a missing member.
                                if(StringUtils.isBlank(formulaMembPojo.getNumberString())){
                                    throw new KDBizException(ResManager.loadResFormat("规则“%1”的公式项：成员范围“%2”的维度“%3”中维度成员不存在，请重新选择。", "RuleBatchModifyPlugin_5", "epm-eb-formplugin", numberString, formulaPojo.getValueString(), dimension.getName()));
                                }
                                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), IDUtils.toLong(formulaMembPojo.getViewIdString()), formulaMembPojo.getNumberString());
                                if(member==null){
                                    throw new KDBizException(ResManager.loadResFormat("规则“%1”的公式项：成员范围“%2”的维度“%3”中维度成员“%4”不存在，请重新选择。", "RuleBatchModifyPlugin_3", "epm-eb-formplugin", numberString, formulaPojo.getValueString(), dimension.getName(), formulaMembPojo.getNumberString()));
                                }
                                String dataModelNumber = null;
                                if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                                    DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
                                    dataModelNumber = dynamicObject.getString("number");
                                }
                                dimMemberPojoList.add(new DimMemberPojo(
                                        member.getId(),
                                        member.getNumber(),
                                        member.getLongNumber(),
                                        member.getName(),
                                        formulaMembPojo.getDimNumber(),
                                        dimension.getShortNumber(),
                                        dataModelNumber
                                ));
                            });
                        }
                    }
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                }else if("text".equals(typeString)){
                    //文字，直接值添加
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                }  else if ("logic".equals(typeString)) {
                    // Logic items are appended verbatim to both strings, the same as text and
                    // other items; an item of any other type is dropped from both.
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                } else if ("function".equals(typeString)){
                    //函数选中后，设置规则id
                    formulaPojo.setRuleId(ruleId);
                    IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                    ruleFunction.setBizRuleId(ruleIdLong);
                    functionMap.put(ruleFunction.getFunctionKey(),ruleFunction);
                    //获取并添加子函数（嵌套下的函数调用）
                    RuleFunctionUtils.putInChildFun(functionMap,ruleFunction);
                    // New-style functions put their own generated parse text into the parse string
                    // while the stored string keeps only the key reference, so the two strings
                    // differ for these items.
                    if (formulaPojo.isNewFun()){
                        formulaStringBuilderForParse.append(ruleFunction.genNewFunParseStr());
                    } else {
                        formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    }
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                } else if("other".equals(typeString)){
                    //其他，直接值添加
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                }
            }
            //给规则设置生成好的公式
            String canParseFormula = formulaStringBuilderForParse.toString();
            //根据规则中已配置的公式项构建map，其中key为 formult`id ，值为formultpojo对象
            Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream().filter(filter -> StringUtils.isNotBlank(filter.getKeyString())).collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));
            // A formula made only of blank or unhandled items yields an empty parse string and is
            // rejected here.
            if (StringUtils.isBlank(canParseFormula)){
                throw new KDBizException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
            }

            //校验公式格式，并获取被依赖的公式项key集合
            Long datasetIdLong = getLeftDataSetIdLong(ruleManageRowPojo);
            // The format check receives the 0-based loop index, while messages above use the
            // 1-based order number.
            CheckEnvironment checkEnvironment = RuleSaveUtils.checkFormulaFormat(i,
                    ruleManageRowPojo,
                    modelIdLong,
                    ruleManageRowPojo.getDimensionNumberString(),
                    datasetIdLong, canParseFormula,
                    formulaPojoMap,
                    functionMap);
            Set<String> dependFormulaPojoKeyStringSet = checkEnvironment.getRightMemberKeys();
            //记录该公式项是否被依赖
            for (FormulaPojo formulaPojo : formulaPojoList) {
                // Only items whose key appears among the check's right-hand member keys are
                // flagged; other items keep their existing flag, which is never reset to false
                // here.
                if (dependFormulaPojoKeyStringSet.contains(formulaPojo.getKeyString())){
                    formulaPojo.setNeedDependBoolean(true);
                }
            }

            //判断是否存在“不等于/不包含”的符号
            ruleDynamicObject.set("ifhasnotparam", checkEnvironment.isIfHasNotParam());
            //设置规则内各个字段的值
            ruleDynamicObject.set("formulastring", formulaStringBuilder.toString());//存id的公式字符串
            ruleDynamicObject.set("formulastringforparse", canParseFormula);
            ruleDynamicObject.set("formulashow", getFormulaShowString(formulaPojoList));
            ruleDynamicObject.set("periodoffset", JsonUtils.getJsonString(periodOffset));

            //判断规则是否启用,若启用做产生影响的科目校验
            if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                //主维度为科目时，校验左右两边的科目范围
                if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                    // The range check runs only when the main dimension is Account, using the
                    // member items collected in formula order.
                    checkLeftRightAccountDimRange(new ArrayList<>(formulaMemberPojos.values()),
                            formulaConditionList, modelCacheHelper, ruleManageRowPojo);
                }
                ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
            }
            //向批量校验POJO中添加函数集合
            ruleAuditPojo.getFunctionList().addAll(functionMap.values());
        }
        // The returned list holds one object per non-read-only row, in row order; nothing is
        // persisted here.
        return ruleDynamicObjectList;
    }




}
