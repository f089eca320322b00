package kd.epm.eb.business.job.viewplugintask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * A background task that works on an open page: it finds the page and its plug-in from the
 * task parameter "viewPluginTaskParam" and hands what it wants to give back to the page in
 * its custom data.
 */
public abstract class AbstractViewPluginTask extends AbstractTask {
    public static final String TASK_PARAM = "viewPluginTaskParam";
    /** The log of the task's concrete class. */
    protected final Log log = LogFactory.getLog(getClass());

    private ViewPluginTaskParam taskParam;
    private IFormView view;
    private Object plugin;
    private final Map<String, Object> backCustomData = new HashMap<>(16);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        try {
            // the page and plug-in are known before the task's work (a task may not call doExecute of this class)
            readTaskParam(params);
            doExecute(requestContext, params);
        } catch (RuntimeException e) {
            backCustomData.put(ViewPluginTaskHelper.ERROR_MSG, e.getMessage() == null ? e.toString() : e.getMessage());
            throw e;
        } finally {
            if (taskParam != null) {
                backCustomData.put(ViewPluginTaskHelper.PAGE_ID, taskParam.getPageId());
                backCustomData.put(ViewPluginTaskHelper.UPDATE_VIEW, taskParam.isUpdateView());
            }
            feedbackCustomdata(backCustomData);
        }
    }

    /** Reads the task parameter; subclasses call this first, then do their work. */
    public void doExecute(RequestContext requestContext, Map<String, Object> params) {
        readTaskParam(params);
    }

    private void readTaskParam(Map<String, Object> params) {
        Object value = params == null ? null : params.get(TASK_PARAM);
        if (value instanceof ViewPluginTaskParam) {
            taskParam = (ViewPluginTaskParam) value;
        } else if (value instanceof String && !((String) value).isEmpty()) {
            taskParam = (ViewPluginTaskParam) SerializationUtils.deSerializeFromBase64((String) value);
        }
    }

    /** Runs the task on a page directly (not as a background job): its view. */
    public void setView(IFormView view) {
        this.view = view;
    }

    /** Runs the task on a page directly: the page's plug-in. */
    public void setPlugin(IFormPlugin plugin) {
        this.plugin = plugin;
    }

    public ViewPluginTaskParam getTaskParam() {
        return taskParam;
    }

    /** The page the task was started from. */
    public IFormView getView() {
        if (view == null && taskParam != null) {
            view = AbstractFormView.page(taskParam.getPageId());
        }
        return view;
    }

    /** The plug-in of the page that started the task: the page's own (as the page holds it), else one bound to the page. */
    public IFormPlugin getPlugin() {
        if (plugin == null && taskParam != null && getView() != null) {
            FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
            for (IFormPlugin pagePlugin : proxy == null ? new ArrayList<IFormPlugin>() : proxy.getPlugIns()) {
                if (pagePlugin.getClass().getName().equals(taskParam.getPluginName())) {
                    plugin = pagePlugin;
                }
            }
        }
        if (plugin == null && taskParam != null && taskParam.getPluginName() != null) {
            try {
                Object created = Class.forName(taskParam.getPluginName()).getDeclaredConstructor().newInstance();
                if (created instanceof IFormPlugin) {
                    ((IFormPlugin) created).setView(getView());
                }
                plugin = created;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + taskParam.getPluginName() + " cannot be created", e);
            }
        }
        return (IFormPlugin) plugin;
    }

    /** What the task gives back to the page when it closes. */
    public Map<String, Object> getBackCustomData() {
        return backCustomData;
    }
}
