/*
 * Before an import into a target model, finds which imported members of each member tree table
 * already hold data in that model, and records them in the shared global params.
 * checkAlreadyUsedDimen submits doCheckAlreadyUsedDimen once per table in
 * DataModelConfig.membertable to a common thread pool, waits on a latch, and then rethrows one
 * recorded failure. Each task matches imported numbers to target-model members, asks MemberQuote
 * which of them are referenced, and maps those back to import ids with transJsonMemberNumberSet.
 * It then adds them, and the ids chained from them, through addSubMemberIds into a per-table
 * concurrent set. Import type "3" skips the whole check.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

import org.apache.commons.collections4.CollectionUtils;

public class DataModelOlapCheck {

    private static final Log log = LogFactory.getLog(DataModelOlapCheck.class);


    //================================================================================
    /**
     *  单例实现
     */
    //================================================================================
    private static class InnerClass {
        private static DataModelOlapCheck instance = new DataModelOlapCheck();
    }

    /**
     * 获取唯一实例对象
     */
    public static DataModelOlapCheck getInstance() {
        return DataModelOlapCheck.InnerClass.instance;
    }

    /**
     * Private, so the holder class creates the only instance.
     */
    private DataModelOlapCheck() {
    }

    /**
     * All tasks share importParam, globlaParams and one cache helper, so the values they write go
     * into the concurrent sets and the ConcurrentHashMap taken from globlaParams.
     */
    public void checkAlreadyUsedDimen(
                                      final DataModelImportParam importParam
            , final DataModelGlobalParam globlaParams
            ) {
        if("3".equals(importParam.getImportType())) {
            return;
        }
        // One latch count per member table. countDown sits in finally, so a failing table still
        // releases the wait. Its error is logged and, once every table is done, stops the import.
        CountDownLatch latch = new CountDownLatch(DataModelConfig.membertable.size());
        Set<Exception> errors = new CopyOnWriteArraySet<>();
        // The cache helper is fetched once on the calling thread and passed to every task.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(importParam.getToModelID());
        for (String table : DataModelConfig.membertable) {
            EpmThreadPools.CommPools.submit(() ->{
                try {
                    doCheckAlreadyUsedDimen(table,modelCacheHelper,importParam,globlaParams);
                } catch (Exception e) {
                    log.error(String.format("[%s]_DataModelOlapCheck_error!",table),e);
                    errors.add(e);
                    return "";
                } finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("getExamDims_MianSubThread_interrupted!",e);
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
        // Several tables may fail, but only the first error added to the copy-on-write set is
        // rethrown; every error was already logged by its task.
        if (!errors.isEmpty()) {
            Exception e = errors.iterator().next();
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
    }

    /**
     * 校验数据是否被使用了
     */
    private void doCheckAlreadyUsedDimen(
             String tableName
            ,IModelCacheHelper modelCacheHelper
            , final DataModelImportParam importParam
            , final DataModelGlobalParam globlaParams)
    {
        // Uses the same guard as the caller, so a direct call with import type "3" also returns
        // before any map is read.
        if("3".equals(importParam.getImportType())) {
            return;
        }
        Map<String, Map<Long, String>> jsonDimNumberMap = globlaParams.getJsonDimNumberMap();
        Map<String, Map<Long, Boolean>> numberIsLeaf = globlaParams.getJsonDimNumberIsLeaf();
        ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> memberIsAreadyUsed = globlaParams.getJsonDimMemberIsAreadyUsed();
        Long modelId = importParam.getToModelID();
        Map<Long, String> dimens = jsonDimNumberMap.get(tableName);
        // 对应表里没有值，不需要判断
        if (dimens == null || dimens.size() == 0) {
            return;
        }
        Map<Long, Boolean> leafMap = numberIsLeaf.get(tableName);
        // This runs only after the empty check, so every table with imported members gets a set in
        // the shared map, even if the set stays empty.
        CopyOnWriteArraySet<Long> longSet = memberIsAreadyUsed.computeIfAbsent(tableName,k -> new CopyOnWriteArraySet<Long>());
        /* 当前的表名对应的维度 */
        String dimensionNumber = SysDimensionEnum.getEnumByMemberTreeTable(tableName) == null ? "" : SysDimensionEnum.getEnumByMemberTreeTable(tableName);
        // The custom-structure table has no dimension of its own: each of its members names one below.
        if (StringUtils.isEmpty(dimensionNumber) && !tableName.equalsIgnoreCase("t_eb_structofdefined")) {
            throw new KDBizException(String.format(ResManager.loadKDString("表“%1$s”对应的维度不存在。", "DataModelOlapCheck_3", "epm-eb-formplugin", new Object[0]),tableName));
        }
        //维度ID和维度Id之下存在在模型里使用了的成员ID
        Map<Long, Set<Long>> memberIdMap = new HashMap<>(16);
        //json文件中的number对应的id
        Map<String, Long> jsonNumberToId = new HashMap<>(16);
        Iterator<Map.Entry<Long, String>> entryIterator = dimens.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, String> entry = entryIterator.next();
            Long fid = entry.getKey();
            String number = "";
            /* 如果是自定义结构，那么里面的number是复合的，前面是number,后面是维度的ID */
            if (tableName.equalsIgnoreCase("t_eb_structofdefined")) {
                // A custom-structure value holds a number and a dimension id: "A01!123" gives
                // number A01 and the dimension number stored for id 123 in the t_eb_dimension map.
                // An entry whose dimension number is not found is skipped.
                number = entry.getValue().split("!")[0];
                dimensionNumber = (globlaParams.getNumberJsonMap().get("t_eb_dimension").get(IDUtils.toLong(entry.getValue().split("!")[1])));
                if(StringUtils.isEmpty(dimensionNumber)){
                    continue;
                }
            } else {
                number = entry.getValue();
            }
            //fid为空或是维度本身时，不需要处理
            if (null == fid ||
                    (globlaParams.getNumberJsonMap().get("t_eb_dimension")).containsKey(fid)) {
                continue;
            }
            // The number is recorded before the leaf filter, so imported leaf members can still be
            // matched back to their ids later.
            jsonNumberToId.put(number, fid);
            //若json文件中为末级，则不需要处理
            boolean isLeaf = leafMap.get(fid);
            if (isLeaf) {
                continue;
            }

            /*获取当前的维度*/
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if(dimension == null) {
                continue;
            }
            /*获取当前针对Number的成员 在模型中的实体模型*/
            Member member = dimension.getStructOfMember(number);
            // A member is kept only when it is a parent in the import but a leaf in the target
            // model. Kept members are grouped by the id of their model dimension.
            if (member == null ||!member.isLeaf()) {
                continue;
            }
            memberIdMap.computeIfAbsent(member.getDimension().getId(), k -> new HashSet<Long>(16)).add(member.getId());
        }

        // 校验引用数据
        for(Map.Entry<Long, Set<Long>> entry : memberIdMap.entrySet()){
            Long dimenId = entry.getKey();
            Set<Long> memberIdSet = entry.getValue();
            if (CollectionUtils.isEmpty(memberIdSet)) {
                continue;
            }
            Dimension dimension= modelCacheHelper.getDimension(dimenId);
            if(dimension==null){
                continue;
            }
            // checkDataQuote returns the ids of those members that are referenced by data. They
            // are turned back into import ids, and each one is expanded through the table's map in
            // getJsonDimParentAndMember.
            CheckQuote checkQuote = QuoteBuilder.build(modelId, dimenId, memberIdSet);
            Set<Long> quoteSet = MemberQuote.get().checkDataQuote(checkQuote);
            if (CollectionUtils.isNotEmpty(quoteSet)) {
                Set<Long> transJsonIdSet= transJsonMemberNumberSet(quoteSet, modelCacheHelper,dimension.getNumber(), jsonNumberToId,checkQuote.getViewId());
                for (Long memberId : transJsonIdSet) {
                    addSubMemberIds(globlaParams.getJsonDimParentAndMember().get(tableName),longSet,memberId);
                }
            }
        }
    }

    /**
     * Looks up each referenced model id in the given view to get its number, then maps that number
     * to an import id. Numbers not present in the import are dropped. The set's capacity is sized
     * at quoteSet.size()*1.75+1, so 4 ids give 8.
     */
    private Set<Long> transJsonMemberNumberSet(Set<Long> quoteSet, IModelCacheHelper modelCacheHelper,String dimenNumber, Map<String, Long> jsonNumberToId,Long viewId) {
        Set<String> tmpNumberSet =new HashSet<>((int)(quoteSet.size()*1.75+1));
        for (Long quoteId : quoteSet) {
            Member member= modelCacheHelper.getMember(dimenNumber,viewId,quoteId);
            if(member==null){
                continue;
            }
            tmpNumberSet.add(member.getNumber());
        }
        if (CollectionUtils.isEmpty(tmpNumberSet)) {
            return new HashSet<>(0);
        }
        return tmpNumberSet.stream()
                .filter(number->IDUtils.isNotNull(jsonNumberToId.get(number)))
                .map(number->jsonNumberToId.get(number))
                .collect(Collectors.toSet());
    }

    /**
     * 递归收集成员ID
     * @param parentAndMember
     * @param targetSet
     * @param memberId
     */
    private void addSubMemberIds(Map<Long, Long> parentAndMember, Set<Long> targetSet
            , Long memberId) {
        // The map gives one next id for each id, so this follows a single chain. It stops at a
        // missing key, at an id IDUtils.isNotNull rejects, or at an id already in targetSet, which
        // also ends any cycle. Example: {5→7, 7→9} starting at 5 adds 5, 7 and 9.
        if(parentAndMember==null||parentAndMember.size()==0){
            return;
        }
        if(!IDUtils.isNotNull(memberId)){
            return;
        }

        if (targetSet.contains(memberId)) {
            return;
        } else {
            targetSet.add(memberId);

        }
        Long childrenId =parentAndMember.get(memberId);
        if (childrenId == null) {
            return;
        }
        //  迭代继续下去
        addSubMemberIds(parentAndMember, targetSet, childrenId);

    }

}
