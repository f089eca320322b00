package kd.epm.eb.formplugin.reportscheme.command;

import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * The report preparation list (reports by scheme): a page filling in reports like the task
 * execution page, run by the scheme commands.
 */
public interface IReportBySchemePlugin extends IBgTaskExecutePlugin {
}
