package kd.epm.eb.business.tree;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

/**
 * The organisation trees of the entity adjust page: the members of the view the parameter names
 * (eb_viewmember, nodes by the dimension's member ids), else of the dimension; each node carries
 * the member's source (membersource) in its long text, as the page reads it.
 */
public class EntityAdjustTreeBuilder extends MemberTreeBuilder {

    private EntityAdjustTreeBuilder(MemberF7Parameter f7Param, LogStats stats) {
        super(f7Param, stats);
    }

    public static EntityAdjustTreeBuilder get(MemberF7Parameter f7Param) {
        if (f7Param.getViewId() != null && f7Param.getViewId() != 0L) {
            f7Param.setView(true);
            f7Param.setEntityNumber("eb_viewmember");
        }
        return new EntityAdjustTreeBuilder(f7Param, null);
    }

    @Override
    protected String extraFields() {
        return ",membersource";
    }

    @Override
    protected void decorate(TreeNode node, DynamicObject row) {
        node.setLongText(row.getString("membersource"));
    }
}
