/*
 * Validates a request map and creates one member of a dimension, under a chosen parent, in the
 * model named by the request. doCustomService runs the steps in a fixed order: check the required
 * keys, resolve the model, confirm the dimension exists, resolve and reload the parent, collect
 * the dimension id and number, then save the new member in a new transaction under a distributed
 * lock. getParentMessage stores the resolved parent in the parentMem field, and getParentDyn reads
 * it, so getParentMessage must run first. Every failure is returned as an ApiResult rather than
 * thrown to the caller.
 */
package kd.epm.eb.formplugin.api;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;

/**
 * 维度成员创建接口
 */
public class DimMemberCreateApi implements IBillWebApiPlugin {
    /**
     * Resolved parent member for the current request, written by getParentMessage and read by
     * getParentDyn; it keeps its value on the instance after the request ends.
     */
    private Member parentMem;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        // A null or empty map is rejected here with a failed result and no exception;
        // checkMemberMessage repeats the null check for direct callers.
        if(params == null || params.size()==0){
            result = ApiResult.fail(ResManager.loadKDString("传入字段为空", "DimMemberCreateApi_0", "epm-eb-formplugin", new Object[0]));
            return result;
        }
        // Each validation or creation error, including the KDBizException messages below, becomes
        // ApiResult.ex, so the caller always receives a result object.
        try {
            /*
            传入map：
            modelNumber:模型编码
            dimNumber:维度编码
            dimMemNumber:维度成员编码
            dimMemName:维度成员名称
            parentNumber:父节点编码
             */
            checkMemberMessage(params);
            // Safe to call toString here only because checkMemberMessage has already proved
            // modelNumber is present and non-empty.
            BizModel bizModel=CommonUtils.getModel((params.get("modelNumber").toString()));
            checkDim(params, bizModel);
            DynamicObject parentMessage = getParentMessage(params, bizModel);
            Map<String, Object> dimmemberMap = putMessageToDimmemberMap(params, bizModel);
            createMemByAdjust(params, dimmemberMap, bizModel, parentMessage);
            result = ApiResult.success(ResManager.loadKDString("创建成员成功", "DimMemberCreateApi_1", "epm-eb-formplugin", new Object[0]));
        } catch (Exception ex) {
            result = ApiResult.ex(ex);
        }
        return result;
    }

    /**
     * 校验传入的成员信息是否为空
     * @param memberMessage 成员信息
     */
    private void checkMemberMessage(Map<String, Object> memberMessage) {
        if(memberMessage==null) {
            throw new KDBizException(ResManager.loadKDString("传入的map参数为空。", "DimMemberCreateApi_2", "epm-eb-formplugin", new Object[0]));
        }
        // Each of the four keys must be non-null and non-empty after toString; parentNumber is
        // optional and is not checked here.
        if (memberMessage.get("modelNumber") == null || StringUtils.isEmpty(memberMessage.get("modelNumber").toString())) {
            throw new KDBizException(ResManager.loadKDString("传入的体系编码为空。", "DimMemberCreateApi_3", "epm-eb-formplugin", new Object[0]));
        }
        if (memberMessage.get("dimNumber") == null || StringUtils.isEmpty(memberMessage.get("dimNumber").toString())) {
            throw new KDBizException(ResManager.loadKDString("传入的维度编码为空。", "DimMemberCreateApi_4", "epm-eb-formplugin", new Object[0]));
        }
        if (memberMessage.get("dimMemNumber") == null || StringUtils.isEmpty(memberMessage.get("dimMemNumber").toString())) {
            throw new KDBizException(ResManager.loadKDString("传入的维度成员编码为空。", "DimMemberCreateApi_5", "epm-eb-formplugin", new Object[0]));
        }
        if (memberMessage.get("dimMemName") == null || StringUtils.isEmpty(memberMessage.get("dimMemName").toString())) {
            throw new KDBizException(ResManager.loadKDString("传入的维度成员名称为空。", "DimMemberCreateApi_6", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * 校验维度是存在
     * @param memberMessage 成员信息
     * @param bizModel      体系
     */
    private void checkDim(Map<String, Object> memberMessage, BizModel bizModel) {
        // Membership is tested with List.contains, so the request's dimNumber must match a model
        // dimension number exactly.
        List<String> allDimNumber = CommonUtils.getAllDimNumber(bizModel.getId());

        String dimNumber = memberMessage.get("dimNumber").toString();
        if (!allDimNumber.contains(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("传入的维度编码不存在。", "DimMemberCreateApi_7", "epm-eb-formplugin", new Object[0]));
        }

    }


    /**
     * 校验父节点为空的处理,返回处理后的父节点信息
     *
     * @param memberMessage 成员信息
     * @param bizModel      体系
     * @return 处理后的父节点
     */
    private DynamicObject getParentMessage(Map<String, Object> memberMessage, BizModel bizModel) {
        //这里父节点是维度编码或维度成员编码，需要获取维度
        Object parentNumber = memberMessage.get("parentNumber");
        String dimNumber = memberMessage.get("dimNumber").toString();
        Dimension dimension = bizModel.getDimension(dimNumber);

        // With no parentNumber, the member whose number equals the dimension number is used as the
        // parent.
        if(parentNumber==null){
            parentMem = CommonUtils.getMemberByNumber(dimension, bizModel.getId(), dimNumber);
            if(parentMem==null){
                throw new KDBizException(ResManager.loadKDString("不存在相应的维度成员。", "DimMemberCreateApi_8", "epm-eb-formplugin", new Object[0]));
            }
        }else {
            //维度成员编码
            parentMem = CommonUtils.getMemberByNumber(dimension, bizModel.getId(), parentNumber.toString());
            if (parentMem == null) {
                throw new KDBizException(ResManager.loadKDString("传入的父节点在维度成员中不存在。", "DimMemberCreateApi_9", "epm-eb-formplugin", new Object[0]));
            }

            // The data check runs only for a leaf parent, because createMemberToEb turns the
            // parent into a non-leaf, and a leaf that already holds OLAP data must not gain
            // children.
            Set<Long> memberIds = new HashSet<>(16);
            memberIds.add(parentMem.getId());
            IOlapServiceCaller olapServiceCaller = new OlapServiceCaller();
            if (parentMem.isLeaf() && olapServiceCaller.existData(bizModel.getId(), dimNumber, memberIds)) {
                throw new KDBizException(ResManager.loadKDString("父节点存在数据，不允许创建下级。", "DimMemberCreateApi_10", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Reloads the parent as a stored row so that createMemberToEb can read its id, longnumber
        // and level.
        DynamicObject parentDyn = getParentDyn(bizModel, dimension);
        return parentDyn;
    }

    /**
     * 获取父节点对象
     * @param bizModel  模型
     * @param dimension 维度
     * @return 父节点对象
     */
    private DynamicObject getParentDyn(BizModel bizModel, Dimension dimension) {
        // Filters on both model and id, passing each value as a string, so only a row that belongs
        // to this model matches.
        QFBuilder qf = new QFBuilder("model", "=", String.valueOf(bizModel.getId()));
        qf.add("id", "=", String.valueOf(parentMem.getId()));
        return BusinessDataServiceHelper.loadSingle(dimension.getMemberModel(), "id,number,longnumber,isleaf,level", qf.toArray());
    }

    /**
     * 放置目标维度的成员信息
     *
     * @param memberMessage 成员信息
     * @param bizModel      体系
     * @return 添加目标维度成员信息后的Map
     */
    private Map<String, Object> putMessageToDimmemberMap(Map<String, Object> memberMessage, BizModel bizModel) {
        // Holds only dimId and dimNum; createMemberToEb resolves the dimension again from dimNum.
        Map<String, Object> dimmember = new HashMap<>(16);
        String dimNumber = memberMessage.get("dimNumber").toString();
        Dimension dimension= bizModel.getDimension(dimNumber);
        dimmember.put("dimId", dimension.getId());
        dimmember.put("dimNum",dimension.getNumber());
        return dimmember;
    }


    /**
     * 根据成员信息创建维度成员
     *
     * @param memberMessage 成员信息
     * @param dimmemberMap   维度信息（dimId、dimNum）
     * @param bizModel 体系模型
     * @param parentMessage 父节点
     */
    private void createMemByAdjust(Map<String, Object> memberMessage, Map<String, Object> dimmemberMap, BizModel bizModel, DynamicObject parentMessage) {
        String dimMemNumber = memberMessage.get("dimMemNumber").toString();
        String dimMemName = memberMessage.get("dimMemName").toString();
        // A single lock name is shared by every call, whatever the model or dimension, so member
        // creations run one at a time.
        DLock lock = DLock.create("eb/AdjustcreateMemByAdjust");
        // requiresNew gives the creation its own transaction, separate from any transaction the
        // caller has open.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Waits up to 30000 ms (30 s) for the lock; a timeout throws, and the catch below
                // then marks the transaction for rollback.
                if (!lock.tryLock(30000L)) {
                    throw new KDBizException(ResManager.loadKDString("成员申请失败，失败原因：存在同时创建。", "DimMemberCreateApi_11", "epm-eb-formplugin", new Object[0]));
                }
                // The id is generated before the object is built and is set on it explicitly
                // rather than being assigned by the save.
                Long genGlobalLongId = DBServiceHelper.genGlobalLongId();
                createMemberToEb(genGlobalLongId,dimMemNumber, dimMemName, dimmemberMap, parentMessage, bizModel);
            } catch (Exception ex) {
                // Marks the transaction for rollback and rethrows, so doCustomService still
                // reports the error; closing the handle ends the transaction.
                tx.markRollback();
                throw ex;
            } finally {
                // Runs whether the creation succeeded or failed.
                lock.unlock();
            }
        }

    }


    /**
     * 创建维度成员并保存
     *
     * @param memberid 成员id
     * @param memNum    成员编码
     * @param memName   成员名称
     * @param dimmember map中包含了该成员所属维度的id（dimId）和编码（dimNum）
     * @param parent    父节点
     * @param model     体系
     */

    private void createMemberToEb(Long memberid, String memNum, String memName, Map<String, Object> dimmember, DynamicObject parent, BizModel model) {
        Dimension dimension = model.getDimension(dimmember.get("dimNum").toString());
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(dimension.getMemberModel());
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        /*  公共字段  */
        object.set("modifier", userId);
        // The creation and modification fields share one user and one timestamp.
        object.set("modifytime", now);
        object.set("status", "C");
        object.set("creator", userId);
        object.set("createtime", now);
        object.set("enable", "1");
        object.set("membersource", "4");
        /*  成员字段  */
        object.set("isleaf", "1");
        object.set("aggoprt", "1");
        object.set("id", memberid);
        object.set("number", memNum);
        object.set("name", memName);

        /*  体系字段  */
        object.set("parent", parent.getString("id"));
        object.set("model", model.getId());

        /*  维度字段  */
        object.set("dimension", dimmember.get("dimId").toString());
        // Path is the parent's path plus "!" and the new number, e.g. parent "A!B" with memNum "C"
        // gives "A!B!C".
        object.set("longnumber", parent.getString("longnumber") + "!" + memNum);

        // datatype is set only for the user-defined member entity; other member entities leave it
        // unset.
        if("epm_userdefinedmembertree".equals(dimension.getMemberModel())){
            object.set("datatype", "0");
        }
        // One level below the parent, e.g. a parent at level 2 gives level 3.
        object.set("level", parent.getInt("level") + 1);
        String caller = DimMemberCreateApi.class.getSimpleName();
        // The sequence value for the new child comes from the parent id and the member entity,
        // with this class's simple name passed as the caller.
        int dseq = DimensionServiceHelper.getDSeq(parent.getLong("id"), dimension.getMemberModel(), caller);
        object.set("dseq", dseq);

        SaveServiceHelper.save(new DynamicObject[]{object});              //保存维度对象
        // After the child is saved, the parent is reloaded by id; if it was still marked as a leaf
        // it is saved again as a non-leaf, so the tree shows that it now has a child.
        DynamicObject loadedParent = BusinessDataServiceHelper.loadSingle(parent.get("id"), dimension.getMemberModel());
        if (loadedParent != null && loadedParent.getBoolean("isleaf")) {
            loadedParent.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[]{loadedParent});
        }
    }


}
