/*
 * Stops a save that grants member combinations beyond what the saving user holds. Users with root
 * permission on the model pass at once; for others a DimMemberPermChecker is built from the
 * saver's own grants of the given kind over the saved dimensions, and each row of the record is
 * checked against it. The first failing row ends the check with a message naming that row.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 保存成员权限前的检查：不得越级授权。体系管理员以外的用户只能授予自己有该种权限（且可授予）的成员组合。
 */
public class LevelBreakCheck implements IMembPermSaveCheck {
    private final DimMembPermType permType;

    public LevelBreakCheck(DimMembPermType permType) {
        this.permType = permType;
    }

    @Override
    public String check(PermSaveArgs args, DimMembPermRecord record) {
        if (ModelServiceHelper.isUserHasRootPermByModel(args.getCurrentUserId(), args.getModelId())) {
            return null;
        }
        List<String> dimNums = args.getDimNums();
        // The checker holds the current user's grants of permType for these dimensions in the
        // business control range.
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(args.getModelId(), args.getBizModelId(), dimNums, true,
                args.getCurrentUserId(), permType);
        // Reused for every row; each row puts its cells under the same dimension keys, replacing
        // the previous row's entries.
        Map<String, MemberItem> members = new HashMap<>(dimNums.size());
        for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
            for (int i = 0; i < row.length; i++) {
                members.put(dimNums.get(i), new MemberItem(row[i].isMember(), row[i].getMemberId()));
            }
            if (!checker.check(members)) {
                // seq counts from zero, so the record's first row is reported as row 1.
                return ResManager.loadResFormat("第%1行的成员超出了当前用户可授权的范围。", "LevelBreakCheck_0", "epm-eb-common", row[0].getSeq() + 1);
            }
        }
        return null;
    }
}
