/*
 * Base class for workbench report commands that wraps a subclass's doExecute in a fixed sequence.
 * beforeExecute acts as a gate, doExecute does the work, and afterExecute runs in a finally block,
 * with each step timed in the log. Entries returned by doExecute are merged into a map held by the
 * instance, and that map is returned to the caller. Close and message-box callback events are
 * stored through setters for subclasses to read. Helpers reach the parent plugin, the spread
 * report plugin behind it and a lazily built process helper, and can replay an operation into the
 * parent plugin.
 */
package kd.epm.eb.formplugin.workbench.command;

import com.google.common.base.Stopwatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * 报表命令抽象
 */
public abstract class AbstractReportCommand implements IReportCommand {

    public static final Log log = LogFactory.getLog(AbstractReportCommand.class);

    private final String cmd;
    private final IFormView formView;
    private final IFormPlugin parentPlugin;
    /**
     * execute merges into this map without clearing it first, so a second execute on the same
     * instance keeps the earlier entries.
     */
    private final Map<String, Object> resultMap;
    private WorkbenchReportProcessHelper reportProcessHelper;
    private ClosedCallBackEvent closedCallBackEvent;
    private MessageBoxClosedEvent messageBoxClosedEvent;

    public AbstractReportCommand(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        this.cmd = cmd;
        this.formView = formView;
        this.parentPlugin = parentPlugin;
        this.resultMap = new HashMap<>(8);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        return true;
    }

    public abstract Map<String, Object> doExecute(CommandParam param);

    @Override
    public void afterExecute(CommandParam param) {
        // getReportProcessPlugin returns null unless the parent plugin is a WorkbenchReportPlugin,
        // so the spread proxy is ended only in the workbench case.
        if (Objects.nonNull(getReportProcessPlugin())) {
            getReportProcessPlugin().endSpreadProxy();
        }
    }

    @Override
    public final Map<String, Object> execute(CommandParam param) {
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            boolean b = this.beforeExecute(param);
            log.info("ReportCloseBackCommand [{}] beforeExecute cost:{}ms", this.getCmd(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            // Reset and restart so that the next log line measures doExecute alone, not the time
            // since beforeExecute began.
            stopwatch.reset();
            stopwatch.start();

            // A false return skips doExecute, but the finally block still runs afterExecute, and
            // the map comes back holding only what was already in it.
            if (!b) {
                return this.resultMap;
            }

            Map<String, Object> map = this.doExecute(param);
            log.info("ReportCloseBackCommand [{}] doExecute cost:{}ms", this.getCmd(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            // A null or empty result adds nothing; otherwise its keys overwrite same-named keys
            // already stored.
            if (MapUtils.isNotEmpty(map)) {
                this.resultMap.putAll(map);
            }
        } catch (KDBizException e) {
            // Business exceptions pass through unchanged so that their message reaches the user as
            // the command wrote it.
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any other exception is logged with its stack and replaced by a business exception.
            // Its localized text carries the original message and the current request's trace id,
            // so a user report can be matched to the log.
            throw new KDBizException(ResManager.loadResFormat("执行出错：%1，请联系管理员处理[traceId：%2]。", "BgTaskExecuteCommand_1",
                    "epm-eb-formplugin", new Object[]{e.getMessage(), RequestContext.get().getTraceId()}));
        } finally {
            // Failures during cleanup are logged and swallowed, so they cannot replace the result
            // or an exception already leaving the try block.
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                this.afterExecute(param);
                log.info("ReportCloseBackCommand [{}] afterExecute cost:{}ms", this.getCmd(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

                if (Objects.nonNull(getReportProcessPlugin())) {
                    getReportProcessPlugin().endSpreadProxy();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return this.resultMap;
    }

    public String getCmd() {
        return cmd;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IFormPlugin getParentPlugin() {
        return parentPlugin;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    @Override
    public void setCloseCallBackEvent(ClosedCallBackEvent evt) {
        this.closedCallBackEvent = evt;
    }

    public ClosedCallBackEvent getClosedCallBackEvent() {
        return closedCallBackEvent;
    }

    @Override
    public void setMessageBoxClosedEvent(MessageBoxClosedEvent evt) {
        this.messageBoxClosedEvent = evt;
    }

    public MessageBoxClosedEvent getMessageBoxClosedEvent() {
        return messageBoxClosedEvent;
    }

    public AbstractReportPlugin getReportProcessPlugin() {
        if (getParentPlugin() instanceof WorkbenchReportPlugin) {
            WorkbenchReportPlugin workbenchReportPlugin = (WorkbenchReportPlugin) getParentPlugin();
            return workbenchReportPlugin.getReportProcessPlugin();
        }
        return null;
    }

    public WorkbenchReportProcessHelper getReportProcessHelper() {
        // The helper is created on first use and reused after that. The cast requires the parent
        // plugin to be a WorkbenchReportPlugin and throws ClassCastException otherwise.
        if (reportProcessHelper == null) {
            WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) getParentPlugin();
            reportProcessHelper = new WorkbenchReportProcessHelper(reportPlugin);
        }
        return reportProcessHelper;
    }

    public void doRefreshOperation() {
        doCustomOperation("refresh");
    }

    public void doCustomOperation(String operationKey) {
        OperationResult operationResult = new OperationResult();
        // Builds a fresh OperationResult and an after-operation event carrying this command's name
        // and the given key, then hands the event to the parent plugin. Its afterDoOperation logic
        // runs as if that operation had just finished; for example, doRefreshOperation passes
        // "refresh".
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(getCmd(), operationKey, operationResult);
        getParentPlugin().afterDoOperation(args);
    }

}
