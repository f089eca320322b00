/*
 * Holds a task id and an org id; each setter returns this, so calls can be chained when filling
 * the object.
 */
package kd.epm.eb.formplugin.task.process.pojo;

/**
 * @title: 流程任务表简单对象
 */
public class TaskProcessSimplePojo {
	
	private Long taskid;
	
	private Long orgid;

	public Long getTaskid() {
		return taskid;
	}

	public TaskProcessSimplePojo setTaskid(Long taskid) {
		this.taskid = taskid;
		return this;
	}

	public Long getOrgid() {
		return orgid;
	}

	public TaskProcessSimplePojo setOrgid(Long orgid) {
		this.orgid = orgid;
		return this;
	}

}
