/*
 * Passes every constructor argument to ListPanelDraw unchanged and overrides only the two drawing
 * hooks with empty bodies, keeping the rest of the parent's behaviour.
 */
package kd.epm.eb.formplugin.excel.submit;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;

/**
 * Excel端不更新控件，也不填充列表面板
 * */
public class ExcelListPanelDraw extends ListPanelDraw {
    public ExcelListPanelDraw(Long modelId, String userRole, String taskListIdStr, String orgIdStr, String taskIdStr, String filterState, IFormView view, Boolean isRoot) {
        super(modelId, userRole, taskListIdStr, orgIdStr, taskIdStr, filterState, view, isRoot);
    }

    @Override
    public void updateControls() {
    }

    @Override
    public void fillListPanel() {

    }
}
