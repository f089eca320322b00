// Stand-in for the host platform: a form's view that records what the plug-ins show, open and set,
// so that the launcher can print what the host would show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.cache.PageCache;
import kd.bos.launcher.Launcher;

public abstract class AbstractFormView implements IFormView {
    private static final Map<String, AbstractFormView> PAGES = new LinkedHashMap<>();
    private static int nextPage = 1;

    private FormShowParameter formShowParameter;
    private IDataModel model;
    private AbstractFormView parent;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    /** Opens the view on a show parameter: gives it a page id and registers the page. */
    public void initialize(FormShowParameter parameter) {
        this.formShowParameter = parameter;
        synchronized (PAGES) {
            if (parameter.getPageId() == null) {
                parameter.setPageId("page" + nextPage++);
            }
            PAGES.put(parameter.getPageId(), this);
        }
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The class of the control with this key, from the form's layout; other keys get a plain Control. */
    public void setControlType(String key, String className) {
        controlTypes.put(key, className);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    public String getFormId() {
        return formShowParameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control;
            try {
                control = (Control) Class.forName(controlTypes.getOrDefault(k, Control.class.getName()))
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + k + ": " + e, e);
            }
            control.setKey(k);
            control.setView(this);
            control.setModel(model);
            return control;
        });
    }

    @Override
    public IFormView getView(String pageId) {
        return page(pageId);
    }

    /** The open page with this id, or null. */
    public static IFormView page(String pageId) {
        synchronized (PAGES) {
            return PAGES.get(pageId);
        }
    }

    public void setParent(AbstractFormView parent) {
        this.parent = parent;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type.isInstance(pageCache) ? (T) pageCache : null;
    }

    /** Opens another form from this one with the form's plug-ins; a cancelled open shows its message. */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (Launcher.open(parameter, this) == null) {
            showErrorNotification(Launcher.cancelMessage(parameter));
        }
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            states.put(key + ".visible", String.valueOf(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            states.put(key + ".enable", String.valueOf(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            states.put(key + "[" + row + "].enable", String.valueOf(enable));
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void activate() {
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void cacheFormShowParameter() {
    }

    /** What the host shows of this page: messages, forms opened, states of controls, return data. */
    public List<String> shown() {
        List<String> out = new ArrayList<>(messages);
        for (FormShowParameter form : shownForms) {
            out.add("opened: " + form);
        }
        states.forEach((k, v) -> out.add("state: " + k + " = " + v));
        if (returnData != null) {
            out.add("returned: " + returnData);
        }
        if (closed) {
            out.add("closed");
        }
        return out;
    }
}
