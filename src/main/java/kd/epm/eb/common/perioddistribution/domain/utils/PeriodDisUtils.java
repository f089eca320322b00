package kd.epm.eb.common.perioddistribution.domain.utils;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.bos.dataentity.resource.ResManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;

/**
 * The period distribution panel's bookkeeping: its page ids, the sign of each report process
 * that has distribution state, and that state (the page context) kept as JSON in the page cache.
 */
public final class PeriodDisUtils {

    /** Parent page cache key of the page id of the panel currently shown. */
    private static final String PAGE_ID_KEY = "perioddistribution_page_id";
    private static final String FLOAT_SUFFIX = "_float";
    private static final String SIGN_PREFIX = "perdis_sign_";
    private static final String CONTEXT_PREFIX = "perdis_context_";

    private PeriodDisUtils() {
    }

    /** The page id of the docked panel of the process. */
    public static String getCacheIdString(Long processId) {
        return "perdis" + processId;
    }

    /** The docked panel's page id for a page id that may be the floating window's. */
    public static String getRightPageIdString(String pageId) {
        return pageId != null && pageId.endsWith(FLOAT_SUFFIX) ? pageId.substring(0, pageId.length() - FLOAT_SUFFIX.length()) : pageId;
    }

    /** The view of the page, or null. */
    public static IFormView getByPageIdFormView(IFormView view, String pageId) {
        return view == null || pageId == null || pageId.isEmpty() ? null : view.getView(pageId);
    }

    /** The panel (docked or floating) the view shows now, or null. */
    public static IFormView getRightPanelFormView(IFormView view) {
        return view == null ? null : getByPageIdFormView(view, view.getPageCache().get(PAGE_ID_KEY));
    }

    /** Whether the panel's view is the floating window. */
    public static boolean isFloatBoolean(IFormView view) {
        return view != null && view.getPageId() != null && view.getPageId().endsWith(FLOAT_SUFFIX);
    }

    public static void addProcessIdSign(IPageCache pageCache, Long processId) {
        pageCache.put(SIGN_PREFIX + processId, "1");
    }

    public static boolean containProcessIdSign(IPageCache pageCache, String processId) {
        return pageCache.get(SIGN_PREFIX + processId) != null;
    }

    public static void removeProcessIdSign(IPageCache pageCache, String processId) {
        pageCache.remove(SIGN_PREFIX + processId);
    }

    /** Keeps the context under its process. */
    public static void cachePeriodDisPageContext(IPageCache pageCache, PeriodDisPageContext context) {
        pageCache.put(CONTEXT_PREFIX + context.getProcessIdLong(), JSON.toJSONString(context));
    }

    /** The context kept for the process, or null. */
    public static PeriodDisPageContext getPeriodDisPageContext(IPageCache pageCache, Object processId) {
        String json = pageCache.get(CONTEXT_PREFIX + processId);
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, PeriodDisPageContext.class);
    }

    public static void removePeriodDisPageContext(IPageCache pageCache, String processId) {
        pageCache.remove(CONTEXT_PREFIX + processId);
    }

    /** The reasons the selected cells cannot be distributed, one per line; empty when there are none. */
    public static String getMessageString(List<PeriodDisNotLeafPojo> pojos) {
        StringBuilder sb = new StringBuilder();
        if (pojos != null) {
            for (PeriodDisNotLeafPojo pojo : pojos) {
                String reason = pojo.getReasonString();
                if (reason != null && !reason.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(reason);
                }
            }
        }
        return sb.toString();
    }

    /** The row of the selected cell in the context's list; the first row when none (or an unknown one) is selected. */
    public static int getRowIndexInt(PeriodDisPageContext context) {
        List<PeriodDisNotLeafPojo> list = context.getPeriodDisNotLeafPojoList();
        Long selected = context.getSelectedIdLong();
        if (list != null && selected != null) {
            for (int i = 0; i < list.size(); i++) {
                if (selected.equals(list.get(i).getIdLong())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * What a distributed figure is: "dimension name: member name" of each dimension of its cell
     * (in the order of the cell's members), joined by "; "; a member the model lacks shows its number.
     */
    public static String getDimensioninformationString(IModelCacheHelper modelCacheHelper, PeriodDisNotLeafPojo pojo) {
        Map<String, String> members = pojo.getDimensionMemberNumberStringMap();
        List<String> parts = new ArrayList<>();
        if (members != null) {
            for (Map.Entry<String, String> entry : members.entrySet()) {
                Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                Member member = dimension == null ? null : dimension.getMember(entry.getValue());
                parts.add((dimension == null ? entry.getKey() : dimension.getName()) + ": "
                        + (member == null ? entry.getValue() : member.getName()));
            }
        }
        return String.join("; ", parts);
    }

    /** Writes the operation log of the view's form. */
    public static void writeLog(String opKey, MultiLangEnumBridge opName, IFormView view) {
        String appId = view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
        OperationLogUtil.log(appId, view.getEntityId(), null, opKey, opName);
    }

    /** The items of the report pages that reload the report's data. */
    private static final List<String> RELOAD_ITEMS = Arrays.asList("save", "refresh", "btn_refresh", "btn_import_data", "currency_convert");

    /**
     * Before an item of a report page runs: an item that reloads the data of the report shown
     * ends its period distribution (the report's sign and context), which is worked out anew.
     */
    public static void checkPeriodDistributionItemKey(AbstractFormPlugin plugin, String itemKey) {
        if (plugin == null || plugin.getView() == null || !RELOAD_ITEMS.contains(itemKey)) {
            return;
        }
        IPageCache pageCache = plugin.getView().getPageCache();
        String processId = pageCache.get("current_report_id");
        if (processId != null && containProcessIdSign(pageCache, processId)) {
            removeProcessIdSign(pageCache, processId);
            removePeriodDisPageContext(pageCache, processId);
        }
    }

    /**
     * Whether the cell may take a distribution: each member of the dimensions exists in the
     * dimension's view and is a leaf; else the reason goes on the entry.
     */
    public static boolean usefulCellBoolean(IModelCacheHelper modelCacheHelper, Map<String, Long> dimensionViewMap, List<String> dimensionNumbers,
                                            Map<String, String> cellMembers, PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        for (String dimNumber : dimensionNumbers) {
            String number = cellMembers.get(dimNumber);
            if (number == null) {
                continue;
            }
            Member member = modelCacheHelper.getMember(dimNumber, dimensionViewMap == null ? null : dimensionViewMap.get(dimNumber), number);
            if (member == null) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("成员%1不存在。", "PeriodDisUtils_0", "epm-eb-common", number));
                return false;
            }
            if (!member.isLeaf() && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("成员%1（%2）不是明细成员。", "PeriodDisUtils_1", "epm-eb-common",
                        member.getName(), number));
                return false;
            }
        }
        return true;
    }
}
