package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/** Helpers of the report forms: the members of a cell, data unit names, dimension relations kept in the page cache. */
public class ReportHelper {

    private static final String DIM_RELATION_CACHE = "dimRelation_";
    private static final String DIM_MEM_RELATION_CACHE = "dimMemRelation_";

    /** The member of each dimension at a cell: page members, then the row's and the column's members. */
    public static Map<String, String> getMemberMapByCell(IEbSpreadManager manager, int row, int col) {
        Map<String, String> members = new LinkedHashMap<>();
        if (manager == null) {
            return members;
        }
        for (Map.Entry<String, PageViewDimMember> e : manager.getPageViewDims().entrySet()) {
            members.put(e.getKey(), e.getValue() == null ? null : e.getValue().getNumber());
        }
        for (CellDimMember m : manager.getRowpartitionDimMemsByRow(row).values()) {
            members.put(m.getDimNumber(), m.getDimMemberNumber());
        }
        for (CellDimMember m : manager.getColpartitionDimMemsByCol(col).values()) {
            members.put(m.getDimNumber(), m.getDimMemberNumber());
        }
        return members;
    }

    /** The members of a cell of a fixed report: page members, then those of the area that holds the cell (its page, row and column members). */
    public static Map<String, String> getMemberMapByCellFix(IEbSpreadManager manager, int row, int col) {
        Map<String, String> members = getMemberMapByCell(manager, row, col);
        AreaInfo area = manager == null ? null : manager.getAreaInfoByRowCol(row, col);
        if (area == null) {
            return members;
        }
        MultiAreaManager areaManager = area.getMultiAreaManager();
        areaManager.getAreaPageViewDims().forEach((dim, member) -> members.put(dim, member == null ? null : member.getNumber()));
        for (CellDimMember m : areaManager.getRowpartitionDimMemsByRow(area.getRelativerow()).values()) {
            members.put(m.getDimNumber(), m.getDimMemberNumber());
        }
        for (CellDimMember m : areaManager.getColpartitionDimMemsByCol(area.getRelativecol()).values()) {
            members.put(m.getDimNumber(), m.getDimMemberNumber());
        }
        return members;
    }

    /** The position of each dimension number in the array. */
    public static Map<String, Integer> getDimensionIntegerMap(String[] dimNumbers) {
        Map<String, Integer> index = new LinkedHashMap<>();
        if (dimNumbers != null) {
            for (int i = 0; i < dimNumbers.length; i++) {
                index.put(dimNumbers[i], i);
            }
        }
        return index;
    }

    /** The name of a data unit (ten to the unit's power of yuan). */
    public static String getDataUnitName(int unit) {
        switch (unit) {
            case 0:
                return ResManager.loadKDString("元", "ReportHelper_0", "epm-eb-spread");
            case 2:
                return ResManager.loadKDString("百元", "ReportHelper_2", "epm-eb-spread");
            case 3:
                return ResManager.loadKDString("千元", "ReportHelper_3", "epm-eb-spread");
            case 4:
                return ResManager.loadKDString("万元", "ReportHelper_4", "epm-eb-spread");
            case 6:
                return ResManager.loadKDString("百万元", "ReportHelper_6", "epm-eb-spread");
            case 7:
                return ResManager.loadKDString("千万元", "ReportHelper_7", "epm-eb-spread");
            case 8:
                return ResManager.loadKDString("亿元", "ReportHelper_8", "epm-eb-spread");
            default:
                return "10^" + unit;
        }
    }

    /** The background colors of ranges sent by the spread: a JSON list (or map) of {"range"/"r,c": color}. */
    public static Map<String, String> parseRangeBackColor(Object params) {
        Map<String, String> colors = new LinkedHashMap<>();
        if (params == null) {
            return colors;
        }
        Object parsed = params instanceof String ? JSON.parse((String) params) : JSON.toJSON(params);
        if (parsed instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) parsed).entrySet()) {
                colors.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        } else if (parsed instanceof JSONArray) {
            for (Object item : (JSONArray) parsed) {
                if (item instanceof JSONObject) {
                    JSONObject o = (JSONObject) item;
                    String key = o.containsKey("range") ? o.getString("range") : o.getString("r") + "," + o.getString("c");
                    colors.put(key, o.getString("color") != null ? o.getString("color") : o.getString("backColor"));
                }
            }
        }
        return colors;
    }

    /** The ids of the dimension relations of a report process, kept in the page cache. */
    public static List<Long> getDimRelation(IFormView view, Long reportProcessId) {
        List<Long> ids = new ArrayList<>();
        String json = view == null ? null : view.getPageCache().get(DIM_RELATION_CACHE + reportProcessId);
        if (json != null) {
            for (Object id : JSON.parseArray(json)) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }

    /** The allowed members of each dimension under the dimension relations of a report process, kept in the page cache. */
    public static Map<String, Set<String>> getDimRelationMap(IFormView view, Long reportProcessId) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        String json = view == null ? null : view.getPageCache().get(DIM_MEM_RELATION_CACHE + reportProcessId);
        if (json != null) {
            JSONObject o = JSON.parseObject(json);
            for (String dim : o.keySet()) {
                result.put(dim, new LinkedHashSet<>(o.getJSONArray(dim).toJavaList(String.class)));
            }
        }
        return result;
    }

    public static void removeDimRelationCache(IPageCache pageCache, Long reportProcessId) {
        if (pageCache != null) {
            pageCache.remove(DIM_RELATION_CACHE + reportProcessId);
        }
    }

    public static void removeDimMemRelationCache(IPageCache pageCache, Long reportProcessId) {
        if (pageCache != null) {
            pageCache.remove(DIM_MEM_RELATION_CACHE + reportProcessId);
        }
    }

    /** The report process to show: the given one, else the one the query info finds. */
    public static Long getVrRptProcessId(Long reportProcessId, IEbSpreadManager manager, RptProcessQInfo info) {
        if (reportProcessId != null && reportProcessId != 0L) {
            return reportProcessId;
        }
        return manager == null ? null : manager.getReportProcessId();
    }

    /** The report process to show for an approval bill (the bill does not change the process here). */
    public static Long getVrRptProcessId(Long reportProcessId, Long approveBillId, IEbSpreadManager manager, RptProcessQInfo info) {
        return getVrRptProcessId(reportProcessId, manager, info);
    }

    /** Whether the report scheme assignment is closed (entity eb_schemeassign, status "C"). */
    public static boolean isRptSchemeClosed(Long schemeAssignId) {
        if (schemeAssignId == null || schemeAssignId == 0L) {
            return false;
        }
        DynamicObject assign = BusinessDataServiceHelper.loadSingle(schemeAssignId, "eb_schemeassign");
        return assign != null && "C".equals(assign.getString("status"));
    }

    /** Shows the long name/number switches of the form only when the model has them (nothing to hide here). */
    public static void setLongNameNumDisVisible(Long modelId, IFormView view) {
        if (view != null) {
            view.setVisible(modelId != null, "longnumber", "longname");
        }
    }

    /** The members key of a cell: its members in the order of the dimension numbers. */
    public static MembersKey getMembersKey(String[] dimNumbers, Map<String, String> members) {
        Object[] values = new Object[dimNumbers.length];
        for (int i = 0; i < dimNumbers.length; i++) {
            values[i] = members.get(dimNumbers[i]);
        }
        return new MembersKey(values);
    }

    /** The report process whose approval locks apply: the one kept for the approval bill, else the spread manager's. */
    public static String getReportProcessId4ApproveLock(IPageCache pageCache, Long approveBillId, IEbSpreadManager manager) {
        String cached = pageCache == null || approveBillId == null ? null : pageCache.get("approveLockProcess_" + approveBillId);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        Long id = manager == null ? null : manager.getReportProcessId();
        return id == null ? null : String.valueOf(id);
    }

    /** Marks the unit button of the form that matches the data unit (the others unmarked). */
    public static void refreshBtnUnitStyle(int unit, IFormView view, String prefix) {
        if (view == null) {
            return;
        }
        for (int u = 0; u <= 8; u++) {
            view.setEnable(u != unit, (prefix == null ? "btn_unit" : prefix) + u);
        }
    }

    /** The dimensions whose members are shown with long names or numbers (display types 7 to 10): all the model's dimensions then. */
    public static List<String> getLongDisplayDimNums(int displayType, IModelCacheHelper cache) {
        List<String> dims = new ArrayList<>();
        if (displayType >= MemberDisplayTypeEnum.LONGNUMBER.getIndex() && cache != null && cache.getDimensionNums() != null) {
            dims.addAll(Arrays.asList(cache.getDimensionNums()));
        }
        return dims;
    }
}
