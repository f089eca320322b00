/*
 * Finds disabled members among the given IDs in a dimension's member tree table. Both methods load
 * the dimension's member model and map it through SysDimensionEnum to a tree table, falling back
 * to t_eb_structofdefined. Each then queries rows flagged fdisable = '1'. checkDisableMember
 * throws on the first match, while getDisableMember collects the matching IDs in the order the
 * query returns them.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 检测成员是否处于禁用状态
 */
public class CheckMemberDisableUtils {

    public static CheckMemberDisableUtils get() {
        return new CheckMemberDisableUtils();
    }

    /**
     * Returns false for null or empty input and when no member is disabled; it never returns true,
     * because a disabled member is reported by throwing KDBizException instead.
     */
    public boolean checkDisableMember(Long modelId, Long dimensionId, Object[] memberIdsAry) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIdsAry == null || memberIdsAry.length == 0) {
            return false;
        }
        // The full dimension object is loaded here, whereas getDisableMember loads only the id and
        // membermodel fields.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension");
        String dimMemberModel = dimension.getString("membermodel");

        //根据维度查找成员树表
        SysDimensionEnum sysDim = SysDimensionEnum.getEnumByMemberTreemodel(dimMemberModel);
        // Dimensions whose member model matches no system dimension use the custom structure
        // table.
        String table = (sysDim != null) ? sysDim.getMemberTreetable() :  "t_eb_structofdefined";

        //查询禁用的成员
        SqlBuilder sql = new SqlBuilder();
        // The table name is concatenated into the SQL and comes only from the enum or the fixed
        // fallback above.
        sql.append("select top 1 fid from " + table + " where fmodelid = ? and fdimensionId = ? and ", modelId, dimensionId);
        sql.appendIn("fid", memberIdsAry);
        sql.append(" and fdisable = '1'"); //禁用成员
        try (DataSet ds = DB.queryDataSet("checkDisable", BgBaseConstant.epm, sql)) {
            if (ds != null && ds.hasNext()) {
                // The message refers to moving members under a disabled target, so this check fits
                // move operations.
                throw new KDBizException(ResManager.loadKDString("不能将成员移动到目标禁用成员下，请检查。", "MemberMoveUtils_0", "epm-eb-formplugin", new Object[0]));
            }
        }
        return false;
    }

    /**
     * 选择的成员中是否存在禁用状态成员，并返回禁用的成员id
     * @param modelId 模型id
     * @param dimensionId 维度id
     * @param memberIdsAry 校验的成员id
     * @return
     */
    public Set<Long> getDisableMember(Long modelId, Long dimensionId, Object[] memberIdsAry) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIdsAry == null || memberIdsAry.length == 0) {
            // The empty set returned here is immutable, so callers must not add to it.
            return Collections.emptySet();
        }
        // A linked set removes duplicate IDs and keeps the query's row order.
        Set<Long> refMemberIds = Sets.newLinkedHashSet();
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension", "id,membermodel");
        String dimMemberModel = dimension.getString("membermodel");
        //根据维度查找成员树表
        SysDimensionEnum sysDim = SysDimensionEnum.getEnumByMemberTreemodel(dimMemberModel);
        String table = (sysDim != null) ? sysDim.getMemberTreetable() :  "t_eb_structofdefined";

        //查询禁用的成员
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from " + table + " where fmodelid = ? and fdimensionId = ? and ", modelId, dimensionId);
        sql.appendIn("fid", memberIdsAry);
        sql.append(" and fdisable = '1'"); //禁用成员
        try (DataSet ds = DB.queryDataSet("checkDisable", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds){
                    refMemberIds.add(row.getLong("fid"));
                }
            }
        }
        return refMemberIds;
    }
}
