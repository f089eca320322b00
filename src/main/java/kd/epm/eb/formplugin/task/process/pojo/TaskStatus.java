package kd.epm.eb.formplugin.task.process.pojo;

/**
 * The state columns of the task monitor; the constant names are the column keys upper-cased.
 */
public enum TaskStatus {
    ALL,
    NOSTART,
    STARTTING,
    COMMITED,
    INCOMPLETE,
    AUDITED,
    OVERDUE,
    READONLY
}
