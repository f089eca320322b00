/*
 * Splits an organization-wise export master task into one subtask per exported entity member. The
 * master parameter must already be a ReportExportTaskRequest, and only its first data request is
 * used. POIExportCommand supplies the entity list and checks the templates before any subtask is
 * built. Each subtask parameter is JSON of a map with the entity number under "entity" and the
 * whole request under "param", the shape ReportExportOrgExecutor reads.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.taskdistributed.TaskSplitter;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 分组织导出分片器
 */
public class ReportExportOrgSplitter implements TaskSplitter {

    private static final Log log = LogFactory.getLog(ReportExportOrgSplitter.class);


    @Override
    public List<SubTask> split(MasterTask masterTask) {
        ReportExportTaskRequest taskRequest = (ReportExportTaskRequest) masterTask.getTaskParam();
        ReportExportDataRequest request = taskRequest.getExportDataRequests().get(0);
        return splitByOrg(masterTask, request, taskRequest);
    }


    private List<SubTask> splitByOrg(MasterTask masterTask, ReportExportDataRequest request, ReportExportTaskRequest taskRequest) {

        POIExportCommand poiExportCommand = new POIExportCommand(taskRequest);

        // The number of subtasks equals the size of this list; an empty list yields no subtasks,
        // which completeTask treats as success.
        List<Member> exportEntityList = poiExportCommand.getExportEntityList(request, taskRequest);


        //校验模板数据
        poiExportCommand.getExportTemplateList(request, taskRequest);


        //按组织分片生成子任务
        List<SubTask> subTaskList = new ArrayList<>(exportEntityList.size());
        int seq = 1;
        for(Member entity: exportEntityList){
            String entityNumber = entity.getNumber();

            String taskParam = SerializationUtils.toJsonString(
                    ImmutableMap.of(
                    "entity", entityNumber,
                    "param", taskRequest));
            // The entity number doubles as the subtask key. Sequence numbers start at 1 and follow
            // the entity list order, and priority is inherited from the master task.
            SubTask subTask = new SubTask(masterTask.getTaskType(), masterTask.getId(), entityNumber, taskParam, seq++, masterTask.getPriority());
            subTaskList.add(subTask);
        }

        return subTaskList;
    }

}
