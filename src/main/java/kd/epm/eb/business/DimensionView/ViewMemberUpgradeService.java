package kd.epm.eb.business.DimensionView;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;

/**
 * Upgrades the "._inv" members of a dimension's views (eb_viewmember) to virtual members: their
 * source becomes COSMIC_INVISIBLE, which the dimension lists leave out.
 */
public class ViewMemberUpgradeService {

    /** Upgrades every view's "._inv" members of the dimension; whether it went through. */
    public static Boolean invMemberUpgradeByPage(Long modelId, Long dimensionId, IFormView view) {
        String invisible = ViewMemberSourceEnum.COSMIC_INVISIBLE.getIndex();
        DynamicObject[] members = BusinessDataServiceHelper.load("eb_viewmember", "id,number,membersource",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId),
                        new QFilter("number", "like", "%._inv"), new QFilter("membersource", "!=", invisible)});
        for (DynamicObject member : members) {
            member.set("membersource", invisible);
        }
        if (members.length > 0) {
            SaveServiceHelper.save(members);
        }
        return Boolean.TRUE;
    }
}
