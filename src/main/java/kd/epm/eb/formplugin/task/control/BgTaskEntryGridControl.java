/*
 * Supplies a fixed total row count to the inherited entry-grid control, which is built from the
 * page implementation and control event passed straight to the base class.
 */
package kd.epm.eb.formplugin.task.control;

import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.formplugin.component.BaseEntryGridControl;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;

import org.jetbrains.annotations.NotNull;

public class BgTaskEntryGridControl extends BaseEntryGridControl {

    public BgTaskEntryGridControl(@NotNull IBaseEntryGridListPage pageImpl, @NotNull OnGetControlArgs e) {
        super(pageImpl, e);
    }

    @Override
    protected int getTotalRowCount(){
        // The count is a constant and does not depend on how many rows the page holds.
        return 1000;
    }

}
