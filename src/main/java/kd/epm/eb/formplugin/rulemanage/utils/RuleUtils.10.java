package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.helper.rule.RuleHelper;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则帮助类
 */
public class RuleUtils {

    /**
     * 获取是否是子模型
     *
     * 模型层级大于1即为子模型；
     * 子模型的规则编码前拼接模型编码，以":"分隔
     */
    public static boolean getSubModelBoolean(Long modelIdLong){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // A null level counts as not a sub-model; the level is compared only after the null check
        // to avoid unboxing a null.
        return modelCacheHelper.getModelobj().getLevelLong() != null
                && modelCacheHelper.getModelobj().getLevelLong() > 1;
    }

    /**
     * 按维度顺序排序公式中的非主成员
     *
     * @param formulaPojo null-排序整个公式 notnull-仅排序此公式
     */
    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo){
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(()->{
            if(formulaPojo == null){
                return ruleManageRowPojo.getFormulaPojoList();
            }else{
                return Lists.newArrayList(formulaPojo);
            }
        });
        if(CollectionUtils.isEmpty(formulaPojoList)){
            return ;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(getLeftDataSetIdLong(ruleManageRowPojo));
        // The account dimension is left out of the default ordering, so a formula without an
        // account member sorts its other members by the remaining dimensions only.
        List<Dimension> leftDimensionList = dimensionList.stream().filter(e->!SysDimensionEnum.Account.getNumber().equals(e.getNumber())).collect(Collectors.toList());
        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            //非成员赋值类型不做处理
            if(!"member".equals(itemFormulaPojo.getTypeString())){
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            //成员为空不做处理
            if(CollectionUtils.isEmpty(notMainMemberList)){
                continue;
            }
            String currentFormulaPojoAccountMemberNumberString = notMainMemberList.stream()
                    .filter(item->SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                    .map(item->item.getNumberString())
                    .findFirst()
                    .orElse(null);
            List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                    return leftDimensionList;
                } else {
                    // With an account member present, the dimension order comes from that member's
                    // own dataset, which can differ from the left-hand dataset.
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, currentFormulaPojoAccountMemberNumberString);
                    List<Dimension> rdimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
                    return rdimensionList;
                }
            });
            //根据右侧报表维度顺序排序
            List<Dimension> scopeOfMemberDimensionList = rightDimensionList.stream().sorted(Comparator.comparingInt(BaseCache::getSeq)).collect(Collectors.toList());
            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toList());
            // Members whose dimension is absent from the ordering get index -1 and therefore sort
            // before all known dimensions; the sort is stable, so such members keep their relative
            // order.
            notMainMemberList = notMainMemberList.stream().sorted(Comparator.comparing(item -> scopeOfMemberDimensionNumberStringList.indexOf(item.getDimNumber()))).collect(Collectors.toList());
            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
    }

    /**
     * 获取数据集ID
     */
    public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        //维度公式
        if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            // A dimension formula takes the dataset from the first formula's account member; an
            // empty formula list or an unknown member number fails here rather than returning
            // null.
            String accountMemberNumberString = ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
            return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString).getDatasetId();
        }
        //范围公式
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(
                ruleManageRowPojo.getRuleRangePojoList(),
                item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        if(ruleRangePojo != null && !CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())){
            // Only the first member of the account range decides the dataset; an unknown member
            // yields null instead of an exception.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
            if(member == null){
                return null;
            }
            return member.getDatasetId();
        }
        return null;
    }

    /***
     * 获取带自增序号的规则编码
     */
    public static String getAutoIncrementRuleNumberString(RuleManageRowPojo ruleManageRowPojo){
        // Reads the first element, so this relies on the list method returning at least one code
        // for a size of 1.
        return getAutoIncrementRuleNumberStringList(ruleManageRowPojo, 1).get(0);
    }

    /**
     * 获取基本编码（取第一个公式）
     *
     * 基本编码为编码字符串的公共部分
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo){
        // Only the first formula drives the code; an empty formula list fails here with an index
        // error.
        return getBaseNumberString(ruleManageRowPojo, ruleManageRowPojo.getFormulaPojoList().get(0));
    }

    /**
     * 获取带自增序号的规则编码列表
     */
    public static List<String> getAutoIncrementRuleNumberStringList(RuleManageRowPojo ruleManageRowPojo, Integer sizeInteger){
        String baseNumberString = getBaseNumberString(ruleManageRowPojo);
        // Size is taken from sizeInteger; a null argument fails on unboxing here.
        List<String> ruleNumberStringList = new ArrayList<>(sizeInteger);
        for(int i = 0;i < sizeInteger;i++){
            ruleNumberStringList.add(baseNumberString);
        }
        List<Long> ruleAutoIncrementNumberLongList = getSkipExistNumberRuleAutoIncrementNumberLongList(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), ruleNumberStringList);
        // Every code in the batch shares the same base and differs only by its sequence number,
        // e.g. base "Account:A1:" with numbers [12, 13] yields "Account:A1:12", "Account:A1:13".
        return LambdaUtils.getList(sizeInteger,indexInteger->baseNumberString+ruleAutoIncrementNumberLongList.get(indexInteger));

    }

    /**
     * 获取规则自增序号列表（跳过已存在的编码）
     * @param modelIdLong 模型
     * @param ruleBaseNumberStringList 规则编码基础前段的列表
     */
    public static List<Long> getSkipExistNumberRuleAutoIncrementNumberLongList(Long modelIdLong, List<String> ruleBaseNumberStringList){
        // A missing model or an empty base list is treated as a failure rather than returning an
        // empty list, so callers always get exactly one number per base code.
        if(IDUtils.isEmptyLong(modelIdLong) || CollectionUtils.isEmpty(ruleBaseNumberStringList)){
            throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。","RuleErrorInfo_30","epm-eb-formplugin"));
        }
        int ruleBaseNumberStringListSizeInt = ruleBaseNumberStringList.size();
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringListSizeInt);
        List<String> ruleNumberStringList = new ArrayList<>(ruleBaseNumberStringListSizeInt);
        for(int i = 0;i < ruleBaseNumberStringListSizeInt;i++){
            // Codes pair by position: base i gets sequence number i, e.g. bases ["Account:A1:",
            // "Account:A1:"] with numbers [7, 8] give "Account:A1:7" and "Account:A1:8".
            ruleNumberStringList.add(ruleBaseNumberStringList.get(i) + ruleAutoIncrementNumberLongList.get(i));
        }
        QFilter qFilter1 = new QFilter("model", "=", modelIdLong);
        QFilter qFilter2 = new QFilter("number", "in", ruleNumberStringList);
        //是否存在重复的
        boolean existBoolean = QueryServiceHelper.exists("eb_bizruleset", new QFilter[]{qFilter1, qFilter2});
        if(existBoolean){
            //调用此方法跳过一批自增序号
            getRuleAutoIncrementNumberLongList(modelIdLong, 100);
            // The retry re-reads a fresh block of sequence numbers and checks again; it only stops
            // once none of the candidate codes exist, so a persistently colliding model keeps
            // recursing and consuming a batch of 100 numbers per round.
            return getSkipExistNumberRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringList);
        }else{
            return ruleAutoIncrementNumberLongList;
        }
    }

    /**
     * 获取基本编码
     *
     * 基本编码为编码字符串的公共部分
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo){
        String baseNumberString = getBaseNumberWithoutModelNumberString(ruleManageRowPojo, formulaPojo);
        //子模型前拼接模型编码
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        if(getSubModelBoolean(modelIdLong)){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            // For a sub-model the model code is prefixed, e.g. model "M2" gives "M2:Account:A1:",
            // so codes stay distinct across models.
            return modelCacheHelper.getModelobj().getNumber() + ":" + baseNumberString;
        }else{
            return baseNumberString;
        }
    }

    /**
     * 获取基本编码（不拼接模型编码）
     */
    public static String getBaseNumberWithoutModelNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo){
        // The base code always ends with ":", so an appended sequence number follows directly,
        // e.g. dimension "Account" and formula number "A1" give "Account:A1:".
        return ruleManageRowPojo.getDimensionNumberString()+":"+formulaPojo.getNumberString()+":";
    }

    /**
     * 获取规则范围引用的成员
     */
    public static List<MemberQuoteDao> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList){
        if(CollectionUtils.isEmpty(ruleManageRowPojoList))
            return Collections.emptyList();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelIdLong);

        List<List<MemberQuoteDao>> scopeOfApplicationMemberQuoteDaoList = RuleUtils.getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList, modelCacheHelper, memberPropCache, ebPeriodvariableList, true);
        return scopeOfApplicationMemberQuoteDaoList.stream().flatMap(item->item.stream()).collect(Collectors.toList());
    }

    /**
     * 获取规则范围引用的成员
     * @param includeRemoveBoolean 是否包括移除项 true：包括 false：不包括
     */
    public static List<List<MemberQuoteDao>> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList,
                                                                                     IModelCacheHelper modelCacheHelper,
                                                                                     MemberPropCache memberPropCache,
                                                                                     List<EbPeriodvariable> ebPeriodvariableList,
                                                                                     boolean includeRemoveBoolean){
        if(CollectionUtils.isEmpty(ruleManageRowPojoList))
            return Collections.emptyList();
        List<List<MemberQuoteDao>> memberQuoteDaoListList = new LinkedList<>();
        Long modelIdLong = modelCacheHelper.getModelobj().getId();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList){
            List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
            // The inner list is added before any filtering, so the result always has one entry per
            // rule row, in input order, even when a row has no range.
            memberQuoteDaoListList.add(memberQuoteDaoList);
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if(CollectionUtils.isEmpty(ruleRangePojoList))
                continue;
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList){
                List<List<RuleRangMemberPojo>> ruleRangMemberPojoListList = Lists.newArrayListWithExpectedSize(2);
                ruleRangMemberPojoListList.add(ruleRangePojo.getRuleRangMemberPojoList());
                if(includeRemoveBoolean){
                    // Removed range members are reported as references too when requested, since
                    // the member is still named by the rule.
                    ruleRangMemberPojoListList.add(ruleRangePojo.getRemoveRuleRangMemberPojoList());
                }
                for(List<RuleRangMemberPojo> ruleRangMemberPojoList : ruleRangMemberPojoListList){
                    if(CollectionUtils.isEmpty(ruleRangMemberPojoList))
                        continue;
                    Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList){
                        if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())){
                            // 属性
                            RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(),propertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule,ruleIdLong));
                        } else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())){
                            // 转储期间变量
                            Long dimensionIdLong = dimension.getId();
                            for (EbPeriodvariable ebPeriodvariable : ebPeriodvariableList) {
                                if(!dimensionIdLong.equals(ebPeriodvariable.getDimensionidLong())){
                                    continue;
                                }
                                // Besides the variable that matches by number, every "@BaseY"
                                // variable on the same dimension is also recorded, so one variable
                                // entry can produce two references.
                                if(ebPeriodvariable.getNumberString().equals(ruleRangMemberPojo.getNumberString())){
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(),ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule,ruleIdLong));
                                } else if ("@BaseY".equals(ebPeriodvariable.getNumberString())){
                                    // 同维度的@BaseY变量也记为引用
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(),ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule,ruleIdLong));
                                }
                            }
                        } else {
                            // 成员
                            Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, ruleRangMemberPojo.getNumberString());
                            // Members that no longer resolve in the cache are skipped silently
                            // rather than failing the whole list.
                            if(member != null) {
                                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule,ruleIdLong);
                                // The view id is stored alongside the reference so the same member
                                // seen through different views can be told apart later.
                                RuleFunctionUtils.putMemberQuoteViewMap(member.getId(),viewId,memberQuoteDao);
                                memberQuoteDaoList.add(memberQuoteDao);
                            }
                        }
                    }
                }
            }
        }
        return memberQuoteDaoListList;
    }

    /**
     * 获取公式引用的成员
     */
    public static List<MemberQuoteDao> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList){
        // Unlike the scope variant, there is no empty-list guard, so a null or empty list fails
        // here; the model of the first row is assumed for all rows.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelIdLong);
        Map<Long, Map<String, Long>> dimIdVarNumberVarIdMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong);
        List<List<MemberQuoteDao>> formulaMemberQuoteDaoListList = getFormulaMemberQuoteDaoList(ruleManageRowPojoList, modelCacheHelper, ebPeriodvariableList, dimIdVarNumberVarIdMap);
        return formulaMemberQuoteDaoListList.stream().flatMap(item->item.stream()).collect(Collectors.toList());
    }

}
