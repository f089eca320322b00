// Stand-in for the host platform: the launcher does the host's part for one job. It reads a JSON
// input file, fills the data store, sets the run's user, creates the plug-in that the file names and
// runs it by its kind (form, list, report, import, operation, task, webapi, service): a form's events in the host's
// order, then the user's actions; it prints what the host would show and what the data services did.
package kd.bos.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.lang.reflect.Method;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.HostThreadPool;
import kd.bos.url.UrlService;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public final class Launcher {
    /** The in-memory database that the SQL stand-in runs on. */
    public static final String DB_URL = System.getProperty("kd.db.url", "jdbc:h2:mem:eb;DB_CLOSE_DELAY=-1");

    /** The plug-ins of each form id, from the input's "forms": the host opens a form with them. */
    private static final Map<String, List<String>> FORMS = new LinkedHashMap<>();
    /** The layout's control classes by key, from the input's "controls". */
    private static final Map<String, String> CONTROLS = new LinkedHashMap<>();
    /** The keys of a form's whole layout, by form id, from the input's "layout". */
    private static final Map<String, List<String>> LAYOUTS = new LinkedHashMap<>();
    /** The types of the forms' operations by key (save, delete, donothing, ...), from the input's "operations". */
    private static final Map<String, String> OPERATIONS = new LinkedHashMap<>();
    /** The types of the forms' fields, by form id and field, from the input's "fields". */
    private static JSONObject fields = new JSONObject();
    /** The default values of the forms' fields, by form id and field (new data starts with them), from the input's "defaults". */
    private static JSONObject defaults = new JSONObject();
    /** The tables of entities whose table is not "t_" and the entity's name, from the input's "tables". */
    private static JSONObject tables = new JSONObject();

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <input.json>");
            System.exit(2);
        }
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), System.out);
    }

    /**
     * The pages that a test's own call (runBehindGate) begins behind the product's licence gate in this run; none
     * otherwise. No input, argument or property reaches it.
     */
    private static Set<String> behindGate = Collections.emptySet();

    /**
     * For the tests alone: runs the job as run does, but a page of the named forms that the licence gate lists opens as
     * the host opens it once the gate (in preOpenForm) has let it through: its life cycle goes on from the step after
     * preOpenForm. The gate itself, and the licence service that always refuses, stay as they are.
     */
    public static void runBehindGate(String json, PrintStream out, String... formIds) throws Exception {
        behindGate = new HashSet<>(Arrays.asList(formIds));
        try {
            run(json, out);
        } finally {
            behindGate = Collections.emptySet();
        }
    }

    /** Runs the job that the JSON input describes and prints what the host shows. */
    public static void run(String json, PrintStream out) throws Exception {
        JSONObject input = JSON.parseObject(json);
        load(input);
        String kind = input.getString("kind");
        switch (kind) {
            case "report":
                // A report is a form whose list shows the rows of its query (runForm prints them).
                CONTROLS.putIfAbsent(REPORT_LIST, ReportList.class.getName());
                // fall through
            case "form":
            case "list":
            case "import":
                // A form that a parent form opens: the parent first, the job's form as its child.
                if (input.getString("parentFormId") != null) {
                    runOperation(input, out);
                } else {
                    runForm(input, null, out);
                }
                break;
            case "operation":
                runOperation(input, out);
                break;
            case "task":
                runTask(input, out);
                break;
            case "webapi":
                runWebApi(input, out);
                break;
            case "service":
                runService(input, out);
                break;
            default:
                throw new IllegalArgumentException("kind not joined to the launcher yet: " + kind);
        }
        awaitBackgroundWork();
        DataStore.done().forEach(out::println);
    }

    /** Work handed to the thread pools runs on after an action; the launcher waits for it before it prints. */
    private static void awaitBackgroundWork() {
        try {
            HostThreadPool.awaitDone();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fills the data store, the database, the forms' plug-ins, controls and operations, and the run's user. */
    private static void load(JSONObject input) throws SQLException {
        DataStore.clear();
        CacheFactory.clearAll();
        ACTED_IN.clear();
        FORMS.clear();
        CONTROLS.clear();
        OPERATIONS.clear();
        fields = input.containsKey("fields") ? input.getJSONObject("fields") : new JSONObject();
        JSONObject data = input.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONObject types = fields.getJSONObject(entity);
                for (Object record : data.getJSONArray(entity)) {
                    if (types != null) {
                        // a date field of the entity ("fields" of its name) holds a Date, as the host's data services give it
                        types.forEach((field, type) -> ((JSONObject) record).computeIfPresent(field,
                                (key, value) -> "date".equals(type) && value instanceof String ? ((JSONObject) record).getDate(key) : value));
                    }
                    DataStore.add(entity, ((JSONObject) record).getInnerMap());
                }
            }
        }
        runSql(input.getJSONArray("sql"));
        JSONObject forms = input.getJSONObject("forms");
        if (forms != null) {
            forms.forEach((formId, plugins) -> FORMS.put(formId, ((JSONArray) plugins).toJavaList(String.class)));
        }
        JSONObject controls = input.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((key, type) -> CONTROLS.put(key, (String) type));
        }
        DispatchServiceHelper.unbindAll();
        JSONObject services = input.getJSONObject("services");
        if (services != null) {
            services.forEach((service, type) -> DispatchServiceHelper.bind(service, (String) type));
        }
        LAYOUTS.clear();
        JSONObject layouts = input.getJSONObject("layout");
        if (layouts != null) {
            layouts.forEach((formId, keys) -> LAYOUTS.put(formId, ((JSONArray) keys).toJavaList(String.class)));
        }
        JSONObject operations = input.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((key, type) -> OPERATIONS.put(key, (String) type));
        }
        loadLayout(input);
        defaults = input.containsKey("defaults") ? input.getJSONObject("defaults") : new JSONObject();
        tables = input.containsKey("tables") ? input.getJSONObject("tables") : new JSONObject();
        for (String table : CREATED) {
            // a table that the run's SQL created with ids holds the records of its entity ("t_" and its name, or as "tables" maps it);
            // an entry's table (its rows "fentryid", under their record's "fid") does not
            String entity = tables.keySet().stream().filter(key -> table.equalsIgnoreCase(tables.getString(key))).findFirst()
                    .orElse(table.toLowerCase().startsWith("t_") ? table.substring(2).toLowerCase() : null);
            if (entity != null && !entity.contains(".") && DB.existColumn(null, table, "fid") && !DB.existColumn(null, table, "fentryid")) {
                DataStore.link(entity, table);
            }
        }
        RequestContext.get().setUserId(input.containsKey("user") ? input.getLongValue("user") : Long.getLong("kd.user", 1L));
    }

    /** The input's "params", or none. */
    private static Map<String, Object> params(JSONObject input) {
        JSONObject params = input.getJSONObject("params");
        return params == null ? new LinkedHashMap<>() : params.getInnerMap();
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("plug-in " + className + ": " + e, e);
        }
    }

    /**
     * A background task: execute with the request context and the input's params (whole numbers as Long); prints what it reported.
     * A task that a page starts as its job works on that page: "page" opens it first, then the task runs, and what the page
     * shows prints after.
     */
    private static void runTask(JSONObject input, PrintStream out) {
        AbstractFormView page = input.containsKey("page") ? openPage(input.getJSONObject("page"), out) : null;
        if (input.containsKey("page") && page == null) {
            return;
        }
        AbstractTask task = (AbstractTask) create(input.getString("plugin"));
        Map<String, Object> params = params(input);
        whole(params);
        params.replaceAll((key, value) -> value instanceof String ? fileUrls((String) value) : value);
        try {
            if (input.getBooleanValue("broadcast") && task instanceof BroadcastTask) {
                // A broadcast schedule: the host runs the task's broadcast variant on each node (here the one).
                ((BroadcastTask) task).execute(RequestContext.get(), params, new ShardingUtil.BroadcastVO());
            } else {
                task.execute(RequestContext.get(), params);
            }
        } catch (KDException e) {
            // The host records a task's business exception as its failure, with the message.
            out.println("error: " + e.getMessage());
            return;
        } catch (RuntimeException e) {
            // any other exception too, with its type
            out.println("error: " + e);
            return;
        }
        out.println("task done: " + input.getString("plugin"));
        for (String line : task.feedback()) {
            out.println(line);
        }
        if (page != null) {
            awaitBackgroundWork();
            print(page, out);
            if (page.getParentView() != null) {
                printParent((AbstractFormView) page.getParentView(), Collections.emptyMap(), out);
            }
        }
    }

    /**
     * A task's parameter text with each "{file:name}" (a file of the run's folder, the file service's root) the URL of that
     * file, which the host has put among the temporary files first (as the page uploads a file before it starts the job).
     */
    private static String fileUrls(String text) {
        Matcher file = FILE_IN_PARAM.matcher(text);
        StringBuffer urls = new StringBuffer();
        while (file.find()) {
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("kd.fileservice.root", "files"), file.group(1)))) {
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(Paths.get(file.group(1)).getFileName().toString(), in, 3600);
                file.appendReplacement(urls, Matcher.quoteReplacement(UrlService.getDomainContextUrl() + "/" + url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return file.appendTail(urls).toString();
    }

    private static final Pattern FILE_IN_PARAM = Pattern.compile("\\{file:([^}]+)}");

    /**
     * The page a task works on ("page": {"formId", "plugin", "pageId", "params"}): opened as a form, with that page id;
     * with a "billFormId" as a list of that entity, its rows "selected"; "cache" is what its page cache holds; "actions" what
     * the user did on it before the job started; "parentFormId" the form that opened it (opened first, as its parent).
     */
    private static AbstractFormView openPage(JSONObject page, PrintStream out) {
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId(page.getString("parentFormId"));
        AbstractFormView parent = page.containsKey("parentFormId") ? open(parentParameter, null) : null;
        FormShowParameter parameter = new FormShowParameter();
        if (page.containsKey("billFormId")) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(page.getString("billFormId"));
            if (page.containsKey("selected")) {
                list.setSelectedRows(((JSONArray) whole(page.getJSONArray("selected"))).toArray());
            }
            parameter = list;
        }
        parameter.setFormId(page.getString("formId"));
        parameter.setPageId(page.getString("pageId"));
        parameter.setCustomParams(page.containsKey("params") ? page.getJSONObject("params").getInnerMap() : new LinkedHashMap<>());
        parameter.getCustomParams().replaceAll((key, value) -> whole(value));
        List<String> plugins = new ArrayList<>();
        plugins.add(page.getString("plugin"));
        plugins.addAll(FORMS.getOrDefault(parameter.getFormId(), new ArrayList<>()));
        FORMS.put(parameter.getFormId(), plugins);
        parameter.setParentFormId(page.getString("parentFormId"));
        AbstractFormView view = open(parameter, parent);
        if (view == null) {
            // the page is refused (its plug-in cancelled the opening): the task has no page to work on and does not run
            out.println("open cancelled: " + parameter.getFormId());
            out.println("message: " + parameter.getCustomParam(CANCEL_MESSAGE));
            return null;
        }
        JSONObject cache = page.getJSONObject("cache");
        if (cache != null) {
            cache.forEach((key, value) -> view.getPageCache().put(key, String.valueOf(value)));
        }
        out.println("page opened: " + parameter.getFormId() + " (page " + view.getPageId() + ")");
        // what the user did on the page before it started the job
        actAll(view, page.getJSONArray("actions"));
        awaitBackgroundWork();
        return view;
    }

    /** A web API: doCustomService with the input's params; prints the result. */
    private static void runWebApi(JSONObject input, PrintStream out) {
        ApiResult result = ((IBillWebApiPlugin) create(input.getString("plugin"))).doCustomService(params(input));
        out.println("result: " + JSON.toJSONString(result));
    }

    /**
     * A service of the product that the host calls by its class (a micro-service, a portal's extension): the public method
     * "method" with the input's "args", each as its parameter's type; prints the result, or the error that it throws.
     */
    private static void runService(JSONObject input, PrintStream out) throws IllegalAccessException {
        Object service = create(input.getString("plugin"));
        JSONArray args = input.containsKey("args") ? input.getJSONArray("args") : new JSONArray();
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(input.getString("method")) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.getObject(i, method.getGenericParameterTypes()[i]);
                }
                try {
                    out.println("result: " + JSON.toJSONString(method.invoke(service, values)));
                } catch (InvocationTargetException e) {
                    Throwable error = e.getCause();
                    out.println("error: " + (error instanceof KDException ? error.getMessage() : error.toString()));
                }
                return;
            }
        }
        throw new IllegalArgumentException("no method " + input.getString("method") + " of " + args.size() + " arguments in " + input.getString("plugin"));
    }

    /**
     * An operation plug-in: a form that its parent form opens (a popup of the parent's toolbar). Opens
     * the parent form (parentFormId, with its plug-ins from "forms" and its page cache from
     * "parentCache"), then the plug-in's form as its child.
     */
    private static void runOperation(JSONObject input, PrintStream out) {
        // a chain of parents (outermost first): each opens as the child of the one before
        Object parentFormIds = input.get("parentFormId");
        List<AbstractFormView> parents = new ArrayList<>();
        AbstractFormView parent = null;
        List<?> chain = parentFormIds instanceof List ? (List<?>) parentFormIds : Collections.singletonList(parentFormIds);
        for (Object parentFormId : chain) {
            FormShowParameter parentParameter = new FormShowParameter();
            parentParameter.setFormId((String) parentFormId);
            parentParameter.setAppId(input.getString("appId"));
            if (parents.size() == chain.size() - 1) {
                parentParameter.setPageId(input.getString("parentPageId")); // the page id the host gave it, when the input says
            }
            if (parents.size() == chain.size() - 1 && input.containsKey("parentParams")) {
                // the custom parameters of the job's parent form
                parentParameter.setCustomParams(input.getJSONObject("parentParams").getInnerMap());
                parentParameter.getCustomParams().replaceAll((key, value) -> whole(value));
            }
            parent = open(parentParameter, parent);
            if (parent == null) {
                out.println("open cancelled: " + parentParameter.getFormId());
                return;
            }
            parents.add(parent);
        }
        Map<String, Map<String, String>> cachedBefore = new HashMap<>();
        JSONObject cache = input.getJSONObject("parentCache");
        if (cache != null) {
            IPageCache parentCache = parent.getPageCache();
            cache.forEach((key, value) -> parentCache.put(key, String.valueOf(value)));
        }
        parents.forEach(view -> cachedBefore.put(view.getPageId(), view.getPageCache().getAll()));
        runForm(input, parent, out);
        parents.forEach(view -> printParent(view, cachedBefore.get(view.getPageId()), out));
    }

    /** Runs the input's SQL; a table that it creates starts anew (one of the same name from an earlier run is dropped). */
    private static void runSql(JSONArray sql) throws SQLException {
        CREATED.clear();
        if (sql == null || sql.isEmpty()) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(DB_URL); Statement statement = connection.createStatement()) {
            for (Object line : sql) {
                Matcher create = CREATE_TABLE.matcher((String) line);
                if (create.find()) {
                    statement.execute("drop table if exists " + create.group(1));
                    CREATED.add(create.group(1));
                }
            }
            for (Object line : sql) {
                statement.execute((String) line);
            }
        }
    }

    /** The tables that the run's SQL created. */
    private static final Set<String> CREATED = new LinkedHashSet<>();

    private static final Pattern CREATE_TABLE = Pattern.compile("^\\s*create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?(\\w+)", Pattern.CASE_INSENSITIVE);

    /** A form, list or import form: opens it, then does the user's actions. */
    private static void runForm(JSONObject input, AbstractFormView parent, PrintStream out) {
        FormShowParameter parameter;
        if ("list".equals(input.getString("kind"))) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(input.getString("billFormId"));
            JSONArray selected = input.getJSONArray("selected");
            if (selected != null) {
                list.setSelectedRows(((JSONArray) whole(selected)).toArray());
            }
            parameter = list;
        } else {
            parameter = input.containsKey("pkId") ? record(input) : new FormShowParameter();
            if (!input.containsKey("pkId") && input.containsKey("status")) {
                // a form opened in a status without a record (a plain show parameter in EDIT, say)
                parameter.setStatus(OperationStatus.valueOf(input.getString("status")));
            }
        }
        parameter.setFormId(input.getString("formId"));
        parameter.setAppId(input.getString("appId"));
        parameter.setParentFormId(parent == null ? null : parent.getFormId());
        if (input.containsKey("closeCallBack")) {
            // the action id under which the parent form hears the job's form close
            parameter.setCloseCallBack(new CloseCallBack((Object) null, input.getString("closeCallBack")));
        }
        parameter.setCustomParams(params(input));
        parameter.getCustomParams().replaceAll((key, value) -> whole(value));
        List<String> plugins = new ArrayList<>();
        plugins.add(input.getString("plugin"));
        plugins.addAll(FORMS.getOrDefault(parameter.getFormId(), new ArrayList<>()));
        FORMS.put(parameter.getFormId(), plugins);
        AbstractFormView view;
        try {
            view = open(parameter, parent);
        } catch (KDException e) {
            // The host shows a business exception of the opening form as an error; the form does not open.
            printOpened(parameter, out);
            out.println("open failed: " + parameter.getFormId());
            out.println("error: " + e.getMessage());
            return;
        } catch (RuntimeException e) {
            // any other exception too, with its type (and logs it), after what the page showed so far
            LogFactory.getLog(Launcher.class).error(parameter.getFormId(), e);
            printOpened(parameter, out);
            out.println("open failed: " + e);
            return;
        }
        if (view == null) {
            out.println("open cancelled: " + parameter.getFormId());
            out.println("message: " + parameter.getCustomParam(CANCEL_MESSAGE));
            return;
        }
        out.println("form opened: " + parameter.getFormId() + " (page " + view.getPageId() + ")");
        if (!"list".equals(input.getString("kind")) && input.containsKey("billFormId")) {
            // the entity that the form's bill lists list, as its layout gives it
            formBillLists().forEach(key -> ((BillList) view.getControl(key)).setBillFormId(input.getString("billFormId")));
        }
        DispatchServiceHelper.register("FormService", "batchInvokeAction", args -> batchInvokeAction((String) args[0], (String) args[1]));
        actAll(view, input.getJSONArray("actions"));
        String reportRows = input.containsKey("query") ? reportRows(view, input.getString("query")) : null;
        awaitBackgroundWork();
        print(view, out);
        for (AbstractFormView form : ACTED_IN) {
            out.println(form.getFormId() + ": fields: " + form.getModel().getDataEntity());
            form.shown().forEach(line -> out.println(form.getFormId() + ": " + line));
        }
        if (reportRows != null) {
            out.println("rows: " + reportRows);
            List<?> columns = control(view, REPORT_LIST, ReportList.class).getColumns();
            if (!columns.isEmpty()) {
                out.println("columns: " + columns);
            }
        }
    }

    /** What the page whose opening failed showed before it failed. */
    private static void printOpened(FormShowParameter parameter, PrintStream out) {
        awaitBackgroundWork();
        IFormView page = parameter.getPageId() == null ? null : AbstractFormView.page(parameter.getPageId());
        if (page instanceof AbstractFormView) {
            ((AbstractFormView) page).shown().forEach(out::println);
        }
    }

    /** The user's actions on the page, one after the other. */
    private static void actAll(AbstractFormView view, JSONArray actions) {
        if (actions == null) {
            return;
        }
        for (Object action : actions) {
            // the user acts once the page has answered: the work it handed to the pools is done
            awaitBackgroundWork();
            // {"in": formId, ...}: the action is in the open form of that id that the page opened
            String in = ((JSONObject) action).getString("in");
            AbstractFormView target = in == null ? view : view.openedForm(in);
            if (target == null) {
                view.showErrorNotification("no open form " + in);
                continue;
            } else if (in != null) {
                ACTED_IN.add(target);
            }
            try {
                act(target, (JSONObject) action);
            } catch (KDException e) {
                // The host shows a business exception of an action as an error message.
                target.showErrorNotification(e.getMessage());
            } catch (RuntimeException e) {
                showSystemError(target, e);
            }
        }
    }

    /** The host shows any other exception of an action as an error too (its type and message), and logs it; the form stays. */
    private static void showSystemError(AbstractFormView view, RuntimeException e) {
        LogFactory.getLog(Launcher.class).error(view.getFormId(), e);
        view.showErrorNotification(e.toString());
    }

    /** The forms opened from the job's page that the user acted in ("in"): what they show prints after the page's. */
    private static final Set<AbstractFormView> ACTED_IN = new LinkedHashSet<>();

    /** Where a cancelled open leaves its message, on the show parameter. */
    private static final String CANCEL_MESSAGE = "launcher.cancelMessage";

    /**
     * Opens a form as the host does: a view and a data model, then each of the form's plug-ins (which
     * also hear the model) through setView, initialize, registerListener, preOpenForm, getEntityType,
     * createNewData, afterCreateNewData, beforeBindData and afterBindData. Returns null when a plug-in
     * cancels the open.
     */
    public static AbstractFormView open(FormShowParameter parameter, AbstractFormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        if (parameter.getAppId() == null) {
            // Every form opens in an application (the one whose menu carries it); the input may leave it out. A form
            // that an application licenses (its licensed forms, as the product's licence gate lists them) opens in it;
            // else a form opened from another opens in its opener's (a form of the host's own, "bos_", has none); else
            // in the one its (a list's: the listed bill's) number names: "eb_model" is of "eb".
            String formId = list && ((ListShowParameter) parameter).getBillFormId() != null ? ((ListShowParameter) parameter).getBillFormId()
                    : parameter.getFormId();
            String licensed = licensedApp("bos_list".equals(parameter.getFormId()) ? formId : parameter.getFormId());
            if (licensed != null) {
                parameter.setAppId(licensed);
            } else if (parent != null && !"bos".equals(parent.getFormShowParameter().getAppId())) {
                parameter.setAppId(parent.getFormShowParameter().getAppId());
            } else {
                parameter.setAppId(formId == null || formId.indexOf('_') < 0 ? null : formId.substring(0, formId.indexOf('_')));
            }
        }
        if (parameter.getFormConfig() == null) {
            // the form's configuration from its metadata, in the application that opens it
            FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
            config.setAppId(parameter.getAppId());
            if (list && ((ListShowParameter) parameter).getBillFormId() != null) {
                config.setEntityTypeId(((ListShowParameter) parameter).getBillFormId()); // a list's entity: the one it lists
            }
            parameter.setFormConfig(config);
        }
        AbstractFormView view = list ? new ListView() : new FormView();
        String billFormId = list ? ((ListShowParameter) parameter).getBillFormId() : null;
        AbstractFormDataModel model = list ? new ListModel(billFormId != null ? billFormId : parameter.getFormId())
                : new FormDataModel(parameter.getFormId());
        typeFields(parameter.getFormId(), model);
        view.setModel(model);
        view.setParent(parent);
        if (list) {
            view.setControlType(BILL_LIST, BillList.class.getName());
        }
        fieldEditors(parameter.getFormId(), view);
        CONTROLS.forEach(view::setControlType);
        OPERATIONS.forEach(view::setOperationType);
        ENTRY_FIELDS.forEach(model::setEntryFields);
        PAGES.forEach((tab, pages) -> {
            view.setControlType(tab, CONTROLS.getOrDefault(tab, Tab.class.getName()));
            pages.forEach(page -> view.setControlType(page, TabPage.class.getName()));
        });
        if (LAYOUTS.containsKey(parameter.getFormId())) {
            // the form's whole layout: its keys, its typed fields' editors, its tabs and their pages
            List<String> layout = new ArrayList<>(LAYOUTS.get(parameter.getFormId()));
            JSONObject types = fields.getJSONObject(parameter.getFormId());
            if (types != null) {
                layout.addAll(types.keySet());
            }
            PAGES.forEach((tab, pages) -> {
                layout.add(tab);
                layout.addAll(pages);
            });
            view.setLayout(layout);
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String className : FORMS.getOrDefault(parameter.getFormId(), new ArrayList<>())) {
            plugins.add((IFormPlugin) create(className));
        }
        view.initialize(parameter);
        PAGES.forEach((tab, pages) -> pages.forEach(page -> ((Container) view.getControl(tab)).getItems().add(view.getControl(page))));
        REPORT_COLUMNS.forEach((key, groups) -> groups.forEach(group -> {
            if (view.getControl(key) instanceof ReportList) {
                ((ReportList) view.getControl(key)).getColumns().add(new ReportColumnGroup(group));
            }
        }));
        for (IFormPlugin plugin : plugins) {
            plugin.setView(view);
            view.getService(FormViewPluginProxy.class).registerPlugin(plugin);
            if (plugin instanceof IDataModelChangeListener) {
                model.addDataModelChangeListener((IDataModelChangeListener) plugin);
            }
            if (plugin instanceof IDataModelListener) {
                model.addDataModelListener((IDataModelListener) plugin);
            }
        }
        // a list plug-in hears the list of a list view, and on a form the bill lists of its layout
        List<String> billLists = list ? Collections.singletonList(BILL_LIST) : formBillLists();
        for (String key : billLists) {
            BillList billList = view.getControl(key);
            for (IFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractListPlugin) {
                    billList.addListPlugin((AbstractListPlugin) plugin);
                }
            }
        }
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(view)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        String gated = list && "bos_list".equals(parameter.getFormId()) ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        // a page that a test begins behind the licence gate: its life cycle goes on after preOpenForm, where the gate stands
        for (IFormPlugin plugin : behindGate.contains(gated) && licensedApp(gated) != null ? Collections.<IFormPlugin>emptyList() : plugins) {
            plugin.preOpenForm(preOpen);
            if (preOpen.isCancel()) {
                parameter.setCustomParam(CANCEL_MESSAGE, preOpen.getCancelMessage());
                return null;
            }
        }
        if (parent != null) {
            RootPageCache.addPageId(parent.getPageId(), view.getPageId());
        }
        // the metadata of the controls the plug-ins add goes to the client with the page
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        metas.getItems().forEach(item -> view.updateControlMetadata(String.valueOf(item.get("id")), item));
        if (list) {
            openList(view, plugins);
        }
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(model.getDataEntityType());
        plugins.stream().filter(p -> p instanceof IDataModelListener).forEach(p -> ((IDataModelListener) p).getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            model.setDataEntityType(entityType.getNewEntityType());
        }
        if (!loaded(parameter, model, plugins)) {
            model.createNewData();
            // The new data is still being set up: its fields' default values and what the plug-ins set
            // here fire no change events.
            model.setQuiet(true);
            JSONObject formDefaults = defaults.getJSONObject(parameter.getFormId());
            if (formDefaults != null) {
                formDefaults.forEach((key, value) -> {
                    if (value instanceof JSONArray) {
                        // An entry's default rows (its metadata's row count), each with its fields' values.
                        for (Object defaultRow : (JSONArray) value) {
                            int row = model.createNewEntryRow(key);
                            ((JSONObject) defaultRow).forEach((field, fieldValue) -> model.setValue(field, fieldValue, row));
                        }
                    } else {
                        model.setValue(key, value);
                    }
                });
            }
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(model)));
            model.setQuiet(false);
            // the form opens unchanged: what was set while setting it up is its starting data
            model.setDataChanged(false);
        }
        plugins.forEach(p -> p.beforeBindData(new EventObject(view)));
        plugins.forEach(p -> p.afterBindData(new EventObject(view)));
        if (model instanceof FormDataModel) {
            ((FormDataModel) model).setInitialized(true);
        }
        return view;
    }

    /**
     * Whole numbers as the host gives ids: Long, in lists and maps too; {"int": n} is an Integer (a
     * parameter that the code takes as an int).
     */
    @SuppressWarnings("unchecked")
    private static Object whole(Object value) {
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.size() == 1 && map.get("int") instanceof Integer) {
                return map.get("int");
            }
            map.replaceAll((key, item) -> whole(item));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Launcher::whole);
        }
        return value;
    }

    /** What the client posts, as the host hands it on: maps and lists of plain Java. */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    /** A form opened on a stored record: "pkId" names it, "status" is EDIT (without one) or VIEW. */
    private static FormShowParameter record(JSONObject input) {
        BillShowParameter parameter = input.getBooleanValue("base") ? new BaseShowParameter() : new BillShowParameter();
        parameter.setPkId(whole(input.get("pkId")));
        parameter.setStatus(OperationStatus.valueOf(input.containsKey("status") ? input.getString("status") : "EDIT"));
        return parameter;
    }

    /** A form opened on a record in EDIT or VIEW status: its model loads the record, then afterLoadData. */
    private static boolean loaded(FormShowParameter parameter, AbstractFormDataModel model, List<IFormPlugin> plugins) {
        if (!(parameter instanceof BillShowParameter) || parameter.getStatus() == OperationStatus.ADDNEW
                || !model.load(((BillShowParameter) parameter).getPkId())) {
            return false;
        }
        plugins.forEach(p -> p.afterLoadData(new EventObject(model)));
        return true;
    }

    /**
     * The types that the input gives to a form's fields ("fields": {formId: {field: type}}): "ref:entity"
     * (a reference), "refs:entity" (a multi-reference), "lang" (multi-language), "date", "bool" (a check box),
     * "combo:value=caption,...|default", "mulcombo:value=caption,...|default" (a multi-value combo), "radio:value" (a radio button, on or
     * off, of that option); a field that "entries" puts in an entry is typed on its rows.
     */
    private static void typeFields(String formId, AbstractFormDataModel model) {
        JSONObject types = fields.getJSONObject(formId);
        if (types == null) {
            return;
        }
        types.forEach((field, type) -> {
            DynamicProperty property = property(field, (String) type);
            String entry = entryOf(field);
            if (entry != null) {
                // a field of an entry's rows ("entries") is typed on the rows
                model.getDataEntity().getDynamicObjectCollection(entry).getDynamicObjectType().registerProperty(property);
            } else {
                model.getDataEntityType().registerProperty(property);
            }
        });
    }

    /** The value of the option that a radio button of the form stands for ("radio:value" in "fields"); null when none. */
    public static String radioOption(String formId, String field) {
        JSONObject types = fields.getJSONObject(formId);
        String type = types == null ? null : types.getString(field);
        return type != null && type.startsWith("radio:") ? type.substring(6) : null;
    }

    /** Whether "fields" makes the entity's field multi-language ("lang"). */
    static boolean langField(String entity, String field) {
        JSONObject types = fields.getJSONObject(entity);
        return types != null && "lang".equals(types.getString(field));
    }

    /** The references of the entity's records that "fields" types ("ref:<entity>"): the referenced entity by field. */
    static Map<String, String> references(String entity) {
        Map<String, String> references = new LinkedHashMap<>();
        JSONObject types = fields.getJSONObject(entity);
        if (types != null) {
            types.forEach((field, type) -> {
                if (type instanceof String && ((String) type).startsWith("ref:")) {
                    references.put(field, ((String) type).substring(4));
                }
            });
        }
        return references;
    }

    /** The entry ("entries") whose rows have the field; null for a header field. */
    private static String entryOf(String field) {
        return ENTRY_FIELDS.entrySet().stream().filter(e -> e.getValue().contains(field)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * The entity's metadata as "fields" gives its fields' types (under the entity's name): each typed
     * field a property of the type, or of the rows of its entry ("entries").
     */
    public static void typeEntity(String entity, DynamicObjectType type) {
        JSONObject types = fields.getJSONObject(entity);
        if (types == null) {
            return;
        }
        types.forEach((field, fieldType) -> {
            String entry = entryOf(field);
            DynamicObjectType owner = type;
            if (entry != null) {
                DynamicProperty entryProp = type.getProperty(entry);
                if (!(entryProp instanceof DynamicCollectionProperty)) {
                    entryProp = type.registerProperty(EntryProp.of(entry, type));
                }
                owner = ((DynamicCollectionProperty) entryProp).getItemType();
            }
            owner.registerProperty(property(field, (String) fieldType));
        });
    }

    /** A property of the field of the type that "fields" gives it. */
    private static DynamicProperty property(String field, String type) {
        String[] kind = type.split(":", 2);
        DynamicProperty property;
        switch (kind[0]) {
            case "ref":
                BasedataProp reference = new BasedataProp();
                reference.setBaseEntityId(kind[1]);
                property = reference;
                break;
            case "refs":
                MulBasedataProp references = new MulBasedataProp();
                references.setBaseEntityId(kind[1]);
                property = references;
                break;
            case "lang":
                property = new MuliLangTextProp();
                break;
            case "date":
                property = new DateProp();
                break;
            case "int":
                property = new IntegerProp();
                break;
            case "bool":
            case "radio":
                property = new BooleanProp();
                break;
            case "decimal":
                property = new DecimalProp();
                break;
            case "combo":
            case "mulcombo":
                // a combo's default value (its metadata's) follows the items after "|"
                String[] itemsDefault = kind[1].split("\\|", 2);
                ComboProp combo = "combo".equals(kind[0]) ? new ComboProp() : new MulComboProp();
                if (itemsDefault.length > 1) {
                    combo.setDefValue(itemsDefault[1]);
                }
                for (String item : itemsDefault[0].split(",")) {
                    String[] valueCaption = item.split("=", 2);
                    combo.getComboItems().add(new ValueMapItem(valueCaption[0], new LocaleString(valueCaption[valueCaption.length - 1])));
                }
                property = combo;
                break;
            default:
                throw new IllegalArgumentException("field type not joined to the launcher yet: " + type);
        }
        property.setName(field);
        return property;
    }

    /** The table of an entity (or "entity.field" of a multi-reference's rows) that the input's "tables" names, or null. */
    public static String table(String entity) {
        return tables.getString(entity);
    }

    /** The editors of a form's typed fields, as its layout gives them (the input's "controls" still come first). */
    private static void fieldEditors(String formId, AbstractFormView view) {
        JSONObject types = fields.getJSONObject(formId);
        if (types == null) {
            return;
        }
        types.forEach((field, type) -> {
            String kind = ((String) type).split(":", 2)[0];
            String editor = "ref".equals(kind) ? "BasedataEdit" : "refs".equals(kind) ? "MulBasedataEdit"
                    : "date".equals(kind) ? "DateEdit" : "combo".equals(kind) ? "ComboEdit" : "mulcombo".equals(kind) ? "MulComboEdit"
                    : "lang".equals(kind) ? "TextEdit" : "radio".equals(kind) ? "RadioEdit" : null;
            if (editor != null) {
                view.setControlType(field, "kd.bos.form.field." + editor);
            }
        });
    }

    /** The plug-ins of a form, as the run's input names them. */
    public static List<String> plugins(String formId) {
        return new ArrayList<>(FORMS.getOrDefault(formId, Collections.emptyList()));
    }

    /** What a list does as it opens: its plug-ins set up the filter container, then the list's columns. */
    private static void openList(AbstractFormView view, List<IFormPlugin> plugins) {
        FilterContainerInitArgs filterInit = new FilterContainerInitArgs(new FilterContainerInitEvent(view));
        FILTERS.keySet().forEach(field -> filterInit.getCommonFilterColumns().add(filterColumn(field)));
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).filterContainerInit(filterInit));
        BillList billList = view.getControl(BILL_LIST);
        filterList(billList, filterInit);
        Toolbar toolbar = Toolbar.of(view, LIST_TOOLBAR);
        plugins.stream().filter(p -> p instanceof ItemClickListener).forEach(p -> toolbar.addItemClickListener((ItemClickListener) p));
        billList.createListColumns();
    }

    /** The key of a list form's list control. */
    private static final String BILL_LIST = "billlistap";

    /** Why the open of this show parameter was cancelled, or null. */
    public static String cancelMessage(FormShowParameter parameter) {
        return parameter.getCustomParam(CANCEL_MESSAGE);
    }

    /**
     * One user action on the form: {"set": [field, value(, row)]} (a JSON object becomes a data entity),
     * {"addRow": entry} (the entry toolbar's new row), {"focus": [entry, row]}, {"upload": [attachment panel, [{"name", "url"}, ...]]}, {"click": key},
     * {"itemClick": [toolbar, item]}, {"f7": field} or {"f7": [field, row]} (a reference field's F7 button),
     * {"treeNodeClick" | "treeNodeQuery": [tree, node]}, {"treeNodeCheck": [tree, node, checked]},
     * {"search": [key, text]} ({"search": [key]} on a report's filter), {"tabSelect": [tab, page]},
     * {"rowClick": [grid, row]}, {"cellClick": [grid, row, field]}, {"hyperLinkClick": [grid, field, row]},
     * {"operate": key}, {"confirm": {"callBackId", "result"}}, {"closed": {"actionId", "returnData" | "rows" | "selected" | "objects" with "type"}}, {"close": true};
     * on a list (or a form's bill list): {"select": [pk, ...]}, {"listRowClick": row}, {"listHyperLinkClick": [field, row]}, {"refresh": true}.
     */
    private static void act(AbstractFormView view, JSONObject action) {
        if (actOnRowsOrPages(view, action)) {
            return;
        }
        if (action.containsKey("set")) {
            JSONArray set = action.getJSONArray("set");
            JSONObject types = fields.getJSONObject(view.getFormId());
            // whole numbers go in as Long, as the host gives ids, unless "fields" types the field "int"
            Object value = set.get(1) instanceof JSONObject ? DataStore.toObjectNested(set.getString(0), set.getJSONObject(1).getInnerMap())
                    : types != null && "int".equals(types.getString(set.getString(0))) ? set.get(1) : whole(set.get(1));
            if (set.size() > 2) {
                // the user types into the row's cell: the row becomes its entry's current, selected one, as the click into it does
                String entry = ((AbstractFormDataModel) view.getModel()).focus(set.getString(0), set.getIntValue(2));
                if (entry != null && view.getControl(entry) instanceof EntryGrid) {
                    ((EntryGrid) view.getControl(entry)).selectRows(set.getIntValue(2));
                }
                view.getModel().setValue(set.getString(0), value, set.getIntValue(2));
            } else {
                view.getModel().setValue(set.getString(0), value);
            }
        } else if (action.containsKey("addRow")) {
            view.getModel().createNewEntryRow(action.getString("addRow"));
        } else if (action.containsKey("focus")) {
            JSONArray focus = action.getJSONArray("focus");
            ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(focus.getString(0), focus.getIntValue(1));
        } else if (action.containsKey("upload")) {
            JSONArray upload = action.getJSONArray("upload");
            control(view, upload.getString(0), AttachmentPanel.class).upload(upload.getJSONArray(1).toJavaList(JSONObject.class)
                    .stream().map(Launcher::uploaded).collect(Collectors.toList()));
        } else if (action.containsKey("click")) {
            if (!view.refusesClick(action.getString("click"))) {
                view.getControl(action.getString("click")).click();
            }
        } else if (action.containsKey("f7")) {
            Object f7 = action.get("f7");
            String field = f7 instanceof JSONArray ? ((JSONArray) f7).getString(0) : (String) f7;
            control(view, field, BasedataEdit.class).f7Click(f7 instanceof JSONArray ? ((JSONArray) f7).getIntValue(1) : -1);
        } else if (action.containsKey("itemClick")) {
            JSONArray item = action.getJSONArray("itemClick");
            if (!view.refusesClick(item.getString(1))) {
                Toolbar.of(view, item.getString(0)).itemClick(item.getString(1), item.getString(1));
            }
        } else if (action.containsKey("closed")) {
            JSONObject closed = action.getJSONObject("closed");
            view.closedCallBack(closed.getString("actionId"), returnData(closed));
        } else if (action.containsKey("confirm")) {
            JSONObject confirm = action.getJSONObject("confirm");
            view.answerConfirm(confirm.getString("callBackId"), MessageBoxResult.valueOf(confirm.getString("result")));
        } else if (action.containsKey("treeNodeClick")) {
            JSONArray node = action.getJSONArray("treeNodeClick");
            control(view, node.getString(0), TreeView.class).treeNodeClick(null, node.getString(1));
        } else if (action.containsKey("treeNodeCheck")) {
            JSONArray node = action.getJSONArray("treeNodeCheck");
            control(view, node.getString(0), TreeView.class).treeNodeCheck(null, node.getString(1), node.getBooleanValue(2));
        } else if (action.containsKey("treeNodeQuery")) {
            JSONArray node = action.getJSONArray("treeNodeQuery");
            control(view, node.getString(0), TreeView.class).queryTreeNodeChildren(null, node.getString(1));
        } else if (action.containsKey("search") && view.getControl(action.getJSONArray("search").getString(0)) instanceof ReportFilter) {
            // a report's filter: its search button
            ((ReportFilter) view.getControl(action.getJSONArray("search").getString(0))).search();
        } else if (action.containsKey("search")) {
            JSONArray search = action.getJSONArray("search");
            control(view, search.getString(0), Search.class).search(search.getString(1));
        } else if (action.containsKey("tabSelect")) {
            JSONArray tab = action.getJSONArray("tabSelect");
            control(view, tab.getString(0), Tab.class).selectTab(tab.getString(1));
        } else if (action.containsKey("rowClick")) {
            JSONArray row = action.getJSONArray("rowClick");
            control(view, row.getString(0), EntryGrid.class).entryRowClick(row.getIntValue(1));
        } else if (action.containsKey("cellClick")) {
            JSONArray cell = action.getJSONArray("cellClick");
            control(view, cell.getString(0), EntryGrid.class).cellClick(cell.getIntValue(1), cell.getString(2));
        } else if (action.containsKey("hyperLinkClick")) {
            JSONArray link = action.getJSONArray("hyperLinkClick");
            if (view.getControl(link.getString(0)) instanceof BillList) {
                ((BillList) view.getControl(link.getString(0))).hyperLinkClick(link.getString(1), link.getIntValue(2));
            } else {
                control(view, link.getString(0), EntryGrid.class).hyperLinkClick(link.getString(1), link.getIntValue(2));
            }
        } else if (action.containsKey("select") && view instanceof ListView) {
            ((ListView) view).setSelectedPks(action.getJSONArray("select"));
        } else if (action.containsKey("select")) {
            BillList billList = view.getControl(BILL_LIST);
            billList.putSelectedRows(((JSONArray) whole(action.getJSONArray("select"))).toArray());
        } else if (action.containsKey("listRowClick")) {
            BillList billList = view.getControl(BILL_LIST);
            billList.clickRow(action.getIntValue("listRowClick"));
        } else if (action.containsKey("listHyperLinkClick")) {
            JSONArray link = action.getJSONArray("listHyperLinkClick");
            BillList billList = view.getControl(BILL_LIST);
            billList.hyperLinkClick(link.getString(0), link.getIntValue(1));
        } else if (action.containsKey("refresh")) {
            BillList billList = view.getControl(BILL_LIST);
            billList.refresh();
        } else if (action.containsKey("customEvent")) {
            JSONArray custom = action.getJSONArray("customEvent");
            CustomEventArgs args = new CustomEventArgs(view.getControl(custom.getString(0)), custom.getString(0),
                    custom.getString(1), custom.getString(2));
            view.getPlugIns().forEach(plugin -> plugin.customEvent(args));
        } else if (action.containsKey("spreadCallback")) {
            // the spread's answer to a call that named a call-back: the plug-ins' method of that name gets it
            JSONArray callback = action.getJSONArray("spreadCallback");
            for (IFormPlugin plugin : view.getPlugIns()) {
                try {
                    plugin.getClass().getMethod(callback.getString(0), Object.class).invoke(plugin, plain(callback.get(1)));
                } catch (NoSuchMethodException e) {
                    // another plug-in's call-back
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                }
            }
        } else if (action.containsKey("spreadEvent")) {
            // the client's event of a spread control: its data model service's method of that name gets what it posted
            JSONArray event = action.getJSONArray("spreadEvent");
            Spread spread = control(view, event.getString(0), Spread.class);
            SpreadPostDataInfo posted = new SpreadPostDataInfo();
            for (Object value : event.getJSONArray(2)) {
                posted.getValues().add(new LinkedHashMap<>((Map<String, Object>) plain(value)));
            }
            try {
                Object service = spread.getDataModelService();
                Method method = service.getClass().getMethod(event.getString(1), SpreadEvent.class);
                method.setAccessible(true);  // a plug-in's own service may be an anonymous class
                method.invoke(service, new SpreadEvent(spread, posted));
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("spread event " + event + ": " + e, e);
            }
        } else if (action.containsKey("operate")) {
            view.invokeOperation(action.getString("operate"));
        } else if (action.containsKey("close")) {
            BeforeClosedEvent beforeClosed = new BeforeClosedEvent(view);
            view.getPlugIns().forEach(p -> p.beforeClosed(beforeClosed));
            if (!beforeClosed.isCancel()) {
                view.close();
            }
        } else {
            throw new IllegalArgumentException("action not joined to the launcher yet: " + action);
        }
    }

    /** The fields of each entry (input "entries"); the list's filter columns with the values chosen (input "filters"). */
    private static final Map<String, List<String>> ENTRY_FIELDS = new LinkedHashMap<>();
    private static final Map<String, List<Object>> FILTERS = new LinkedHashMap<>();
    /** The pages of the layout's tabs, in order (input "pages": {tab: [page, ...]}). */
    private static final Map<String, List<String>> PAGES = new LinkedHashMap<>();
    /** The column groups of the layout's report lists, in order (input "columns": {list: [group, ...]}). */
    private static final Map<String, List<String>> REPORT_COLUMNS = new LinkedHashMap<>();
    /** The key of a list form's own toolbar, and of a report form's list. */
    private static final String LIST_TOOLBAR = "toolbarap";
    private static final String REPORT_LIST = "reportlistap";

    /** The product's licence gate's sets of licensed forms, by the application that licenses them, in the gate's order. */
    private static final String[][] LICENSED_FORMS = {{"eb", "EBKEYS"}, {"bgmd", "BGMDKEYS"}, {"bgm", "BGMKEYS"}, {"bgrp", "BGRPKEYS"}, {"bgc", "KEYS"}};

    /** The first application whose licensed forms name the form; null when none does. */
    private static String licensedApp(String formId) {
        try {
            Class<?> gate = Class.forName("kd.epm.eb.formplugin.license.EBLicense");
            for (String[] app : LICENSED_FORMS) {
                Set<?> forms = (Set<?>) gate.getField(app[1]).get(null);
                if (forms.contains(formId)) {
                    return app[0];
                }
            }
        } catch (ReflectiveOperationException e) {
            return null;
        }
        return null;
    }

    private static void loadLayout(JSONObject input) {
        ENTRY_FIELDS.clear();
        PAGES.clear();
        JSONObject pages = input.getJSONObject("pages");
        if (pages != null) {
            pages.forEach((tab, keys) -> PAGES.put(tab, ((JSONArray) keys).toJavaList(String.class)));
        }
        REPORT_COLUMNS.clear();
        JSONObject columns = input.getJSONObject("columns");
        if (columns != null) {
            columns.forEach((list, groups) -> REPORT_COLUMNS.put(list, ((JSONArray) groups).toJavaList(String.class)));
        }
        FILTERS.clear();
        JSONObject entries = input.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((entry, fields) -> ENTRY_FIELDS.put(entry, ((JSONArray) fields).toJavaList(String.class)));
        }
        JSONObject filters = input.getJSONObject("filters");
        if (filters != null) {
            filters.forEach((field, values) -> FILTERS.put(field, (JSONArray) whole(values)));
        }
    }

    /** A common filter column of the list; the values chosen in it are kept by the field (a reference's by its id). */
    private static FilterColumn filterColumn(String field) {
        CommonFilterColumn column = new CommonFilterColumn(field);
        int dot = field.indexOf('.');
        column.getContext().getControlFilters().getFilter(dot > 0 ? field.substring(0, dot) + ".id" : field).addAll(FILTERS.get(field));
        return column;
    }

    /** The list shows the rows whose field has one of the values chosen in a filter column. */
    private static void filterList(BillList billList, FilterContainerInitArgs filterInit) {
        for (FilterColumn column : filterInit.getCommonFilterColumns()) {
            List<Object> chosen = FILTERS.get(column.getFieldName());
            if (chosen != null && !chosen.isEmpty()) {
                // a reference's values are its ids: the host filters on the reference ("model") where a plug-in gave the
                // column its items, else on the reference's id ("handler.id")
                String field = column.getFieldName();
                int dot = field.indexOf('.');
                String property = dot < 0 ? field : field.substring(0, dot) + (column.getComboItems().isEmpty() ? ".id" : "");
                billList.getFilterParameter().getQFilters().add(new QFilter(property, "in", chosen));
            }
        }
    }

    /**
     * The actions on rows and between pages: {"selectRows": [grid, [row, ...]]} selects rows of an entry
     * or a grid; {"receiveMessage": opKey} sends the page the message that another page sends it.
     */
    private static boolean actOnRowsOrPages(AbstractFormView view, JSONObject action) {
        if (action.containsKey("selectRows")) {
            JSONArray select = action.getJSONArray("selectRows");
            int[] rows = select.getJSONArray(1).stream().mapToInt(row -> ((Number) row).intValue()).toArray();
            if (view.getControl(select.getString(0)) instanceof BillList) {
                // a form's bill list: the rows of its current page
                ((BillList) view.getControl(select.getString(0))).selectRows(rows);
            } else {
                control(view, select.getString(0), EntryGrid.class).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
            }
        } else if (action.containsKey("receiveMessage")) {
            String opKey = action.getString("receiveMessage");
            EpbsOperationResult<?> result = view.getService(IConsumerService.class).receiveMessage(new EpbsAppContext(opKey, null));
            DataStore.done("answered " + opKey + ": " + (result.isSuccess() ? "success" : "failed " + result.getMsg()) + ", data " + result.getData());
        } else {
            return false;
        }
        return true;
    }

    /**
     * What a closed form hands back: "rows" as a collection of data entities, "selected" as the selected
     * rows of a list (by primary key), else "returnData" as it is.
     */
    private static Object returnData(JSONObject closed) {
        if (closed.containsKey("rows")) {
            return DataStore.toObjectNested("returnData", new JSONObject().fluentPut("rows", closed.getJSONArray("rows")).getInnerMap())
                    .getDynamicObjectCollection("rows");
        }
        if (closed.containsKey("selected")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (JSONArray) whole(closed.getJSONArray("selected"))) {
                if (pk instanceof Map) {
                    // a row with its data (an F7 that returns all data): its id, number, name and values
                    Map<?, ?> data = (Map<?, ?>) pk;
                    ListSelectedRow row = new ListSelectedRow(data.get("id"));
                    row.setNumber((String) data.get("number"));
                    row.setName((String) data.get("name"));
                    data.forEach((field, value) -> row.getDataMap().put((String) field, value));
                    rows.add(row);
                } else {
                    rows.add(new ListSelectedRow(pk));
                }
            }
            return rows;
        }
        if (closed.containsKey("objects")) {
            // A form that hands back objects of a class (a list of the product's members, say).
            try {
                Class<?> type = Class.forName(closed.getString("type"));
                List<Object> objects = new ArrayList<>();
                for (Object object : closed.getJSONArray("objects")) {
                    objects.add(JSON.parseObject(JSON.toJSONString(object), type, Feature.SupportNonPublicField));
                }
                return objects;
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("closed objects: " + e, e);
            }
        }
        return closed.get("returnData");
    }

    /** A report: its form plug-ins verify the query's parameters, then the query plug-in gives the rows. */
    private static String reportRows(AbstractFormView view, String queryPlugin) {
        ReportQueryParam queryParam = new ReportQueryParam();
        for (IFormPlugin plugin : view.getPlugIns()) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                return "[]";
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        try (DataSet dataSet = ((AbstractReportListDataPlugin) create(queryPlugin)).query(queryParam, null)) {
            for (Row row : dataSet) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
                    values.put(dataSet.getRowMeta().getFieldName(i), row.get(i));
                }
                rows.add(values);
            }
        } catch (Throwable e) {
            throw new IllegalStateException("report query " + queryPlugin + ": " + e, e);
        }
        return rows.toString();
    }

    /** What the job showed on its parent page, and what it cached there. */
    private static void printParent(AbstractFormView parent, Map<String, String> cachedBefore, PrintStream out) {
        for (String line : parent.shown()) {
            out.println("parent " + parent.getFormId() + ": " + line);
        }
        parent.getPageCache().getAll().forEach((key, value) -> {
            if (!value.equals(cachedBefore.get(key))) {
                out.println("parent " + parent.getFormId() + " cached: " + key + " = " + value);
            }
        });
    }

    /** The control with this key, of this class; a key the layout does not type becomes one. */
    private static <T extends Control> T control(AbstractFormView view, String key, Class<T> type) {
        Control control = view.getControl(key);
        if (type.isInstance(control)) {
            return type.cast(control);
        }
        try {
            T typed = type.getDeclaredConstructor().newInstance();
            typed.setKey(key);
            view.createControlIndex(Collections.singletonList(typed));
            return typed;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + key + ": " + e, e);
        }
    }

    /**
     * The host's service that runs client actions on a page: [{"key", "methodName", "postData"}].
     * Answers [{"p": [{"pageId": ...}]}] with the pages that each action opened, or the error.
     */
    private static String batchInvokeAction(String pageId, String actions) {
        AbstractFormView view = (AbstractFormView) AbstractFormView.page(pageId);
        JSONArray result = new JSONArray();
        for (Object item : JSON.parseArray(actions)) {
            JSONObject action = (JSONObject) item;
            List<String> before = RootPageCache.getPageIds(pageId);
            long errors = errors(view);
            JSONArray openedPages = new JSONArray();
            try {
                switch (action.getString("methodName")) {
                    case "updateValue":
                        for (Object change : action.getJSONArray("postData").getJSONArray(1)) {
                            JSONObject value = (JSONObject) change;
                            act(view, new JSONObject().fluentPut("set", value.getIntValue("r") < 0
                                    ? new JSONArray().fluentAdd(value.getString("k")).fluentAdd(value.get("v"))
                                    : new JSONArray().fluentAdd(value.getString("k")).fluentAdd(value.get("v")).fluentAdd(value.getIntValue("r"))));
                        }
                        break;
                    case "click":
                        act(view, new JSONObject().fluentPut("click", action.getString("key")));
                        break;
                    case "close":
                        view.close();
                        break;
                    default:
                        throw new IllegalArgumentException("client action " + action.getString("methodName"));
                }
            } catch (RuntimeException e) {
                result.add(new JSONObject().fluentPut("error", e.getMessage()));
                continue;
            }
            if (errors(view) > errors) {
                String error = view.shown().stream().filter(line -> line.startsWith("error: ")).reduce((a, b) -> b).orElse("");
                result.add(new JSONObject().fluentPut("error", error));
                continue;
            }
            for (String opened : RootPageCache.getPageIds(pageId)) {
                if (!before.contains(opened)) {
                    openedPages.add(new JSONObject().fluentPut("pageId", opened));
                }
            }
            result.add(new JSONObject().fluentPut("p", openedPages));
        }
        return result.toJSONString();
    }

    private static long errors(AbstractFormView view) {
        return view.shown().stream().filter(line -> line.startsWith("error: ")).count();
    }

    /** The bill lists (controls of type BillList) of the form's layout. */
    private static List<String> formBillLists() {
        List<String> keys = new ArrayList<>();
        CONTROLS.forEach((key, type) -> {
            if (BillList.class.getName().equals(type)) {
                keys.add(key);
            }
        });
        return keys;
    }

    private static void print(AbstractFormView view, PrintStream out) {
        out.println("fields: " + view.getModel().getDataEntity());
        if (view instanceof ListView) {
            BillList billList = view.getControl(BILL_LIST);
            out.println("rows: " + billList.packagedRows());
            out.println("selected: " + ((ListView) view).getSelectedPks());
        } else {
            // a form's bill list that lists an entity shows its rows
            for (String key : formBillLists()) {
                BillList billList = view.getControl(key);
                if (billList.getEntityId() != null) {
                    out.println("rows " + key + ": " + billList.currentRows());
                    if (billList.getFocusRowPkId() != null) {
                        out.println("selected " + key + ": " + Arrays.toString(billList.getSelectedRows().getPrimaryKeyValues()));
                    }
                }
            }
        }
        for (String line : view.shown()) {
            out.println(line);
        }
    }

    /**
     * An uploaded file: given with "rows" (the cells of the rows of its first sheet), the host keeps it
     * as an Excel book among the temporary files, and its url is that file's full URL; given with
     * "text", it keeps that text file so, and with "file" (a path) that file of this machine.
     */
    private static Map<String, Object> uploaded(JSONObject item) {
        JSONArray rows = item.getJSONArray("rows");
        if (item.containsKey("text") || item.containsKey("file")) {
            // a text file (its "text") or a file of this machine (its path), kept among the temporary files as well
            Map<String, Object> file = new LinkedHashMap<>(item.getInnerMap());
            byte[] content;
            try {
                content = item.containsKey("text") ? ((String) file.remove("text")).getBytes(StandardCharsets.UTF_8)
                        : Files.readAllBytes(Paths.get((String) file.remove("file")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(item.getString("name"),
                    new ByteArrayInputStream(content), 3600);
            file.put("url", UrlService.getDomainContextUrl() + "/" + url);
            return file;
        }
        if (rows == null) {
            return item.getInnerMap();
        }
        Map<String, Object> file = new LinkedHashMap<>(item.getInnerMap());
        file.remove("rows");
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.size(); r++) {
                JSONArray cells = rows.getJSONArray(r);
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                for (int c = 0; c < cells.size(); c++) {
                    if (cells.get(c) != null) {
                        row.createCell(c).setCellValue(cells.getString(c));
                    }
                }
            }
            book.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(item.getString("name"), new ByteArrayInputStream(out.toByteArray()), 3600);
            file.put("url", UrlService.getDomainContextUrl() + "/" + url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
