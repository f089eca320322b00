/*
 * Supports moving budget task work from one group of users to another. Template and package
 * lookups build candidate lists from the form: templates are narrowed by model, status, the
 * datasets of the chosen business models and the chosen tasks, and the current user's task
 * processes are grouped by package. The transfer path gathers old user ids from the DTOs, loads
 * the matching task processes through getTaskProcessArr, rewrites their executor or supervisor
 * rows and saves them. sendMessage and getTaskPackageNames then build a notice for the new users,
 * and several steps read the current user from the request context.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.model.permission.MemberPermHelper;

public class TaskTransferHelper {

    /**
     * Returns ids of the model's templates whose status is not "A". When business models are
     * picked, only templates whose dataset belongs to one of them are kept. When tasks or packages
     * are picked, only templates those tasks use are kept.
     */
    public static Set<Long> getTemplateIds(Long modelId, IDataModel dataModel) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("templatestatus", "!=", "A");
        DynamicObjectCollection bizModelList = dataModel.getDataEntity().getDynamicObjectCollection("bizmodel");
        if (CollectionUtils.isNotEmpty(bizModelList)) {
            // Business model rows are multi-select base data, so each id is read through
            // fbasedataid.id.
            Set<Long> bizModelIds = bizModelList.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            QFilter datasetFilter = new QFilter("businessmodel.id", "in", bizModelIds);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id", datasetFilter.toArray());
            Set<Long> dataSetIds = query.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            qFilter.and(new QFilter("dataset", "in", dataSetIds));
        }
        Set<Long> templateIds = getTemplateIdsFromTaskProcess(dataModel);
        // Null means neither packages nor tasks were picked, so no template condition is added; an
        // empty set is still applied as a condition.
        if (templateIds != null) {
            qFilter.and(new QFilter("id", "in", templateIds));//关联使用模板是实际欲下发模板的交集
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity", "id", qFilter.toArray());
        return dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Returns null when the form has no package and no task picked. When both are picked, the two
     * conditions are joined with AND, so a task counts only if it is picked and also sits in a
     * picked package. Template ids repeated across task entries collapse into one set entry.
     */
    private static Set<Long> getTemplateIdsFromTaskProcess(IDataModel dataModel) {
        QFilter qFilter = null;
        DynamicObjectCollection taskPackageList = dataModel.getDataEntity().getDynamicObjectCollection("task_package");
        if (CollectionUtils.isNotEmpty(taskPackageList)) {
            Set<Long> taskPackIds = taskPackageList.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            qFilter = new QFilter("tasklist.id", "in", taskPackIds);
        }
        DynamicObjectCollection taskList = dataModel.getDataEntity().getDynamicObjectCollection("task");
        if (CollectionUtils.isNotEmpty(taskList)) {
            Set<Long> taskIds = taskList.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            if (qFilter == null) {
                qFilter = new QFilter("id", "in", taskIds);
            } else {
                qFilter.and("id", "in", taskIds);
            }
        }
        if (qFilter == null) {
            return null;
        }
        DynamicObjectCollection taskProcessList = QueryServiceHelper.query("eb_task", "entryentity.templateid", qFilter.toArray());
        return taskProcessList.stream().map(dynamicObject -> dynamicObject.getLong("entryentity.templateid")).collect(Collectors.toSet());
    }

    /**
     * Maps each task package id to keys "taskId!!orgId!!templateId" for processes in the model
     * where the current user is an executor or supervisor, limited to eb_templateentity templates.
     * For example, a process in package 10, task 20, org 30 and template 40 gives 10 ->
     * {"20!!30!!40"}. Returns null rather than an empty map when nothing matches.
     */
    public static Map<Long, Set<String>> getUserTaskPackageMap(Long modelId) {
        QFilter qFilter = new QFilter("task.tasklist.model", "=", modelId);
        qFilter.and("templatetype", "=", "eb_templateentity");
        // The two role conditions are ORed inside one filter, which is then ANDed with the model
        // and type conditions, so holding either role is enough.
        qFilter.and(new QFilter("executors.fbasedataid_id", "in", UserUtils.getUserId()).or(
                new QFilter("entryentity.supervisor.id", "in", UserUtils.getUserId())));
        DynamicObjectCollection taskProcessList = QueryServiceHelper.query("eb_taskprocess",
                "task.tasklist.id,task.id,org.id,template.id", qFilter.toArray());
        if (CollectionUtils.isEmpty(taskProcessList)) {
            return null;
        }
        Map<Long, Set<String>> taskOrgTempMap = new HashMap<>(16);
        for (DynamicObject taskProcess : taskProcessList) {
            Long packageId = taskProcess.getLong("task.tasklist.id");
            Long taskId = taskProcess.getLong("task.id");
            Long orgId = taskProcess.getLong("org.id");
            Long templateId = taskProcess.getLong("template.id");
            Set<String> orgTempSet = taskOrgTempMap.computeIfAbsent(packageId, v -> new HashSet<>());//key:packageId value:taskId!!orgId!!templateId
            orgTempSet.add(taskId + "!!" + orgId + "!!" + templateId);
        }
        return taskOrgTempMap;
    }

    /**
     * Each DTO holds its users as one comma-separated string. For example, "1,2" and "2,3" give
     * {1,2,3}. An empty or null list gives an empty set.
     */
    public static Set<Long> getOldUserIds(List<TaskTransferDto> taskList, boolean isExecutor) {
        Set<Long> oldUserIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(taskList)) {
            return oldUserIds;
        }
        Set<String> userSet;
        if (isExecutor) {
            //取执行人
            userSet = taskList.stream().map(TaskTransferDto::getExecutorIds).collect(Collectors.toSet());
        } else {
            //取审批人
            userSet = taskList.stream().map(TaskTransferDto::getSupervisorIds).collect(Collectors.toSet());
        }
        for (String userIdStr : userSet) {
            // DTOs with no users of the requested role add nothing.
            if (StringUtils.isEmpty(userIdStr)) {
                continue;
            }
            String[] userIdArr = userIdStr.split(",");
            Set<String> taskUserIds = Arrays.stream(userIdArr).collect(Collectors.toSet());
            for (String userId : taskUserIds) {
                // A token that is not a plain number, including one with spaces, makes
                // Long.valueOf throw NumberFormatException and ends the whole call.
                oldUserIds.add(Long.valueOf(userId));
            }
        }
        return oldUserIds;
    }

    /**
     * Returns true only when at least one process was saved. Model managers change every matched
     * process. Other users change a process only for a role where they are among the old ids and
     * also hold that role on the process. An empty new-id list leaves that role unchanged.
     */
    public static boolean updateTaskExecutorOrSupervisor(Long modelId, List<TaskTransferDto> taskList, Set<Long> oldExecutorIds,
                                                     List<Long> newExecutorIds, Set<Long> oldSupervisorIds, List<Long> newSupervisorIds) {
        DynamicObject[] taskProcessArr = getTaskProcessArr(taskList);
        if (CollectionUtils.isEmpty(taskProcessArr)) {
            return false;
        }
        Long curUserId = UserUtils.getUserId();
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        List<DynamicObject> taskProcessList = new ArrayList<>(16);
        for (DynamicObject taskProcess : taskProcessArr) {
            // The flag starts as the manager result, so managers save every matched process
            // without the per-user checks.
            boolean permitted = modelManager;
            if (modelManager) {
                if (CollectionUtils.isNotEmpty(newExecutorIds)) {
                    handleExecutors(taskProcess, oldExecutorIds, newExecutorIds);
                }
                if (CollectionUtils.isNotEmpty(newSupervisorIds)) {
                    handleSupervisors(taskProcess, oldSupervisorIds, newSupervisorIds);
                }
            } else {
                // All three checks are needed: there are users to add, the current user is one of
                // those being replaced, and the current user really is an executor on this
                // process.
                if (CollectionUtils.isNotEmpty(newExecutorIds) && oldExecutorIds.contains(curUserId)
                        && containsUser(taskProcess.getDynamicObjectCollection("executors"), "fbasedataid.id", curUserId)) {
                    handleExecutors(taskProcess, oldExecutorIds, newExecutorIds);
                    permitted = true;
                }
                if (CollectionUtils.isNotEmpty(newSupervisorIds) && oldSupervisorIds.contains(curUserId)
                        && containsUser(taskProcess.getDynamicObjectCollection("entryentity"), "supervisor.id", curUserId)) {
                    handleSupervisors(taskProcess, oldSupervisorIds, newSupervisorIds);
                    permitted = true;
                }
            }
            // Only the processes that the permission check let the user change are saved.
            if (permitted) {
                taskProcessList.add(taskProcess);
            }
        }
        // Empty when the user may change none of them: nothing was transferred.
        if (CollectionUtils.isEmpty(taskProcessList)) {
            return false;
        }
        SaveServiceHelper.save(taskProcessList.toArray(new DynamicObject[] {}));
        return true;
    }

    /**
     * Returns false for a null user or null rows. Ids are compared with equals, so boxed Long
     * values match by value.
     */
    private static boolean containsUser(DynamicObjectCollection rows, String userProp, Long userId) {
        if (userId == null || rows == null) {
            return false;
        }
        return rows.stream().anyMatch(row -> userId.equals(row.getLong(userProp)));
    }

    /**
     * Rebuilds the executor rows as the current ids minus the old ids plus the new ids. For
     * example, current {1,2,3}, old {2} and new [4] give {1,3,4}. Because a set is used, a new id
     * that is already present gets only one row, and row order follows set iteration.
     */
    private static void handleExecutors(DynamicObject taskProcess, Set<Long> oldExecutorIds, List<Long> newExecutorIds) {
        DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
        Set<Long> updateExecutorIds = executors.stream()
                .map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
        // The ids were copied into the set first; clearing before that would lose the users who
        // are kept.
        executors.clear();//清空列表
        updateExecutorIds.removeIf(oldExecutorIds::contains);//移除要下发的人员列表
        updateExecutorIds.addAll(newExecutorIds);//添加新的人员
        for (Long userid : updateExecutorIds) {
            DynamicObject executor = executors.addNew();
            executor.set("fbasedataid_id", userid);
        }
    }

    /**
     * Works like the executor rebuild but on the supervisor entry rows. Each new row gets only its
     * supervisor field set, so other fields of the old rows are not carried over.
     */
    private static void handleSupervisors(DynamicObject taskProcess, Set<Long> oldSupervisorIds, List<Long> newSupervisorIds) {
        DynamicObjectCollection supervisors = taskProcess.getDynamicObjectCollection("entryentity");
        Set<Long> updateSupervisorIds = supervisors.stream()
                .map(dynamicObject -> dynamicObject.getLong("supervisor.id")).collect(Collectors.toSet());
        supervisors.clear();//清空列表
        updateSupervisorIds.removeIf(oldSupervisorIds::contains);//移除要下发的人员列表
        updateSupervisorIds.addAll(newSupervisorIds);//添加新的人员
        for (Long userid : updateSupervisorIds) {
            DynamicObject supervisor = supervisors.addNew();
            supervisor.set("supervisor", userid);
        }
    }

    /**
     * On each matched process where the current user is a supervisor, replaces that user with the
     * given ids. For example, supervisors {7,8}, current user 7 and new [9] give {8,9}. Processes
     * without the current user as supervisor are left out of the save.
     */
    public static void updateTaskSupervisor(List<TaskTransferDto> taskList, List<Long> supervisorIds) {
        DynamicObject[] taskProcessArr = getTaskProcessArr(taskList);
        if (CollectionUtils.isEmpty(taskProcessArr)) {
            return;
        }
        Long curUserId = UserUtils.getUserId();
        List<DynamicObject> taskProcessList = new ArrayList<>(16);
        for (DynamicObject taskProcess : taskProcessArr) {
            DynamicObjectCollection supervisors = taskProcess.getDynamicObjectCollection("entryentity");
            Set<Long> oldSupervisorIds = supervisors.stream()
                    .map(dynamicObject -> dynamicObject.getLong("supervisor.id")).collect(Collectors.toSet());
            // remove returns true only if the user was a supervisor, so one call both checks the
            // user and drops them.
            if (oldSupervisorIds.remove(curUserId)) {
                supervisors.clear();//清空列表
                oldSupervisorIds.addAll(supervisorIds);//添加新的人员
                for (Long userid : oldSupervisorIds) {
                    DynamicObject supervisor = supervisors.addNew();
                    supervisor.set("supervisor", userid);
                }
                taskProcessList.add(taskProcess);
            }
        }
        SaveServiceHelper.save(taskProcessList.toArray(new DynamicObject[] {}));
    }

    /**
     * Matches by task, org and template sets, then keeps only processes whose task and org pair
     * appears in a DTO; returns null on empty input or no match.
     */
    private static DynamicObject[] getTaskProcessArr(List<TaskTransferDto> taskList) {
        if (CollectionUtils.isEmpty(taskList)) {
            return null;
        }
        Set<Long> taskIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        // The id sets only give a broad query: tasks {A,B} and orgs {X,Y} would also match A with
        // Y. The pair keys remove such mixes after loading.
        Set<String> taskOrgKeys = new HashSet<>(16);
        for (TaskTransferDto taskTransferDto : taskList) {
            taskOrgKeys.add(taskTransferDto.getTaskId() + "!!" + taskTransferDto.getOrgId());
            taskIds.add(taskTransferDto.getTaskId());
            orgIds.add(taskTransferDto.getOrgId());
            templateIds.addAll(taskTransferDto.getTemplateIds());
        }
        QFilter qFilter = new QFilter("task.id", "in", taskIds);
        qFilter.and(new QFilter("org.id","in",orgIds));
        // With no template ids in any DTO, no template condition is added and all templates of the
        // matched tasks and orgs are returned.
        if (!templateIds.isEmpty()) {
            qFilter.and(new QFilter("template.id", "in", templateIds));
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("eb_taskprocess", qFilter.toArray(), null, -1);
        if (CollectionUtils.isEmpty(pkIds)) {
            return null;
        }
        // Full business objects are loaded, not query rows, because the callers edit their entry
        // collections and save them.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("eb_taskprocess"));
        return Arrays.stream(loaded)
                .filter(p -> taskOrgKeys.contains(p.getLong("task.id") + "!!" + p.getLong("org.id")))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Sends one message-centre notice to all receivers. The body is a localized template filled
     * with the current user's name, the package names and the reason. The current user is the
     * sender and the send time is now.
     */
    public static void sendMessage(String taskPackageNames, List<Long> receiverIds, String msgTitle, String transferReason) {
        ILocaleString title = new LocaleString();
        title.setLocaleValue(msgTitle);
        ILocaleString content = new LocaleString();
        content.setLocaleValue(ResManager.loadResFormat("%1将%2的任务转交给你，转交原因：%3。",
                "BgTaskTransferSettingPlugin_3","epm-eb-formplugin",
                RequestContext.get().getUserName(),taskPackageNames,transferReason));
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("任务转交", "BgTaskTransferSettingPlugin_4",
                "epm-eb-formplugin"));
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(receiverIds);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Duplicate names appear only once, and their order follows set iteration rather than list
     * order. An empty or null list gives "".
     */
    public static String getTaskPackageNames(List<TaskTransferDto> taskList) {
        if (CollectionUtils.isEmpty(taskList)) {
            return "";
        }
        Set<String> taskPackageNameSet=new HashSet<>(taskList.size());
        for (TaskTransferDto value : taskList){
            taskPackageNameSet.add(value.getTaskPackageName());
        }
        return String.join(",", taskPackageNameSet);
    }
}
