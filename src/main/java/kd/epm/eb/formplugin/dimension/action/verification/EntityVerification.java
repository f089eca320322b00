/*
 * Adds entity-dimension checks on top of the base member verification for add-new, delete, cut and
 * paste. Each overridden verify method runs the base check first and its own check only if the
 * base passes. The own checks block members whose number ends with "offsetentry" or whose
 * eb_viewmember row has isoffsetentry set. Cutting is also blocked when checkOffset finds the
 * parent's direct children are offset entries plus exactly one other member. For the "openapi" biz
 * entity, cut and paste failures throw KDBizException instead of showing a tip notification.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 组织维度校验能力
 */
public class EntityVerification extends BaseMemberVerification {

    public EntityVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew()
                && checkOwnAddNew();
    }

    private boolean checkOwnAddNew() {
        String number = this.getDimInfo().getMember().getNumber();
        // The suffix test comes first, so the database lookup in isOffsetEntry runs only when the
        // number does not already end with "offsetentry".
        if(number.endsWith("offsetentry") || isOffsetEntry()){
            this.getView().showTipNotification(ResManager.loadKDString("抵销分录组织不允许新增下级。", "EntityAction_0", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 判断当前节点是否抵销分录
     */
    private boolean isOffsetEntry() {
        // The row is looked up by member id alone; when no row comes back, the member is treated
        // as not an offset entry.
        DynamicObject dyObj = QueryServiceHelper.queryOne("eb_viewmember", "isoffsetentry"
                , new QFilter("id", "=", this.getDimInfo().getMember().getId()).toArray());
        if(dyObj != null) {
            return dyObj.getBoolean("isoffsetentry");
        }
        return false;
    }

    @Override
    protected boolean verifyDelete() {
        return super.verifyDelete()
                && checkOwnDelete();
    }

    /**
     * Delete adds no entity-specific rule, so verifyDelete returns whatever the base check
     * returns.
     */
    private boolean checkOwnDelete() {
        return true;
    }

    @Override
    protected boolean verifyCut() {
        return super.verifyCut()
                && checkOwnCut();
    }

    private boolean checkOwnCut() {
        long modelId = this.getDimInfo().getModel().getId();
        String number = this.getDimInfo().getMember().getNumber();

        if(number.endsWith("offsetentry")) {
            // For openapi the failure surfaces as an exception, so the caller never receives the
            // false return below.
            if("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("抵销分录组织不允许移动。",
                        "EntityAction_4", "epm-eb-cube", new Object[0]));
            }
            this.getView().showTipNotification(ResManager.loadKDString("抵销分录组织不允许剪切。", "EntityAction_1", "epm-eb-cube", new Object[0]));
            return false;
        }else if(checkOffset(number, modelId)){
            if("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("移动的组织的父级组织下只有当前组织且父级组织是合并节点，不允许移动。",
                        "EntityVerification_1", "epm-eb-formplugin", new Object[0]));
            }
            this.getView().showTipNotification(ResManager.loadKDString("当前组织是父级组织的唯一子组织，且父级组织为合并节点，无法进行剪切操作。", "EntityVerification_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }else {
            return true;
        }
    }

    @Override
    protected boolean verifyPaste() {
        return super.verifyPaste()
                && checkOwnPaste();
    }

    private boolean checkOwnPaste() {
        String number = this.getDimInfo().getMember().getNumber();
        // The openapi exception reuses the EntityAction_0 add-new message, while the view shows
        // EntityAction_2.
        if(number.endsWith("offsetentry")|| isOffsetEntry()){
            if("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("抵销分录组织不允许新增下级。", "EntityAction_0", "epm-eb-cube", new Object[0]));
            }
            this.getView().showTipNotification(ResManager.loadKDString("不允许将维度成员粘贴到抵销分录组织下。", "EntityAction_2", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * Counts the direct children of the parent in this model. The result
     * is true only when at least one ends with offsetentry and exactly one other exists.
     */
    public boolean checkOffset(String number, long modelId) {
        String nodeLongNumber = this.getDimInfo().getMember().getLongnumber();
        // The parent prefix is everything before the last occurrence of the member number,
        // separator included: longnumber "A!B!C" with number "C" gives "A!B!".
        int index = nodeLongNumber.lastIndexOf(number);
        String parentLongNumber = nodeLongNumber.substring(0, index);

        // The "like prefix%" filter matches every descendant of the parent, not only direct
        // children; only direct children are counted below.
        QFilter qFilter = new QFilter("longnumber", "like", parentLongNumber+"%");
        qFilter.and("model", "=", modelId);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id,longnumber,number,mergernode", qFilter.toArray());
        // sep is the last character of the parent prefix, and a remainder containing it marks a
        // deeper descendant. With parent "A!B!", row "A!B!C" leaves "C" and is counted, while
        // "A!B!C!D" leaves "C!D" and is skipped. With an empty prefix, sep is null and no row is
        // skipped for depth.
        String sep = parentLongNumber.isEmpty() ? null : parentLongNumber.substring(parentLongNumber.length() - 1);
        boolean isOffsetOrg = false;
        int noOffsetOrg = 0;
        if(!query.isEmpty()) {
            for(DynamicObject dy : query) {
                String longNumber = dy.getString("longnumber");
                if(longNumber == null || !longNumber.startsWith(parentLongNumber)) {
                    continue;
                }
                String rest = longNumber.substring(parentLongNumber.length());
                // An empty remainder is the parent's own row.
                if(rest.isEmpty() || (sep != null && rest.contains(sep))) {
                    continue;
                }
                if(longNumber.endsWith("offsetentry")) {
                    isOffsetOrg = true;
                }else {
                    noOffsetOrg = noOffsetOrg + 1;
                }
            }
        }
        // Direct children "C" and "Xoffsetentry" give one offset and one other, so true. Adding a
        // child "D" makes the other count two, so false.
        return (isOffsetOrg && noOffsetOrg ==1);//父级下只有当前节点 且父为合并节点
    }


}
