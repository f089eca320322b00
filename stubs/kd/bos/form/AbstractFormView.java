// Stand-in for the host platform: a form's view that records what the plug-ins show, open and set,
// so that the launcher can print what the host would show.
package kd.bos.form;

import kd.bos.mvc.form.ClientViewProxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.launcher.DataStore;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public abstract class AbstractFormView implements IFormView {
    private static final Map<String, AbstractFormView> PAGES = new LinkedHashMap<>();
    private static int nextPage = 1;

    private FormShowParameter formShowParameter;
    private IDataModel model;
    private AbstractFormView parent;
    private IPageCache pageCache = new PageCache();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    private final Map<String, String> operationTypes = new LinkedHashMap<>();
    /** Services given to the view, before its own. */
    private final List<Object> addedServices = new ArrayList<>();
    private final Set<String> customControls = new HashSet<>();
    /** The keys of the form's whole layout, when the input gives it; else null (any key is a control). */
    private Set<String> layout;
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    /** The forms opened from this one, as they opened. */
    private final List<AbstractFormView> openedForms = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    /** Opens the view on a show parameter: gives it a page id and registers the page. */
    @Override
    public void initialize(FormShowParameter parameter) {
        this.formShowParameter = parameter;
        synchronized (PAGES) {
            if (parameter.getPageId() == null) {
                parameter.setPageId("page" + nextPage++);
            }
            PAGES.put(parameter.getPageId(), this);
        }
        pageCache = new PageCache(parameter.getPageId());
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The class of the control with this key, from the form's layout; other keys get a plain Control. */
    public void setControlType(String key, String className) {
        controlTypes.put(key, className);
    }

    /** The form's whole layout: a key outside it (and not a control the plug-ins build) has no control. */
    public void setLayout(Collection<String> keys) {
        layout = new HashSet<>(keys);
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
        return getService(IPageCache.class);
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    /** The plug-ins that hear this form's events. */
    public List<IFormPlugin> getPlugIns() {
        return pluginProxy.getPlugIns();
    }

    /**
     * The control with this key, as the host gives it: the control held, else one made from the layout's
     * class for the key; then the plug-ins have their say in onGetControl (a control a plug-in builds at
     * run time, or a custom control, is the one they give). A key that neither the layout's classes nor
     * the plug-ins give is a plain Control, but a form whose whole layout is given has no control for a
     * key outside it: null, as the host answers.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        key = layoutKey(key);
        Control control = controls.get(key);
        boolean inLayout = layout == null || layout.contains(key);
        if (control == null && inLayout && controlTypes.containsKey(key) && !customControls.contains(key)) {
            control = newControl(controlTypes.get(key), key);
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        args.setControl(control);
        getPlugIns().forEach(p -> p.onGetControl(args));
        Control held = controls.get(key);
        control = args.getControl();
        if (held instanceof AbstractGrid && control instanceof AbstractGrid && control != held) {
            // a grid's client state (its selection, focus row, page) is the view's, whichever control a plug-in gives for it
            ((AbstractGrid) control).getEntryState().putAll(((AbstractGrid) held).getEntryState());
        }
        if (control == null && !inLayout) {
            return null;
        }
        if (control == null) {
            control = newControl(controlTypes.getOrDefault(key, Control.class.getName()), key);
        }
        if (control.getKey() == null) {
            control.setKey(key);
        }
        control.setView(this);
        control.setModel(model);
        controls.put(key, control);
        return (T) control;
    }

    private static Control newControl(String type, String key) {
        try {
            return (Control) Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + key + ": " + e, e);
        }
    }

    /** The key as the layout has it: control keys are not case-sensitive ("adjEntity" is "adjentity"); a key it lacks is in lower case, as the host keeps keys. */
    private String layoutKey(String key) {
        if (key == null || controls.containsKey(key) || controlTypes.containsKey(key)) {
            return key;
        }
        for (String known : controls.keySet()) {
            if (known.equalsIgnoreCase(key)) {
                return known;
            }
        }
        for (String known : controlTypes.keySet()) {
            if (known.equalsIgnoreCase(key)) {
                return known;
            }
        }
        return key.toLowerCase();
    }

    @Override
    public FormRoot getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey(getFormId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            control.setView(this);
            control.setModel(model);
            controls.put(control.getKey(), control);
        }
    }

    @Override
    public IFormView getView(String pageId) {
        return page(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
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
        List<Object> services = new ArrayList<>(addedServices);
        services.addAll(Arrays.asList(pageCache, pluginProxy, clientProxy));
        // A plug-in of the page serves the interfaces it implements (pages exchange messages so).
        services.addAll(pluginProxy.getPlugIns());
        for (Object service : services) {
            if (type.isInstance(service)) {
                return (T) service;
            }
        }
        return null;
    }

    /** Opens another form from this one with the form's plug-ins; a cancelled open shows its message. */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        AbstractFormView opened = Launcher.open(parameter, this);
        if (opened == null) {
            showErrorNotification(Launcher.cancelMessage(parameter));
        } else {
            openedForms.add(opened);
        }
    }

    /** The open form of this id that this one (or a form it opened) opened last, where the user acts next; null when none. */
    public AbstractFormView openedForm(String formId) {
        for (int i = openedForms.size() - 1; i >= 0; i--) {
            AbstractFormView form = openedForms.get(i);
            AbstractFormView inner = form.openedForm(formId);
            if (inner != null || !form.closed && form.getFormId().equals(formId)) {
                return inner != null ? inner : form;
            }
        }
        return null;
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    /** Records the confirm box; the launcher's "confirm" action answers it. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        String id = listener == null ? null : listener.getCallBackId();
        messages.add("confirm" + (id == null ? "" : " [" + id + "]") + ": " + message
                + (detail == null || detail.isEmpty() ? "" : " / " + detail) + " (" + options + ")");
        if (id != null) {
            confirms.put(id, listener);
            if (customValue != null) {
                pageCache.put("confirm.custom." + id, customValue);
            }
        }
    }

    /**
     * The user's answer to the confirm box with this id, on the page of the run that shows it (this one or a page it
     * opened, else its main page or a page that one opened): confirmCallBack on the plug-in that showed it, or on all when its listener names
     * none; a box that no page shows gets no answer, and the run says so.
     */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        AbstractFormView page = shows(callBackId) != null ? shows(callBackId) : ((AbstractFormView) getMainView()).shows(callBackId);
        if (page != null && page != this) {
            page.answerConfirm(callBackId, result);
            return;
        }
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            messages.add("confirm refused: " + callBackId + " (not shown)");
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result,
                pageCache.get("confirm.custom." + callBackId));
        IFormPlugin plugin = listener.getPlugin() instanceof IFormPlugin ? (IFormPlugin) listener.getPlugin()
                : pluginProxy.getPlugin(listener.getClassName());
        if (plugin != null) {
            plugin.confirmCallBack(event);
        } else {
            getPlugIns().forEach(p -> p.confirmCallBack(event));
        }
    }

    /** This page, or the first page that it opened (or one of those opened), that shows the confirm box with this id; null when none. */
    private AbstractFormView shows(String callBackId) {
        if (confirms.containsKey(callBackId)) {
            return this;
        }
        for (AbstractFormView form : openedForms) {
            if (form.shows(callBackId) != null) {
                return form.shows(callBackId);
            }
        }
        return null;
    }

    /** A form opened from this one closed: closedCallBack on the plug-in its CloseCallBack names, or on all. */
    public void closedCallBack(String actionId, Object data) {
        for (FormShowParameter form : shownForms) {
            CloseCallBack callBack = form.getCloseCallBack();
            if (callBack != null && actionId != null && actionId.equals(callBack.getActionId())) {
                closedCallBack(callBack, data);
                return;
            }
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, actionId, data);
        getPlugIns().forEach(p -> p.closedCallBack(event));
    }

    /** A form (or job) opened with this callback closed: closedCallBack on the plug-in it names, or on all. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() instanceof ICloseCallBack) {
            ((ICloseCallBack) callBack.getPlugin()).closedCallBack(event);
            return;
        }
        IFormPlugin plugin = callBack.getPlugin() instanceof IFormPlugin ? (IFormPlugin) callBack.getPlugin()
                : pluginProxy.getPlugin(callBack.getClassName());
        if (plugin != null) {
            plugin.closedCallBack(event);
        } else {
            getPlugIns().forEach(p -> p.closedCallBack(event));
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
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
    public void hideLoading() {
    }

    @Override
    public void hideLoading(boolean force) {
    }

    @Override
    public void download(String url) {
        messages.add("download: " + url);
    }

    @Override
    public void openUrl(String url) {
        messages.add("url opened: " + url);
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

    /** The client sends no click on a control that a plug-in disabled or hid: the user's click shows as refused. */
    public boolean refusesClick(String key) {
        for (Map.Entry<String, String> state : states.entrySet()) {
            String name = state.getKey().toLowerCase();
            if ((name.equals(key.toLowerCase() + ".enable") || name.equals(key.toLowerCase() + ".visible")) && "false".equals(state.getValue())) {
                messages.add("click refused: " + key + (name.endsWith(".enable") ? " (disabled)" : " (hidden)"));
                return true;
            }
        }
        return false;
    }

    /** Records a state of a control, as the host would send it to the client. */
    public void setState(String key, Object value) {
        states.put(key, String.valueOf(value));
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /** The metadata the page sent for each control: a later update adds to (or replaces) what was sent. */
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> sent = controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>());
        sent.putAll(metadata);
        states.put(key + ".metadata", String.valueOf(sent));
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation as the host does: beforeDoOperation (which may cancel it), the operation itself
     * (a save writes the form's data to the store, a delete deletes the list's selected records, another
     * succeeds on them; a bill's submit, unsubmit, audit and unaudit move its status), then afterDoOperation
     * with its result. The operation's type comes from the layout (setOperationType), else it is the key.
     */
    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        String type = operationTypes.getOrDefault(operateKey, operateKey);
        FormOperate operate;
        switch (type) {
            case "save":
                operate = new Save(operateKey, option);
                break;
            case "delete":
                operate = new Delete(operateKey, option);
                break;
            case "donothing":
                operate = new Donothing(operateKey, option);
                break;
            default:
                operate = new FormOperate(operateKey);
                operate.setType(type);
                operate.setOption(option);
        }
        operate.setView(this);
        operate.getListSelectedData().addAll(listSelectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                messages.add("operation cancelled: " + operateKey);
                return;
            }
        }
        messages.add("operation: " + operateKey);
        OperationResult result = new OperationResult();
        if (operate instanceof Save && model != null) {
            result.getSuccessPkIds().add(DataStore.save(model.getDataEntity()).get("id"));
        } else if (operate instanceof Delete && model != null) {
            List<Object> ids = Arrays.asList(operate.getListSelectedData().getPrimaryKeyValues());
            DeleteServiceHelper.delete(model.getDataEntityType(), ids.toArray());
            result.getSuccessPkIds().addAll(ids);
        } else if (!(operate instanceof Save) && !(operate instanceof Delete)) {
            // another operation (submit, audit, ...) succeeds on the list's selected records; on a bill (the list's, or the
            // form's own) submit, unsubmit, audit and unaudit move its status and save it, and fail on another status: the result
            // is not successful, and the run shows the bill refused
            String[] move = BILL_STATUS_MOVES.get(type);
            List<Object> refused = new ArrayList<>();
            for (Object pk : operate.getListSelectedData().getPrimaryKeyValues()) {
                (moveStatus(move == null || model == null ? null : BusinessDataServiceHelper.loadSingle(pk, model.getDataEntityType().getName()), move)
                        ? result.getSuccessPkIds() : refused).add(pk);
            }
            if (operate.getListSelectedData().isEmpty() && move != null && model != null && model.getDataEntity().get("billstatus") != null) {
                (moveStatus(model.getDataEntity(), move) ? result.getSuccessPkIds() : refused).add(model.getDataEntity().getPkValue());
            }
            if (!refused.isEmpty()) {
                result.setSuccess(false);
                messages.add("operation refused: " + operateKey + " " + refused + " (bill status)");
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        getPlugIns().forEach(p -> p.afterDoOperation(after));
    }

    /** The bill status that each bill operation moves from and to: A saved, B submitted, C audited. */
    private static final Map<String, String[]> BILL_STATUS_MOVES = Map.of("submit", new String[] {"A", "B"}, "unsubmit", new String[] {"B", "A"},
            "audit", new String[] {"B", "C"}, "unaudit", new String[] {"C", "B"});

    /** Moves a bill's status and saves it; false when its status is not the one the operation moves from (a record without one is no bill). */
    private static boolean moveStatus(DynamicObject bill, String[] move) {
        if (bill == null || bill.get("billstatus") == null) {
            return true;
        }
        if (!move[0].equals(bill.getString("billstatus"))) {
            return false;
        }
        bill.set("billstatus", move[1]);
        DataStore.save(bill);
        return true;
    }

    /** The list rows an operation works on: none on a form (a list view gives its selected rows). */
    protected ListSelectedRowCollection listSelectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The type of the operation with this key (save, delete, donothing, ...), from the form's layout. */
    public void setOperationType(String operateKey, String type) {
        operationTypes.put(operateKey, type);
    }

    /** Gives the view a service (a page cache of another page, for example), used before its own. */
    @Override
    public <T> void addService(Class<T> type, T service) {
        addedServices.add(0, service);
    }

    /** The form opens in this status from now on (adding new, editing or viewing). */
    @Override
    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
        setState("status", status);
    }

    /** Asks the client to reload the form: the host runs it with the next request. */
    @Override
    public void refresh() {
        messages.add("refresh");
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add("operation result: " + result);
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        clientProxy.addAction(command, args);
    }

    @Override
    public void addClientCallBack(String callBackId, int milliseconds) {
        clientProxy.addAction("clientCallBack", callBackId);
    }

    @Override
    public void activate() {
    }

    /** The form closes: the form that opened it with a callback hears it (the callback's action id as it stands, what it returned). */
    @Override
    public void close() {
        boolean wasOpen = !closed;
        closed = true;
        if (wasOpen && parent != null && formShowParameter.getCloseCallBack() != null) {
            parent.closedCallBack(formShowParameter.getCloseCallBack(), returnData);
        }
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

    /** A value as the host hands it on: an object (or lists or maps of them, at any depth) with no text of its own as JSON. */
    private static String printable(Object value) {
        if (!bean(value)) {
            return String.valueOf(value);
        }
        String json = JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd");
        // an object that the client gets without getters: its fields
        return "{}".equals(json) ? JSON.toJSONString(value, new SerializeConfig(true)) : json;
    }

    private static boolean bean(Object item) {
        if (item instanceof Map || item instanceof Collection) {
            Collection<?> items = item instanceof Map ? ((Map<?, ?>) item).values() : (Collection<?>) item;
            return items.stream().anyMatch(AbstractFormView::bean);
        }
        try {
            return item != null && item.getClass().getMethod("toString").getDeclaringClass() == Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** What the host shows of this page: messages, forms opened, states of controls, return data. */
    public List<String> shown() {
        List<String> out = new ArrayList<>(messages);
        Set<String> containers = new HashSet<>();
        for (FormShowParameter form : shownForms) {
            out.add("opened: " + form);
            if (form.getOpenStyle().getShowType() == ShowType.InContainer && page(form.getPageId()) instanceof AbstractFormView
                    && containers.add(form.getPageId())) {
                // a page shown in a container of this one: what it shows, the user sees here
                ((AbstractFormView) page(form.getPageId())).shown().forEach(line -> out.add(form.getFormId() + ": " + line));
            }
        }
        states.forEach((k, v) -> out.add("state: " + k + " = " + v));
        for (Object action : clientProxy.getActionResult()) {
            out.add("client action: " + action);
        }
        if (returnData != null) {
            out.add("returned: " + printable(returnData));
        }
        if (closed) {
            out.add("closed");
        }
        return out;
    }
}
