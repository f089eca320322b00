/*
 * Base for a report command that is built from a command name, a form view and the owning plugin;
 * subclasses supply doExecute. execute runs beforeExecute, then doExecute, then afterExecute, and
 * logs the time each stage takes. A false from beforeExecute skips doExecute. Failures other than
 * KDBizException are logged and rethrown as KDBizException carrying the request trace id.
 * afterExecute runs on every path, and its own errors are only logged. Non-empty results are also
 * merged into a map kept on the instance. Helpers are created lazily, and two accessors depend on
 * the parent being a WorkbenchReportPlugin.
 */
package kd.epm.eb.formplugin.workbench.event;

import com.google.common.base.Stopwatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.MapUtils;

public abstract class AbstractReportClickEvt implements IReportClickEvt {

    public static final Log log = LogFactory.getLog(AbstractReportClickEvt.class);

    private final String cmd;
    private final IFormView formView;
    private final IFormPlugin parentPlugin;
    /**
     * Collects the results of every execute call on this instance; putAll means a later run
     * overwrites keys of the same name.
     */
    private final Map<String, Object> resultMap;

    private ReportEditHelper reportEditHelper;

    private WorkbenchReportProcessHelper reportProcessHelper;

    private BeforeF7SelectEvent beforeF7SelectEvent;

    public AbstractReportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        this.cmd = cmd;
        this.formView = formView;
        this.parentPlugin = parentPlugin;

        this.resultMap = new HashMap<>(8);
    }

    /**
     * Default lets every command proceed; subclasses override it to veto a run.
     */
    @Override
    public boolean beforeExecute(CommandParam param) {
        return true;
    }

    public abstract Map<String, Object> doExecute(CommandParam param);

    @Override
    public void afterExecute(CommandParam param, Map<String, Object> resultMap) {
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            reportProcessPlugin.endSpreadProxy();
        }
    }

    @Override
    public final Map<String, Object> execute(CommandParam param) {
        // Starts as an immutable empty map, so a vetoed or failed run passes an empty map to
        // afterExecute and returns an empty map.
        Map<String, Object> resultMap = Collections.emptyMap();
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            boolean proceed = this.beforeExecute(param);
            log.info("ReportCommand [{}] beforeExecute cost:{}ms", this.getCmd(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

            // The restart keeps the doExecute timing free of the beforeExecute time.
            stopwatch.reset();
            stopwatch.start();
            if (!proceed) {
                // The finally block still runs on this return, so afterExecute is called even when
                // beforeExecute refuses.
                return resultMap;
            }

            resultMap = this.doExecute(param);
            log.info("ReportCommand [{}] doExecute cost:{}ms", this.getCmd(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

            // A null or empty result leaves the instance map untouched.
            if (MapUtils.isNotEmpty(resultMap)) {
                this.resultMap.putAll(resultMap);
            }
        } catch (KDBizException e) {
            // Business exceptions pass through unchanged, so their message reaches the user as
            // written.
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Wraps the original message together with the current request trace id, so the logged
            // stack trace can be matched to what the user sees.
            throw new KDBizException(ResManager.loadResFormat("执行出错：%1，请联系管理员处理[traceId：%2]。", "BgTaskExecuteCommand_1", "epm-eb-formplugin", e.getMessage(), RequestContext.get().getTraceId()));
        } finally {
            // Errors in afterExecute are only logged. They neither replace an exception from the
            // try block nor stop a result from being returned.
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                this.afterExecute(param, resultMap);
                log.info("ReportCommand [{}] afterExecute cost:{}ms", this.getCmd(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return resultMap;
    }

    /**
     * Gives null for any other parent type; afterExecute checks for that null.
     */
    public AbstractReportPlugin getReportProcessPlugin() {
        if (this.getParentPlugin() instanceof WorkbenchReportPlugin) {
            WorkbenchReportPlugin workbenchReportPlugin = (WorkbenchReportPlugin) (this.getParentPlugin());
            return workbenchReportPlugin.getReportProcessPlugin();
        }
        return null;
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
    public void setBeforeF7SelectEvent(BeforeF7SelectEvent evt) {
        beforeF7SelectEvent = evt;
    }

    public BeforeF7SelectEvent getBeforeF7SelectEvent() {
        return beforeF7SelectEvent;
    }

    /**
     * Created on first use and then reused; it is bound to this command's form view.
     */
    public ReportEditHelper getReportEditHelper() {
        if (reportEditHelper == null) {
            reportEditHelper = new ReportEditHelper(getFormView());
        }
        return reportEditHelper;
    }

    public WorkbenchReportProcessHelper getReportProcessHelper() {
        if (reportProcessHelper == null) {
            // Unlike getReportProcessPlugin, this cast is unchecked: the parent must be a
            // WorkbenchReportPlugin, or a ClassCastException is thrown.
            WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) getParentPlugin();
            reportProcessHelper = new WorkbenchReportProcessHelper(reportPlugin);
        }
        return reportProcessHelper;
    }

    public void doRefreshOperation() {
        this.doCustomOperation("refresh");
    }

    /**
     * Builds an empty OperationResult and hands it, with the command name and operationKey,
     * straight to the parent plugin's afterDoOperation. Nothing here runs the operation itself;
     * doRefreshOperation uses this with "refresh".
     */
    public void doCustomOperation(String operationKey) {
        OperationResult operationResult = new OperationResult();
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(getCmd(), operationKey, operationResult);
        getParentPlugin().afterDoOperation(args);
    }
}
