/*
 * Handles toolbar items of the distributed task list. One item opens a modal form with instance
 * and task status, and another opens a modal form for consumer permits. Two more start or stop the
 * shared TaskManager singleton and confirm with a notification.
 */
package kd.epm.eb.formplugin.taskdistributed;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.common.taskdistributed.TaskManager;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class MasterTaskListPlugin extends AbstractListPlugin {

    private static final String BTN_TASK_INFO = "btn_taskinfo";
    private static final String BTN_TASK_START = "btn_start";
    private static final String BTN_TASK_STOP = "btn_stop";
    private static final String BTN_PERMITS = "btn_permits";

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(BTN_TASK_INFO);
    }

    /**
     * Dispatches on the item key; keys that match none of the four constants are ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (BTN_TASK_INFO.equals(evt.getItemKey())) {
            taskInfo();
        } else if (BTN_TASK_START.equals(evt.getItemKey())) {
            // Start and stop act on the process-wide TaskManager instance, not on any selected
            // list row.
            TaskManager.getInstance().start();
            getView().showSuccessNotification("Started.");
        } else if (BTN_TASK_STOP.equals(evt.getItemKey())) {
            TaskManager.getInstance().stop();
            getView().showSuccessNotification("Stopped.");
        } else if (BTN_PERMITS.equals(evt.getItemKey())) {
            consumerPermits();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

    }

    /**
     * Opens the form by its form id alone, with no custom parameters; Modal keeps it above the
     * list until it is closed.
     */
    public void taskInfo() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_distribu_task_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Follows the same pattern as taskInfo, using the permits form id.
     */
    public void consumerPermits() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_distribu_task_permits");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
