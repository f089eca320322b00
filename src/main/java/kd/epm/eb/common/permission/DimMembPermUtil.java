package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.pojo.MemberTree;

/**
 * 维度成员数据权限的辅助方法。受数据权限控制的维度登记在 eb_permcontroldim（体系 model、维度 dimension）。
 */
public class DimMembPermUtil {
    static final String PERM_CONTROL_DIM = "eb_permcontroldim";

    /** 体系中该维度是否受数据权限控制 */
    public static boolean needCheckDataPerm(String dimNumber, Long modelId) {
        if (dimNumber == null || modelId == null) {
            return false;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber));
        return QueryServiceHelper.exists(PERM_CONTROL_DIM, filter.toArray());
    }

    /** The model's dimensions under data permission control, in the model's order. */
    public static List<Dimension> getPermControlDim(Long modelId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(PERM_CONTROL_DIM, "dimension",
                new QFilter("model", "=", modelId).toArray())) {
            ids.add(row.getLong("dimension"));
        }
        List<Dimension> dims = new ArrayList<>();
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (ids.contains(dimension.getId())) {
                dims.add(dimension);
            }
        }
        return dims;
    }

    /**
     * The model's groups of dimensions whose permissions are set together (eb_permdimgroup: model,
     * entryentity: dimgroupname, dimgroup of dimensions). A group's key is "!" before each short
     * number of its dimensions, in the model's order.
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<PermDimGroup> groups = new ArrayList<>();
        for (DynamicObject head : BusinessDataServiceHelper.load("eb_permdimgroup", "model,entryentity",
                new QFilter("model", "=", modelId).toArray())) {
            for (DynamicObject row : head.getDynamicObjectCollection("entryentity")) {
                Set<Long> dimIds = new LinkedHashSet<>();
                if (row.getDynamicObjectCollection("dimgroup") != null) {
                    for (DynamicObject dim : row.getDynamicObjectCollection("dimgroup")) {
                        DynamicObject dimObj = dim.getDynamicObject("fbasedataid");
                        if (dimObj != null) {
                            dimIds.add(dimObj.getLong("id"));
                        }
                    }
                }
                List<BasedataPojo> dims = new ArrayList<>();
                List<String> nums = new ArrayList<>();
                StringBuilder shortStr = new StringBuilder();
                for (Dimension dimension : modelCache.getDimensionList()) {
                    if (dimIds.contains(dimension.getId())) {
                        dims.add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
                        nums.add(dimension.getNumber());
                        shortStr.append('!').append(dimension.getShortNumber());
                    }
                }
                groups.add(new PermDimGroup(shortStr.toString(), dims, row.getString("dimgroupname"), nums));
            }
        }
        return groups;
    }

    /** The dimension numbers of a group's key ("!" before each short number). */
    public static List<String> getDimNumsByShortStr(String shortStr, IModelCacheHelper modelCache) {
        List<String> nums = new ArrayList<>();
        for (String shortNumber : shortStr.split("!")) {
            if (shortNumber.isEmpty()) {
                continue;
            }
            for (Dimension dimension : modelCache.getDimensionList()) {
                if (shortNumber.equals(dimension.getShortNumber())) {
                    nums.add(dimension.getNumber());
                    break;
                }
            }
        }
        return nums;
    }

    /** The member trees of the dimensions in the views of the business model (the base tree where it has none). */
    public static List<MemberTree> getDimViews(List<String> dimNums, IModelCacheHelper modelCache, Long bizModelId) {
        List<MemberTree> trees = new ArrayList<>();
        for (String dimNum : dimNums) {
            Dimension dimension = modelCache.getDimension(dimNum);
            if (dimension == null) {
                continue;
            }
            Long viewId = bizModelId == null ? null : modelCache.getViewByBusModelAndDimNumber(bizModelId, dimNum);
            trees.add(new MemberTree(dimension, viewId == null ? 0L : viewId));
        }
        return trees;
    }

    /**
     * The members of the dimension that the user may manage in the view; a virtual view's members
     * are its base members, so their permissions are those of the dimension's own tree. Null for no
     * restriction.
     */
    public static Set<Long> getDimManagerHasPermMembIds(long modelId, Long userId, String dimNumber, Long viewId, boolean isVirtual) {
        return DimMembPermHelper.getManagerPermMembIds(dimNumber, modelId, isVirtual ? Long.valueOf(0L) : viewId, userId);
    }
}
