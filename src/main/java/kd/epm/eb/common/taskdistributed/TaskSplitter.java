package kd.epm.eb.common.taskdistributed;

import java.util.List;

import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;

/** Splits a master task into its sub tasks. */
public interface TaskSplitter {

    List<SubTask> split(MasterTask masterTask);
}
