/*
 * Locks every value cell when the template's base info marks it read-only for reports, either
 * through the report read-only flag or through an is-read-only value of "1".
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.BgTemplate;

/** Locks every value cell of a template that is read-only for reports. */
public class DataLockCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        // A missing template model or base info leaves all cells open instead of failing.
        BgTemplate template = context.getTemplateModel() == null ? null : context.getTemplateModel().getTemplateBaseInfo();
        if (template != null && (template.getRptReadOnly() || "1".equals(template.getIsReadOnly()))) {
            LockCells.lockWhere(context, (r, c) -> true);
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "DataLockCellLockController";
    }
}
