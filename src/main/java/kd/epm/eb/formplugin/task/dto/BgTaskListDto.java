/*
 * Carries data about budget tasks between steps as one holder: id-keyed maps of tasks, task lists
 * and templates, a list of report processes, and three id sets. The maps and the list stay null
 * until their setters run. The sets exist from construction and are handed out live, so callers
 * fill them through the getters.
 */
package kd.epm.eb.formplugin.task.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

public class BgTaskListDto {

    /**
     * Null until setTaskMap is called, so readers must handle a missing map.
     */
    private Map<Long, DynamicObject> taskMap = null;

    public Map<Long, DynamicObject> getTaskMap() {
        return taskMap;
    }

    public void setTaskMap(Map<Long, DynamicObject> taskMap) {
        this.taskMap = taskMap;
    }

    private Map<Long, DynamicObject> taskListMap = null;

    public void setTaskListMap(Map<Long, DynamicObject> maps) {
        this.taskListMap = maps;
    }

    public Map<Long, DynamicObject> getTaskListMap() {
        return taskListMap;
    }

    private Map<Long, DynamicObject> templateMap = null;

    public void setTemplateMap(Map<Long, DynamicObject> maps) {
        this.templateMap = maps;
    }

    public Map<Long, DynamicObject> getTemplateMap() {
        return templateMap;
    }


    /**
     * Holds whatever list is passed in; the reference is stored as given.
     */
    private List<ReportProcess> reportProcessList = null;

    public void setReportProcessList(List<ReportProcess> reportProcessList) {
        this.reportProcessList = reportProcessList;
    }

    public List<ReportProcess> getReportProcessList() {
        return reportProcessList;
    }


    /**
     * There is no setter for this set; callers add task ids to the returned set in place, and the
     * same applies to the template and entity id sets below.
     */
    private Set<Long> taskIdSet = new HashSet<>(16);

    public Set<Long> getTaskIdSet(){
        return taskIdSet;
    }

    private Set<Long> templateIdSet = new HashSet<>(16);

    public Set<Long> getTemplateIdSet(){
        return templateIdSet;
    }

    private Set<Long> entityIdSet = new HashSet<>(16);
    public Set<Long> getEntityIdSet(){
        return entityIdSet;
    }


}
