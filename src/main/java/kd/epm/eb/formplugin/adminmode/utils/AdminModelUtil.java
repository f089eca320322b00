package kd.epm.eb.formplugin.adminmode.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Admin (maintenance) mode of a model: the model is in it while its latest announcement
 * (eb_announcement_content) is not the one that closes admin mode (isclose). While it is, pages of
 * the model refuse their actions.
 */
public class AdminModelUtil {
    private static final int TITLE_MAX_LENGTH = 50;
    private static final int CONTENT_MAX_LENGTH = 500;

    private AdminModelUtil() {
    }

    /** Whether the model is in admin mode. */
    private static boolean isAdminMode(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return false;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_announcement_content", "id,isclose",
                new QFilter("model", "=", modelId).toArray(), "createdatefield desc", 1);
        return !rows.isEmpty() && !rows.get(0).getBoolean("isclose");
    }

    /** True (with a tip) when the model is in admin mode, so the caller stops. */
    public static boolean checkAdminModeNeedResult(Long modelId, IFormView view) {
        if (!isAdminMode(modelId)) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("体系处于管理员模式，暂不能操作。", "AdminModelUtil_0",
                "epm-eb-formplugin"));
        return true;
    }

    /** Cancels a toolbar item click in admin mode, except the items named in excludeKeys. */
    public static void checkAdminModeBeforeItemClick(BeforeItemClickEvent evt, Long modelId, IFormView view,
            Set<String> excludeKeys) {
        if (excludeKeys != null && excludeKeys.contains(evt.getItemKey())) {
            return;
        }
        if (checkAdminModeNeedResult(modelId, view)) {
            evt.setCancel(true);
        }
    }

    /** Cancels a control's click in admin mode, except the controls named in excludeKeys. */
    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, IFormView view,
            Set<String> excludeKeys) {
        Object source = evt.getSource();
        String key = source instanceof Control ? ((Control) source).getKey() : null;
        if (excludeKeys != null && key != null && excludeKeys.contains(key)) {
            return;
        }
        if (checkAdminModeNeedResult(modelId, view)) {
            evt.setCancel(true);
        }
    }

    /** Whether the announcement's title and content are filled and not too long (a tip says which not). */
    public static boolean checkTitleAndContentLength(IFormView view, IDataModel model) {
        String title = text(model.getValue("title"));
        String content = text(model.getValue("content"));
        if (title.trim().isEmpty() || content.trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请填写标题和内容。", "AdminModelUtil_1", "epm-eb-formplugin"));
            return false;
        }
        if (title.length() > TITLE_MAX_LENGTH) {
            view.showTipNotification(ResManager.loadResFormat("标题不能超过%1个字符。", "AdminModelUtil_2",
                    "epm-eb-formplugin", TITLE_MAX_LENGTH));
            return false;
        }
        if (content.length() > CONTENT_MAX_LENGTH) {
            view.showTipNotification(ResManager.loadResFormat("内容不能超过%1个字符。", "AdminModelUtil_3",
                    "epm-eb-formplugin", CONTENT_MAX_LENGTH));
            return false;
        }
        return true;
    }

    private static String text(Object value) {
        if (value instanceof ILocaleString) {
            String local = ((ILocaleString) value).getLocaleValue();
            return local == null ? "" : local;
        }
        return value == null ? "" : value.toString();
    }
}
