/*
 * Stops a save when the dimensions being saved are no longer one that the model controls by
 * permission. A single dimension is looked up among the model's permission-controlled dimensions;
 * several are compared with the model's permission dimension groups in the business control range.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 保存成员权限前的检查：权限维度组合。一个维度须仍是授权维度，几个维度须仍是授权维度组合。
 */
public class PermDimCheck implements IMembPermSaveCheck {

    @Override
    public String check(PermSaveArgs args, DimMembPermRecord record) {
        List<String> dimNums = args.getDimNums();
        boolean permDim = false;
        // The two paths are separate: a list of one number is never matched against a group, and
        // an empty list takes the group path.
        if (dimNums.size() == 1) {
            for (Dimension dimension : PermControlDimUtil.getPermControlDim(args.getModelId())) {
                // |= keeps scanning after a match, yet the result stays true once any dimension
                // matches.
                permDim |= dimension.getNumber().equals(dimNums.get(0));
            }
        } else {
            for (PermDimGroup group : DimMembPermUtil.getPermControlDimGroup(args.getModelId(), args.getBizModelId())) {
                // Compared as sets, so the saved numbers A, B match a group listing B, A.
                permDim |= new HashSet<>(group.getDimNums()).equals(new HashSet<>(dimNums));
            }
        }
        return permDim ? null : ResManager.loadKDString("维度/维度组合已不属于授权维度/维度组合，请重新选择。", "PermDimCheck_0", "epm-eb-common");
    }
}
