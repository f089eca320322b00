package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.permission.EBPermission;

/** Helpers shared by the plug-ins: error handling, single-value queries, texts of tree nodes. */
public class CommonServiceHelper {
    public static final Log log = LogFactory.getLog(CommonServiceHelper.class);

    /**
     * A business exception goes on to the host, which shows it and stops the step (a save is not
     * done); any other error is logged and its message shown on the plug-in's view.
     */
    public static void dealException(Object plugin, String where, Throwable e) {
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        }
        log.error(where, e);
        IFormView view = null;
        if (plugin instanceof IFormView) {
            view = (IFormView) plugin;
        } else if (plugin instanceof AbstractFormPlugin) {
            view = ((AbstractFormPlugin) plugin).getView();
        }
        if (view != null) {
            String message = e.getMessage() != null ? e.getMessage()
                    : ResManager.loadKDString("操作失败：%1", "CommonServiceHelper_0", "epm-eb-common", e.getClass().getSimpleName());
            view.showErrorNotification(message);
        }
    }

    public static String getStackTraceStr(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /**
     * The value of one field of the first record whose filter fields (comma separated) have the
     * given values, or null.
     */
    public static Object getValueFromDB(String entity, String field, String filterFields, Object[] values) {
        String[] keys = filterFields.split(",");
        QFilter[] filters = new QFilter[keys.length];
        for (int i = 0; i < keys.length; i++) {
            filters[i] = new QFilter(keys[i].trim(), "=", values[i]);
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, filters);
        return row == null ? null : row.get(field.trim());
    }

    /** The first record whose key field has the value, with the selected fields, or null. */
    public static DynamicObject getDynamicObject(String entity, String keyField, Object value, String selectFields) {
        return QueryServiceHelper.queryOne(entity, selectFields, new QFilter(keyField, "=", value).toArray());
    }

    /** The text of a tree node: the number, the name, or both, as the show type asks. */
    public static String buildShowText(String number, String name, ShowTypeEnum showType) {
        if (showType == ShowTypeEnum.NUMBER) {
            return number;
        }
        if (showType == ShowTypeEnum.NAME) {
            return name;
        }
        return number + " " + name;
    }

    public static int[] changeIntArrays(List<Integer> values) {
        int[] array = new int[values == null ? 0 : values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /** Logs a value under a name. */
    public static void handleLog(Log log, String name, String value) {
        log.info(name + ": " + value);
    }

    /** The view that opened the view, or the view itself when it has none. */
    public static IFormView getParentView(IFormView view) {
        IFormView parent = view.getParentView();
        return parent == null ? view : parent;
    }

    /**
     * Hands each combination of the Cartesian product of the groups to the visitor, in order;
     * when the visitor answers true, no further combination is made.
     */
    public static void buildDescartes(List<List<Object>> groups, Predicate<List<Object>> visitor) {
        if (groups == null || groups.isEmpty()) {
            return;
        }
        descartes(groups, 0, new ArrayList<>(), visitor);
    }

    private static boolean descartes(List<List<Object>> groups, int depth, List<Object> current, Predicate<List<Object>> visitor) {
        if (depth == groups.size()) {
            return visitor.test(new ArrayList<>(current));
        }
        for (Object item : groups.get(depth)) {
            current.add(item);
            boolean stop = descartes(groups, depth + 1, current, visitor);
            current.remove(current.size() - 1);
            if (stop) {
                return true;
            }
        }
        return false;
    }

    /** The rest of the data set's rows, each as a map of field (lower case, as its callers read the aliases) to value. */
    public static List<Map<String, Object>> transDataSet(DataSet dataSet) {
        List<Map<String, Object>> rows = new LinkedList<>();
        if (dataSet == null) {
            return rows;
        }
        RowMeta meta = dataSet.getRowMeta();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                map.put(meta.getFieldName(i).toLowerCase(Locale.ROOT), row.get(i));
            }
            rows.add(map);
        }
        return rows;
    }

    /** Shows the errors, one a line, under the title. */
    public static void showErrorInfoForm(IFormView view, List<String> errors, String title) {
        view.showMessage(title, String.join("\n", errors), MessageTypes.Default);
    }

    /** Shows the errors, one a line, under the caption and the title. */
    public static void showErrorInfoFormWithTitle(IFormView view, List<String> errors, String caption, String title) {
        view.showMessage(caption + (title == null || title.isEmpty() ? "" : ": " + title), String.join("\n", errors),
                MessageTypes.Default);
    }

    /** As showErrorInfoFormWithTitle; failed: the errors are failures (shown as such). */
    public static void showErrorInfoFormWithTitle(IFormView view, List<String> errors, String caption, String title,
            boolean failed) {
        if (failed) {
            view.showErrorNotification(caption + (title == null || title.isEmpty() ? "" : ": " + title));
        }
        showErrorInfoFormWithTitle(view, errors, caption, title);
    }

    /** The app of the view's form for the model (in the report app, or without app: the model's app). */
    public static String getBizAppId4BGRP(IFormView view, Long modelId) {
        return new EBPermission() {
            @Override
            public Long getModelId() {
                return modelId;
            }

            @Override
            public IFormView getView() {
                return view;
            }
        }.getBizAppId4BGRP();
    }
}
