package kd.epm.eb.formplugin.customstatustab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;

/**
 * A page with status tab controls (custom controls showing one tab per open report, with its
 * status). The page says what each control shows at first (fillInitTabsInfo); this keeps what each
 * control shows in the page cache and sends every change to the control on the client as
 * {"method": ..., "args": ...}.
 */
public interface ICustomStatusTabAp {

    String CACHE_PREFIX = "customStatusTabAp_";
    String EVENT_STATUS_TAB_CLOSE = "statusTabClose";
    String EVENT_CLOSE_TABS = "closeTabs";

    IFormView getView();

    /** What each status tab control (by key) shows when the page opens. */
    Map<String, CustomStatusTabAp> fillInitTabsInfo();

    /** The user selected a tab of the control; nothing by default. */
    default void statusTabSelected(String cusControlKey, String statusTabId) {
    }

    /** Tabs of the control were deleted; nothing by default. */
    default void afterDelStatusTabs(String controlKey) {
    }

    /** The user closed tabs of the control; nothing by default. */
    default void statusTabCloseClick(String cusControlKey, Set<String> tabIds) {
    }

    /**
     * Handles an event of a status tab control: a tab selected (statusTabSelected, the tab id),
     * tabs closed by the user (statusTabClose, their ids) or closed by the page (closeTabs,
     * [{"id": ...}]).
     */
    default void statusTabCustomEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        if (CustomEventEnum.STATUS_TAB_SELECTED.getEventName().equals(name)) {
            CustomStatusTabAp info = getCustomStatusTabInfo(controlKey);
            info.setFocusTabId(args);
            cacheCustomStatusTabInfo(controlKey, info);
            statusTabSelected(controlKey, args);
        } else if (EVENT_STATUS_TAB_CLOSE.equals(name)) {
            statusTabCloseClick(controlKey, parseTabIds(args));
        } else if (EVENT_CLOSE_TABS.equals(name)) {
            Set<String> ids = parseTabIds(args);
            String focus = getCurSelStatusTabId(controlKey);
            closeStatusTabs(controlKey, ids, focus != null && ids.contains(focus) ? null : focus);
        }
    }

    /** Tab ids from an event: a JSON array of ids or of {"id": ...}, or ids joined by ",". */
    static Set<String> parseTabIds(String args) {
        Set<String> ids = new LinkedHashSet<>(4);
        if (args == null || args.trim().isEmpty()) {
            return ids;
        }
        String text = args.trim();
        if (text.startsWith("[")) {
            for (Object item : JSON.parseArray(text)) {
                if (item instanceof JSONObject) {
                    ids.add(((JSONObject) item).getString("id"));
                } else if (item != null) {
                    ids.add(item.toString());
                }
            }
        } else {
            for (String id : text.split(",")) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** Fills every status tab control of the page with its first tabs. */
    default void initStatusTabAp() {
        Map<String, CustomStatusTabAp> infos = fillInitTabsInfo();
        if (infos == null) {
            return;
        }
        for (Map.Entry<String, CustomStatusTabAp> entry : infos.entrySet()) {
            CustomStatusTabAp info = entry.getValue() == null ? new CustomStatusTabAp() : entry.getValue();
            cacheCustomStatusTabInfo(entry.getKey(), info);
            sendToStatusTab(entry.getKey(), "init", info);
        }
    }

    default boolean curCustomInitialized(String cusControlKey) {
        return getView().getPageCache().get(CACHE_PREFIX + cusControlKey) != null;
    }

    /** What the control shows now; empty when it was never filled. */
    default CustomStatusTabAp getCustomStatusTabInfo(String cusControlKey) {
        String json = getView().getPageCache().get(CACHE_PREFIX + cusControlKey);
        if (json == null) {
            return new CustomStatusTabAp();
        }
        CustomStatusTabAp info = SerializationUtils.fromJsonString(json, CustomStatusTabAp.class);
        return info == null ? new CustomStatusTabAp() : info;
    }

    default CustomStatusTab getCustomStatusTabItemInfo(String cusControlKey, String statusTabId) {
        return getCustomStatusTabInfo(cusControlKey).getStatusTabByTabId(statusTabId);
    }

    default String getCurSelStatusTabId(String cusControlKey) {
        return getCustomStatusTabInfo(cusControlKey).getFocusTabId();
    }

    /** Replaces one tab of the control (matched by id) and focuses focusTabId. */
    default void updateStatusTabs(String cusControlKey, CustomStatusTab tab, String focusTabId) {
        Set<CustomStatusTab> tabs = new HashSet<>(1);
        if (tab != null) {
            tabs.add(tab);
        }
        updateStatusTabs(cusControlKey, tabs, focusTabId);
    }

    /** Replaces the tabs of the control that have these tabs' ids and focuses focusTabId. */
    default void updateStatusTabs(String cusControlKey, Set<CustomStatusTab> tabs, String focusTabId) {
        CustomStatusTabAp info = getCustomStatusTabInfo(cusControlKey);
        List<CustomStatusTab> current = info.getCustomStatusTabs();
        if (tabs != null) {
            for (CustomStatusTab tab : tabs) {
                for (int i = 0; i < current.size(); i++) {
                    if (current.get(i).getTabId() != null && current.get(i).getTabId().equals(tab.getTabId())) {
                        current.set(i, tab);
                    }
                }
            }
        }
        if (focusTabId != null) {
            info.setFocusTabId(focusTabId);
        }
        cacheCustomStatusTabInfo(cusControlKey, info);
        Map<String, Object> args = new HashMap<>(2);
        args.put("tabs", tabs == null ? new ArrayList<>() : new ArrayList<>(tabs));
        args.put("focusTabId", info.getFocusTabId());
        sendToStatusTab(cusControlKey, "updateTabs", args);
    }

    /** Removes these tabs from the control and focuses activeTabKey. */
    default void closeStatusTabs(String cusControlKey, Set<String> tabIds, String activeTabKey) {
        CustomStatusTabAp info = getCustomStatusTabInfo(cusControlKey);
        if (tabIds != null) {
            info.getCustomStatusTabs().removeIf(tab -> tabIds.contains(tab.getTabId()));
        }
        if (activeTabKey != null || (tabIds != null && tabIds.contains(info.getFocusTabId()))) {
            info.setFocusTabId(activeTabKey);
        }
        cacheCustomStatusTabInfo(cusControlKey, info);
        Map<String, Object> args = new HashMap<>(2);
        args.put("tabIds", tabIds == null ? new ArrayList<>() : new ArrayList<>(tabIds));
        args.put("focusTabId", info.getFocusTabId());
        sendToStatusTab(cusControlKey, "closeTabs", args);
        afterDelStatusTabs(cusControlKey);
    }

    /** Shows these tabs instead of the control's former ones. */
    default void statusTabReLoad(String cusControlKey, List<CustomStatusTab> tabs, String focusTabId) {
        CustomStatusTabAp info = new CustomStatusTabAp();
        info.setCustomStatusTabs(tabs == null ? null : new ArrayList<>(tabs));
        info.setFocusTabId(focusTabId);
        cacheCustomStatusTabInfo(cusControlKey, info);
        sendToStatusTab(cusControlKey, "reload", info);
    }

    default void focusStatusTab(String cusControlKey, String statusTabId) {
        CustomStatusTabAp info = getCustomStatusTabInfo(cusControlKey);
        info.setFocusTabId(statusTabId);
        cacheCustomStatusTabInfo(cusControlKey, info);
        invokeFrontMethod(FrontMethodEnum.FOCUS_STATUS_TAB, cusControlKey, statusTabId, null, null);
    }

    /** Whether the two tab lists differ in their tab ids (not only in names or states). */
    default boolean compareTabIdsChange(List<CustomStatusTab> targetTabs, List<CustomStatusTab> sourceTabs) {
        return !tabIds(targetTabs).equals(tabIds(sourceTabs));
    }

    /** Calls a method of the control on the client, with up to three arguments. */
    default void invokeFrontMethod(FrontMethodEnum method, String cusControlKey, Object firstParam, Object secondParam, Object thirdParam) {
        List<Object> args = new ArrayList<>(3);
        args.add(firstParam);
        if (secondParam != null || thirdParam != null) {
            args.add(secondParam);
            args.add(thirdParam);
        }
        sendToStatusTab(cusControlKey, method.getMethodName(), args);
    }

    /** Keeps what the control shows in the page cache. */
    default void cacheCustomStatusTabInfo(String cusControlKey, CustomStatusTabAp info) {
        IPageCache pageCache = getView().getPageCache();
        pageCache.put(CACHE_PREFIX + cusControlKey, SerializationUtils.toJsonString(info));
    }

    /** Sends one call to the control on the client; a page without the control sends nothing. */
    default void sendToStatusTab(String cusControlKey, String method, Object args) {
        Object control = getView().getControl(cusControlKey);
        if (control instanceof CustomControl) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("method", method);
            data.put("args", args);
            ((CustomControl) control).setData(data);
        }
    }

    static List<String> tabIds(Collection<CustomStatusTab> tabs) {
        List<String> ids = new ArrayList<>(tabs == null ? 0 : tabs.size());
        if (tabs != null) {
            for (CustomStatusTab tab : tabs) {
                ids.add(tab.getTabId());
            }
        }
        return ids;
    }
}
