/*
 * Reassigns tasks to new executors and/or supervisors chosen in this dialog when the OK button is
 * pressed. It reads the selected users from two multi-select fields, decodes the task list passed
 * in by the parent form, and lets TaskTransferHelper perform the update. Only after the update
 * succeeds does it write an operation log and send notification messages on a thread pool; then it
 * returns "success" to the parent and closes. Any failure check returns early, before anything is
 * logged or sent.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.command.TaskTransferHelper;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

public class BgTaskTransferSettingNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {

            List<Long> newExecutorIds = null;
            DynamicObjectCollection newExecutors = this.getModel().getDataEntity().getDynamicObjectCollection("newexecutors");
            if (CollectionUtils.isNotEmpty(newExecutors)) {
                // Each element of the multi-select collection holds the chosen user under
                // fbasedataid, so the user id is read from fbasedataid.id. An empty selection
                // leaves the list null.
                newExecutorIds = newExecutors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toList());
            }

            List<Long> newSupervisorIds = null;
            DynamicObjectCollection newSupervisors = this.getModel().getDataEntity().getDynamicObjectCollection("newsupervisors");
            if (CollectionUtils.isNotEmpty(newSupervisors)) {
                newSupervisorIds = newSupervisors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toList());
            }

            if (CollectionUtils.isEmpty(newExecutorIds) && CollectionUtils.isEmpty(newSupervisors)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择执行人或监督人。",
                        "BgTaskTransferFormPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }

            String taskParam = (String) this.getView().getFormShowParameter().getCustomParam("taskParam");
            // The parent passes the tasks as a Base64-serialized List of TaskTransferDto under the
            // custom param "taskParam".
            List<TaskTransferDto> taskList = (List<TaskTransferDto>) SerializationUtils.deSerializeFromBase64(taskParam);
            // The boolean chooses which old user set is collected: true for executors, false for
            // supervisors.
            Set<Long> oldExecutorIds = TaskTransferHelper.getOldUserIds(taskList, true);
            Set<Long> oldSupervisorIds = TaskTransferHelper.getOldUserIds(taskList, false);

            //更新执行人/监督人
            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
            boolean transferResult = TaskTransferHelper.updateTaskExecutorOrSupervisor(modelId, taskList,
                    oldExecutorIds, newExecutorIds, oldSupervisorIds, newSupervisorIds);

            // A false result stops here with a tip, so no log is written, no messages are sent,
            // and the dialog stays open.
            if (!transferResult) {
                this.getView().showTipNotification(ResManager.loadKDString("任务原有执行人或监督人不包含当前用户。",
                        "BgTaskTransferSettingPlugin_10", "epm-eb-formplugin", new Object[0]));
                return;
            }

            ILocaleString localeValue = getModel().getDataEntity().getLocaleString("transfer_reason");
            // A null localized reason becomes an empty string, so the log and messages never show
            // "null".
            String transferReason = localeValue.getLocaleValue() == null ? "" : localeValue.getLocaleValue();
            String taskPackageNames = TaskTransferHelper.getTaskPackageNames(taskList);
            this.saveLog(taskPackageNames, newExecutorIds, newSupervisorIds, transferReason);

            // newExecutorIds and newSupervisorIds are reassigned above, so they are not
            // effectively final. The lambda needs these final copies.
            List<Long> finalNewExecutorIds = newExecutorIds;
            List<Long> finalNewSupervisorIds = newSupervisorIds;
            // Messages go out on a pool thread, so returning to the parent and closing do not wait
            // for them. Each role gets its own title, and a role with no new users gets no
            // message.
            EpmThreadPools.CommPools.execute(() -> {
                if (CollectionUtils.isNotEmpty(finalNewExecutorIds)) {
                    String title = ResManager.loadKDString("预算编制任务转交确认",
                            "BgTaskTransferSettingPlugin_2", "epm-eb-formplugin", new Object[0]);
                    TaskTransferHelper.sendMessage(taskPackageNames, finalNewExecutorIds, title, transferReason);
                }

                if (CollectionUtils.isNotEmpty(finalNewSupervisorIds)) {
                    String title = ResManager.loadKDString("预算监督任务转交确认",
                            "BgTaskTransferSettingPlugin_8", "epm-eb-formplugin", new Object[0]);
                    TaskTransferHelper.sendMessage(taskPackageNames, finalNewSupervisorIds, title, transferReason);
                }
            });

            this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }

    /**
     * Joins the names of all new executors and supervisors into one comma-separated string. It
     * then logs them with the current user name, the task package names and the reason as the four
     * format arguments.
     */
    private void saveLog(String taskPackageNames, List<Long> newExecutorIds, List<Long> newSupervisorIds, String transferReason) {
        List<Long> receiverIds = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(newExecutorIds)) {
            receiverIds.addAll(newExecutorIds);
        }
        if (CollectionUtils.isNotEmpty(newSupervisorIds)) {
            receiverIds.addAll(newSupervisorIds);
        }
        List<UserInfo> receiverUsers = UserUtils.getUserInfo(receiverIds, true);
        // Collecting into a Set drops repeated names, so a user chosen as both executor and
        // supervisor is named once. The order of the joined names is not fixed.
        Set<String> userNames = receiverUsers.stream().map(UserInfo::getName).collect(Collectors.toSet());
        String receiverUserName = String.join(",", userNames);
        this.writeLog(null, "save",
                new MultiLangEnumBridge("任务转交", "BgTaskTransferSettingPlugin_4",
                        "epm-eb-formplugin"),
                new MultiLangEnumBridge("%1$s将%2$s的任务转交给%3$s，转交原因：%4$s",
                        "BgTaskTransferFormPlugin_6", "epm-eb-formplugin"),
                new String[]{RequestContext.get().getUserName(), taskPackageNames, receiverUserName, transferReason});
    }


}
