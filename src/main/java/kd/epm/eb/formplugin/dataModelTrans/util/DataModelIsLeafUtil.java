package kd.epm.eb.formplugin.dataModelTrans.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;

/**
 * Sets the leaf flag of the dimension members of a model from the members themselves: a member
 * is a leaf when no member of its tree names it as parent.
 */
public final class DataModelIsLeafUtil {

    private static final DBRoute ROUTE = DBRoute.of("epm");
    private static final String MEMBER_TREE_SUFFIX = "membertree";

    private DataModelIsLeafUtil() {
    }

    /**
     * Repairs the leaf flags of every member tree of the model; with onlyWrong, only the members
     * whose flag is wrong are written.
     */
    public static void repairDimMemberLeafStatus(Long modelId, boolean onlyWrong) {
        if (modelId == null || modelId == 0L) {
            return;
        }
        for (DataModelTransEnum transEnum : DataModelTransEnum.values()) {
            String formId = transEnum.getFormID();
            if (formId == null || !formId.endsWith(MEMBER_TREE_SUFFIX)) {
                continue;
            }
            String table = transEnum.getTableName();
            if (!DB.exitsTable(ROUTE, table)) {
                continue;
            }
            String leaf = "not exists (select 1 from " + table + " c where c.fparentid = " + table + ".fid)";
            String toLeaf = "update " + table + " set fisleaf = '1' where fmodelid = ? and " + leaf;
            String toNode = "update " + table + " set fisleaf = '0' where fmodelid = ? and not " + leaf;
            if (onlyWrong) {
                toLeaf += " and fisleaf <> '1'";
                toNode += " and fisleaf <> '0'";
            }
            DB.update(ROUTE, toLeaf, modelId);
            DB.update(ROUTE, toNode, modelId);
        }
    }
}
