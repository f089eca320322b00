package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    private static final Log log = EpmLogFactory.getLog(RuleUtils.class);

    public static List<RuleEnlargePojo> getRuleEnlargePojoList(List<RuleDto> ruleDtoList) {
        return ruleDtoList.stream().map(RuleUtils::getRuleEnlargePojo).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static RuleEnlargePojo getRuleEnlargePojo(RuleDto ruleDto) {
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleDto.getModelId());
        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
        // If the left side has no Account members, the dataset cannot be resolved and the rule is
        // skipped. The list method then drops the resulting null.
        if(CollectionUtils.isEmpty(leftAccountMembers)){
            return null;
        }
        // Only the first left-side Account member is used to find the dataset, so all left-side
        // accounts are taken to share its dimensions and views.
        String next = leftAccountMembers.iterator().next();
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, next);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
        Set<String> dimNumbers = dimensionMap.keySet();
        RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
        Set<String> notDims;
        try {
            // 只需校验公式的右侧
            notDims = ((BinaryExpr)expr).getRight().checkRuleEnlarge(evaluator);
        } catch (Exception e) {
            log.error("checkRuleEnlargeError:" + ruleDto.getNumber(), e);
            throw new KDBizException(ResManager.loadKDString("校验规则放大倍数出错，请联系管理员。", "RuleUtils_3", "epm-eb-formplugin", new Object[0]));
        }
        // If the right side covers every dimension, nothing is enlarged and no pojo is produced.
        if (CollectionUtils.isEmpty(notDims)) {
            return null;
        }
        // The factor starts at one and multiplies one count per dimension that the right side does
        // not fix. For example, 3 selected members times 20 leaf members gives 60. BigInteger is
        // used so the product cannot overflow however many dimensions are multiplied.
        BigInteger sum = BigInteger.ONE;
        for (String notDim : notDims) {
            // 获取维度数量
            Set<String> selectMembers = leftMembers.get(notDim);
            // A dimension absent from the left-side members has no explicit selection, so it
            // counts every leaf member of the dimension's view in this dataset.
            if (selectMembers == null) {
                // 按明细放大
                // 先获取明细成员个数
                int detailRange = getDetailRange(modelCache, viewMap, notDim);
                sum = sum.multiply(BigInteger.valueOf(detailRange));
            } else {
                sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
            }
        }

        // The pojo records dimension names rather than numbers, and it is a set, so two dimensions
        // with the same name appear only once.
        Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
        RuleEnlargePojo ruleEnlargePojo = new RuleEnlargePojo();
        ruleEnlargePojo.setRuleIdLong(ruleDto.getId());
        ruleEnlargePojo.setRuleNumberString(ruleDto.getNumber());
        ruleEnlargePojo.setMagnificationTimesBigInteger(sum);
        ruleEnlargePojo.setDimensionNumberStringSet(notDimNames);
        return ruleEnlargePojo;
    }

    /**
     * 获取维度的明细成员个数
     *
     * @param modelCache 模型缓存 执行端
     * @param viewMap  数据集的视图元数据id信息
     * @param dimNumber     维度编码
     */
    public static int getDetailRange(IModelCacheHelper modelCache,Map<String, Long> viewMap, String dimNumber) {
        // 获取维度
        Dimension dimension = modelCache.getDimension(dimNumber);
        Long viewId = viewMap.get(dimension.getNumber());
        List<Member> allMembers = dimension.getAllMembers(viewId);
        // Leaves are de-duplicated by number, so a member that appears more than once in the view
        // counts once. A null view id is passed on unchanged when the dataset has no view for this
        // dimension.
        Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
        return collect.size();
    }

    /**
     * 获取关注的
     * @param focusRuleIdLongString
     */
    public static RuleManageRowPojo getFocusRuleManageRowPojo(String focusRuleIdLongString,ModelPojo modelPojo) {
        // This compares by id string and returns whatever LambdaUtils.getTarget yields when no row
        // matches.
        return LambdaUtils.getTarget(modelPojo.getRuleManageRowPojoList(), item -> focusRuleIdLongString.equals(item.getIdString()));
    }

    public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo){
        if(modelPojo==null){
            return null;
        }
        String focusIdString = modelPojo.getFocusIdString();
        // A missing model or a blank focus id returns null instead of searching the rows.
        if(StringUtils.isBlank(focusIdString)){
            return null;
        }
        return getFocusRuleManageRowPojo(focusIdString,modelPojo);
    }

    /**
     * 获取规则引用成员
     * @param modelIdLong
     * @param ruleIdLongList
     */
    public static List<RuleRefMember> getRuleRefMember2(Long modelIdLong, List<Long> ruleIdLongList) {
        // Empty input and an empty query result both return null rather than an empty list, so
        // callers must check for null.
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }
        List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdLongList);
        if(CollectionUtils.isEmpty(originRuleManageRowPojoList)){
            return null;
        }
        List<RuleRefMember> ruleRefMemberList = new ArrayList<>(ruleIdLongList.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : originRuleManageRowPojoList) {
            //先找到所有的成员引用
            List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(Lists.newArrayList(ruleManageRowPojo));
            if (memberQuoteDaoList==null || memberQuoteDaoList.isEmpty()) {
                continue;
            }
            // Only references of type MEMBER are kept. A rule left with none gets no entry in the
            // result.
            memberQuoteDaoList = memberQuoteDaoList.stream().filter(item -> MemberTypeEnum.MEMBER == item.getMemberType()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(memberQuoteDaoList)){
                continue;
            }
            RuleRefMember ruleRefMember = new RuleRefMember(ObjUtils.getLong(ruleManageRowPojo.getIdString()));
            ruleRefMemberList.add(ruleRefMember);
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
            //遍历所有成员,根据维度归类
            for (MemberQuoteDao memberQuoteDao : memberQuoteDaoList) {
                Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                if (dimension == null){
                    continue;
                }
                // The view is resolved per reference from its own dataset, but entries are grouped
                // by dimension number only. The first view id seen for a dimension is the one
                // stored for it.
                Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(memberQuoteDao.getDatasetId());
                Long viewIdLong = viewsByBusModel.get(dimension.getNumber());
                Member member = dimension.getMember(viewIdLong,memberQuoteDao.getResourceId());
                if (member == null) {
                    continue;
                }
                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewIdLong));
                ruleViewRefMember.getMembers().add(member.getNumber());
            }
        }
        return ruleRefMemberList;
    }

}
