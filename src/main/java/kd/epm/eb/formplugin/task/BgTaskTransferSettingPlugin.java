/*
 * Hands budget tasks over from their current executors to new receivers. The opener passes the
 * tasks, an entry source and, optionally, the allowed executors as Base64-serialized custom
 * parameters. When the source is the task decomposition screen, the user also picks from that
 * allowed set which executors give up the tasks. On confirm, click resolves the old executors,
 * rewrites the executor list of each matching eb_taskprocess record and writes an operation log.
 * It then queues a notification on a thread pool, returns "success" to the parent and closes.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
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
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.command.TaskTransferHelper;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

/**
 * @description：执行人转移设置
 */
public class BgTaskTransferSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Hooks the confirm button and attaches the F7 filter; the cast assumes the form has a
     * basedata field keyed transfer_users.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        BasedataEdit executors = (BasedataEdit) this.getControl("transfer_users");
        executors.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        // The transfer_users picker is visible only for the task decomposition entry, the only
        // path in getOldExecutors that reads it.
        getView().setVisible("taskDecompose".equals(source), "transfer_users");
        //如果被指定的执行人只有1个人，默认填充原执行人
        String canSelectExecutors = (String) this.getView().getFormShowParameter().getCustomParam("canSelectExecutors");
        if(StringUtils.isNotEmpty(canSelectExecutors)){
            Set<Long> ids = (Set<Long>)SerializationUtils.deSerializeFromBase64(canSelectExecutors);
            // With exactly one allowed executor there is nothing to choose, so that id is
            // prefilled; with zero or several ids the field stays empty.
            if (CollectionUtils.isNotEmpty(ids) && ids.size() == 1) {
                this.getModel().setValue("transfer_users", ids.toArray());
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the confirm button is handled; other clicks just pass through to the parent class.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            //任务计划
            String taskParam = (String) this.getView().getFormShowParameter().getCustomParam("taskParam");
            // taskParam must hold a serialized list of TaskTransferDto; each entry supplies the
            // task, org, template ids and comma-separated executor ids used below.
            List<TaskTransferDto> taskList = (List<TaskTransferDto>) SerializationUtils.deSerializeFromBase64(taskParam);
            //转交原因
            ILocaleString localeValue = this.getModel().getDataEntity().getLocaleString("transfer_reason");
            // A missing reason in the current language becomes an empty string, so the log text
            // and message never show null.
            String transferReason = localeValue.getLocaleValue() == null ? "" : localeValue.getLocaleValue();
            //任务执行入口：任务分解界面
            String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
            // Resolved before anything is saved, so an empty transfer_users selection throws here
            // and leaves every task process unchanged.
            Set<Long> oldExecutors = getOldExecutors(taskList, source);
            //接受转交的执行人
            DynamicObjectCollection receivers = (DynamicObjectCollection)this.getModel().getValue("receiver");
            // Receiver ids come from the multi-select field's fbasedataid_id entries; an empty
            // selection yields an empty list, which removes the old executors without adding
            // anyone.
            List<Long> receiverIds = receivers.stream().map(e -> (Long)e.get("fbasedataid_id")).collect(Collectors.toList());
            //更新任务计划执行人
            updateTaskExecutor(taskList, receiverIds, oldExecutors);
            String taskPackageNames = TaskTransferHelper.getTaskPackageNames(taskList);
            //记录日志
            saveLog(taskPackageNames, receiverIds, transferReason);
            //异步发送消息通知
            EpmThreadPools.CommPools.execute(
                    () -> {
                        // Runs on a pool thread, so an exception while sending does not reach
                        // click and does not undo the saved executors or the log.
                        String title = ResManager.loadKDString("预算编制任务转交确认", "BgTaskTransferSettingPlugin_2", "epm-eb-formplugin", new Object[0]);
                        //发送消息
                        TaskTransferHelper.sendMessage(taskPackageNames, receiverIds, title, transferReason);
                    }
            );
            //提示成功
            this.getView().returnDataToParent("success");
            // The parent receives "success" only when every earlier step finished without
            // throwing.
            this.getView().close();
        }
    }


    /**
     * 记录日志
     */
    private void saveLog(String taskPackageNames, List<Long> receiverIds, String transferReason) {
        // Names are gathered into a set, so receivers sharing a name appear once, and their order
        // in the joined text is not fixed.
        List<UserInfo> receiverUsers = UserUtils.getUserInfo(receiverIds, true);
        Set<String> userNames = receiverUsers.stream().map(UserInfo::getName).collect(Collectors.toSet());
        String receiverUserName = String.join(",", userNames);
        // The four arguments fill %1$s to %4$s in order: current user name, task package names,
        // receiver names and reason.
        this.writeLog((String) null, "save", new MultiLangEnumBridge("任务转交", "BgTaskTransferSettingPlugin_4", "epm-eb-formplugin"),
                new MultiLangEnumBridge("%1$s将%2$s的任务转交给%3$s，转交原因：%4$s", "BgTaskTransferFormPlugin_6", "epm-eb-formplugin"),
                new String[]{RequestContext.get().getUserName(), taskPackageNames, receiverUserName, transferReason});

    }

    /**
     * 获取原执行人
     */
    private Set<Long> getOldExecutors(List<TaskTransferDto> taskList, String source) {
        //原始执行人
        Set<Long> oldExecutorIds = new HashSet(16);
        //任务执行入口：任务分解界面
        if("taskDecompose".equals(source)){
            // Decomposition entry: the old executors are exactly the users picked in
            // transfer_users, not those stored on the tasks.
            DynamicObjectCollection executors = (DynamicObjectCollection)this.getModel().getValue("transfer_users");
            if(CollectionUtils.isEmpty(executors)){
                throw new KDBizException(ResManager.loadKDString("请先选择执行人", "BgTaskTransferSettingPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
            for (DynamicObject executor : executors) {
                oldExecutorIds.add(executor.getLong("fbasedataid_id"));
            }
        }else {
            //执行人ids
            Set<String> executors = taskList.stream().map(TaskTransferDto::getExecutorIds).collect(Collectors.toSet());
            for (String executorIdStr : executors) {
                // Other entries take every executor listed on the tasks, and tasks with a null or
                // empty executor string contribute nothing.
                if(StringUtils.isEmpty(executorIdStr)){
                    continue;
                }
                // For example, strings "1,2" and "2,3" give {1, 2, 3}. Each piece must parse as a
                // long, or Long.valueOf throws NumberFormatException.
                String[] executorIdArr = executorIdStr.split(",");
                Set<String> taskExecutorIds = Arrays.stream(executorIdArr).collect(Collectors.toSet());
                for (String executorId : taskExecutorIds) {
                    oldExecutorIds.add(Long.valueOf(executorId));
                }
            }
        }
        return oldExecutorIds;
    }

    /**
     * 更新任务计划执行人
     */
    private void updateTaskExecutor(List<TaskTransferDto> taskList, List<Long> receiverIds, Set<Long> oldExecutorIds) {
        // Ids are pooled across all DTOs, and the filter checks each pool separately, so any
        // process whose task is in taskIds and whose org is in orgIds is loaded.
        Set<Long> taskIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        for (TaskTransferDto taskTransferDto : taskList) {
            taskIds.add(taskTransferDto.getTaskId());
            orgIds.add(taskTransferDto.getOrgId());
            templateIds.addAll(taskTransferDto.getTemplateIds());
        }
        List<DynamicObject> taskProcessList = new ArrayList<>(16);
        QFilter qFilter = new QFilter("task.id", "in", taskIds);
        qFilter.and(new QFilter("org.id", "in", orgIds));
        // The template condition is added only when some DTO carries template ids; otherwise
        // processes of every template for those tasks and orgs are loaded.
        if (!templateIds.isEmpty()) {
            qFilter.and(new QFilter("template.id", "in", templateIds));
        }
        // Only id and executors are loaded, which is all the rewrite and the save need.
        DynamicObject[] taskProcessArr = BusinessDataServiceHelper.load("eb_taskprocess", "id,executors", qFilter.toArray());
        for (DynamicObject taskProcess : taskProcessArr) {
            DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
            //执行人ids
            Set<Long> updateExecutorIds = executors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
            //移除被转交人的执行人
            executors.clear();
            // The collection was cleared above and is rebuilt from this set. For example, current
            // {1, 2, 3}, old {2} and receivers [4] give {1, 3, 4}, and a receiver already present
            // is kept once.
            updateExecutorIds.removeIf(oldExecutorIds::contains);
            updateExecutorIds.addAll(receiverIds);
            for (Long userId : updateExecutorIds) {
                // Entries are recreated from the set, so the saved executor order follows the
                // set's iteration, not the previous order.
                DynamicObject executor = executors.addNew();
                executor.set("fbasedataid_id", userId);
            }
            taskProcessList.add(taskProcess);
        }
        // All matching processes are saved in one call; if none matched, an empty array is passed.
        SaveServiceHelper.save(taskProcessList.toArray(new DynamicObject[0]));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Limits the transfer_users picker to the ids in canSelectExecutors; when that parameter
        // is missing or empty, no extra filter is added and any user can be picked.
        String key = event.getProperty().getName();
        if ("transfer_users".equals(key)) {
            String canSelectExecutors = (String) this.getView().getFormShowParameter().getCustomParam("canSelectExecutors");
            if(StringUtils.isNotEmpty(canSelectExecutors)){
                Set<Long> ids = (Set<Long>)SerializationUtils.deSerializeFromBase64(canSelectExecutors);
                List<QFilter> customQFilters = event.getCustomQFilters();
                customQFilters.add(new QFilter("id", "in", ids));
            }
        }

    }

}
