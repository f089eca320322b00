package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.FloatRows.FloatRow;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The order of the floating rows of a fixed report: by the sort the user chose for an area (its
 * dimensions in turn, each ascending or descending in the order of the dimension's members), or by
 * default in the order the report's floating rows were saved, new rows after them.
 */
public class FixReportSortUtils {

    /** The sub items of the report's context menu item "showSortMenu": the report's methods of the same names. */
    public static List<Map<String, String>> getSubMenus() {
        List<Map<String, String>> menus = new ArrayList<>(3);
        menus.add(subMenu("orderByAsc", ResManager.loadKDString("升序", "FixReportSortUtils_1", "epm-eb-formplugin")));
        menus.add(subMenu("orderByDesc", ResManager.loadKDString("降序", "FixReportSortUtils_2", "epm-eb-formplugin")));
        menus.add(subMenu("orderByCustom", ResManager.loadKDString("自定义排序", "FixReportSortUtils_3", "epm-eb-formplugin")));
        return menus;
    }

    private static Map<String, String> subMenu(String key, String text) {
        Map<String, String> menu = new LinkedHashMap<>(2);
        menu.put("key", key);
        menu.put("text", text);
        return menu;
    }

    /**
     * Sorts the floating rows of each area by the sort kept for the area (area index to its sort
     * dimensions: dimnumber, levelCombo "1" descending, else ascending, in the order of seq, or
     * of index for custom ones); an area without one keeps the default order.
     */
    public static void sortByPageConfig(List<FloatRows> floatRows, Map<String, List<Map<String, Object>>> sortInfoMap,
                                        ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, List<FloatRows> floatMemberInfo) {
        for (int i = 0; i < floatRows.size(); i++) {
            FloatRows rows = floatRows.get(i);
            List<Map<String, Object>> sorts = sortInfoMap.get(rows.getNumber());
            if (sorts == null || sorts.isEmpty() || rows.getFloatDims() == null) {
                defaultSort(floatRows, floatMemberInfo, i, templateModel);
                continue;
            }
            List<Map<String, Object>> ordered = new ArrayList<>(sorts);
            ordered.sort(Comparator.comparingInt(FixReportSortUtils::sortIndex));
            Long bizModelId = templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getBizModel();
            Comparator<FloatRow> comparator = null;
            for (Map<String, Object> sort : ordered) {
                int dimIndex = rows.getFloatDims().indexOf(String.valueOf(sort.get("dimnumber")));
                if (dimIndex < 0) {
                    continue;
                }
                String dimNumber = rows.getFloatDims().get(dimIndex);
                Map<String, List<Integer>> orders = new HashMap<>(16);
                Comparator<FloatRow> one = (a, b) -> compareOrder(
                        memberOrder(orders, modelCacheHelper, bizModelId, dimNumber, a.getColItems().get(dimIndex)),
                        memberOrder(orders, modelCacheHelper, bizModelId, dimNumber, b.getColItems().get(dimIndex)));
                if ("1".equals(String.valueOf(sort.get("levelCombo")))) {
                    one = one.reversed();
                }
                comparator = comparator == null ? one : comparator.thenComparing(one);
            }
            if (comparator != null) {
                rows.getFloatRows().sort(comparator);
            }
        }
    }

    /**
     * Puts the floating rows of the i-th float range in the order they were saved in (the saved
     * rows of the same area and range); rows not saved follow in their order.
     */
    public static void defaultSort(List<FloatRows> floatRows, List<FloatRows> floatMemberInfo, int i, ITemplateModel templateModel) {
        if (floatMemberInfo == null || i >= floatRows.size()) {
            return;
        }
        FloatRows rows = floatRows.get(i);
        FloatRows saved = null;
        for (FloatRows info : floatMemberInfo) {
            if (info.getNumber() != null && info.getNumber().equals(rows.getNumber()) && info.getSeq() == rows.getSeq()) {
                saved = info;
                break;
            }
        }
        if (saved == null || saved.getFloatRows() == null) {
            return;
        }
        Map<List<String>, Integer> savedOrder = new HashMap<>(saved.getFloatRows().size());
        for (FloatRow row : saved.getFloatRows()) {
            savedOrder.putIfAbsent(row.getColItems(), savedOrder.size());
        }
        rows.getFloatRows().sort(Comparator.comparingInt(row -> savedOrder.getOrDefault(row.getColItems(), Integer.MAX_VALUE)));
    }

    private static int sortIndex(Map<String, Object> sort) {
        Object index = Boolean.TRUE.equals(sort.get("custom")) ? sort.get("index") : sort.get("seq");
        return index instanceof Number ? ((Number) index).intValue() : 0;
    }

    /** The member's place in its dimension: the sequence numbers from the root down to it; empty for an unknown member. */
    private static List<Integer> memberOrder(Map<String, List<Integer>> orders, IModelCacheHelper modelCacheHelper, Long bizModelId,
                                             String dimNumber, String memberNumber) {
        return orders.computeIfAbsent(memberNumber, number -> {
            List<Integer> order = new ArrayList<>();
            Member member = bizModelId == null ? modelCacheHelper.getMemberByAnyView(dimNumber, number)
                    : modelCacheHelper.getMemberByAnyView(bizModelId, dimNumber, number);
            for (Member m = member; m != null; m = m.getParent()) {
                order.add(0, m.getSeq());
            }
            return order;
        });
    }

    private static int compareOrder(List<Integer> a, List<Integer> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = Integer.compare(a.get(i), b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }
}
