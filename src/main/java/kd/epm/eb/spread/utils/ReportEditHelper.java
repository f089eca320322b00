package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Edits a report form from outside its plug-in: finds the report plug-in of the form and reads
 * its template, spread manager, selection and settings (kept in the form's page cache).
 */
public class ReportEditHelper {

    private final IFormView view;

    public ReportEditHelper(IFormView view) {
        this.view = view;
    }

    /** The report plug-in of the form: one of its plug-ins, or the one that a page of reports holds for the report it shows. */
    public AbstractReportPlugin getReportPlugin() {
        FormViewPluginProxy proxy = view == null ? null : view.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                if (plugin instanceof AbstractReportPlugin) {
                    return (AbstractReportPlugin) plugin;
                }
                if (plugin instanceof IRptMutexSupport && ((IRptMutexSupport) plugin).getReportProcessPlugin() != null) {
                    return ((IRptMutexSupport) plugin).getReportProcessPlugin();
                }
            }
        }
        return null;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public ITemplateModel getTemplateModel() {
        AbstractReportPlugin plugin = getReportPlugin();
        return plugin == null ? null : plugin.getTemplateModel();
    }

    public IEbSpreadManager getSpreadManager() {
        AbstractReportPlugin plugin = getReportPlugin();
        return plugin == null ? null : plugin.getSpreadManager();
    }

    public SpreadSelector getSpreadSelector() {
        AbstractReportPlugin plugin = getReportPlugin();
        return plugin == null ? null : plugin.getSpreadSelector();
    }

    /** The selected cells (A1 positions) the form keeps in its page cache ("selectedRange", joined by ","). */
    public List<String> getSelectedRange() {
        List<String> range = new ArrayList<>();
        String cached = getPageCache().get("selectedRange");
        if (cached != null && !cached.isEmpty()) {
            for (String pos : cached.split(",")) {
                range.add(pos.trim());
            }
        }
        return range;
    }

    public Map<String, String> getMemberMapByCell(String position) {
        int[] rect = CellArea.parse(position);
        return rect == null ? new LinkedHashMap<>() : ReportHelper.getMemberMapByCell(getSpreadManager(), rect[0], rect[1]);
    }

    public List<Map<String, String>> getMemberMapByRange(List<String> positions) {
        List<Map<String, String>> result = new ArrayList<>();
        for (String pos : positions) {
            result.add(getMemberMapByCell(pos));
        }
        return result;
    }

    /** The member of each page dimension. */
    public Map<String, String> getPageViewMember() {
        Map<String, String> members = new LinkedHashMap<>();
        IEbSpreadManager manager = getSpreadManager();
        if (manager != null) {
            for (Map.Entry<String, PageViewDimMember> e : manager.getPageViewDims().entrySet()) {
                members.put(e.getKey(), e.getValue() == null ? null : e.getValue().getNumber());
            }
        }
        return members;
    }

    public Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> getDimensionViewByRange(List<String> positions) {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null) {
            return Triple.of(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
        }
        return plugin.getDimensionViewByRange(positions);
    }

    /** The views of the dimensions of a cell (A1 position). */
    public Map<String, Long> getDimensionViewByCell(String position) {
        List<String> positions = new ArrayList<>();
        if (position != null) {
            positions.add(position);
        }
        return getDimensionViewByRange(positions).getLeft();
    }

    /** Whether a dimension uses more than one view across the cells (cell to dimension views). */
    public boolean existsMultiView(Map<String, Map<String, Long>> viewsByCell) {
        Map<String, Set<Long>> views = new LinkedHashMap<>();
        if (viewsByCell != null) {
            for (Map<String, Long> cellViews : viewsByCell.values()) {
                cellViews.forEach((dim, view) -> views.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(view));
            }
        }
        return views.values().stream().anyMatch(s -> s.size() > 1);
    }

    /** The members of every dimension used by the report, per area ("" for a dynamic report). */
    public Map<String, Map<String, Set<String>>> getAllMemberWithArea(boolean withPage) {
        Map<String, Map<String, Set<String>>> result = new LinkedHashMap<>();
        IEbSpreadManager manager = getSpreadManager();
        if (manager != null) {
            Map<String, Set<String>> members = new LinkedHashMap<>(manager.getAlldimensionWithMembers());
            if (!withPage) {
                manager.getPageViewDims().keySet().forEach(members::remove);
            }
            result.put("", members);
        }
        return result;
    }

    public List<Long> getDimRelation() {
        IEbSpreadManager manager = getSpreadManager();
        return ReportHelper.getDimRelation(view, manager == null ? null : manager.getReportProcessId());
    }

    public Map<String, Set<String>> getDimRelationMap() {
        IEbSpreadManager manager = getSpreadManager();
        return ReportHelper.getDimRelationMap(view, manager == null ? null : manager.getReportProcessId());
    }

    /** The data unit of the report (the template's). */
    public String getDataUnit() {
        ITemplateModel model = getTemplateModel();
        return model == null || model.getTemplateBaseInfo() == null ? null : model.getTemplateBaseInfo().getDataunit();
    }

    /** The data unit chosen on the form ("cacheDataUnit"), else the template's. */
    public String getSettingDataUnit() {
        String cached = getPageCache().get("cacheDataUnit");
        return cached != null ? cached : getDataUnit();
    }

    /** How members are shown (name, number, ...), as chosen on the form; names by default. */
    public MemberDisplayTypeEnum getMemberDisplayType() {
        String cached = getPageCache().get("memberDisplayType");
        MemberDisplayTypeEnum type = cached == null ? null : MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(Integer.valueOf(cached));
        return type == null ? MemberDisplayTypeEnum.NAME : type;
    }

    /** The number format of a metric: the template's style for it, else by its decimals. */
    public String getMetricFmt(MetricCellDimMember metric) {
        ITemplateModel model = getTemplateModel();
        if (model != null && metric != null) {
            for (MetricCellStyleInfo info : model.getMetricCellStyleInfo()) {
                if (metric.getDimMemberNumber() != null && metric.getDimMemberNumber().equals(info.getMetricNumber()) && info.getFm() != null) {
                    return info.getFm();
                }
            }
        }
        String decimals = metric == null ? null : metric.getDecimalnum();
        int n = decimals == null || decimals.isEmpty() ? 2 : Integer.parseInt(decimals);
        StringBuilder fmt = new StringBuilder("#,##0");
        for (int i = 0; i < n; i++) {
            fmt.append(i == 0 ? ".0" : "0");
        }
        return fmt.toString();
    }

    public boolean isHideEmptyRow() {
        return Boolean.parseBoolean(getPageCache().get("hideEmptyRow"));
    }

    public boolean isHideEmptyCol() {
        return Boolean.parseBoolean(getPageCache().get("hideEmptyCol"));
    }

    public Long getReportPeriod() {
        String period = getPageCache().get("CURRENT_PERIOD");
        return period == null || period.isEmpty() ? null : Long.valueOf(period);
    }

    public Long getReportOrgViewId() {
        AbstractReportPlugin plugin = getReportPlugin();
        String viewId = plugin == null ? null : plugin.getCurrentEntityViewId();
        return viewId == null || viewId.isEmpty() ? null : Long.valueOf(viewId);
    }

    /** Asks the spread for the styles of the cells (the answer comes back through a callback). */
    public void getRangeStyle(List<ECell> cells) {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin != null) {
            List<Object> ranges = new ArrayList<>();
            for (ECell cell : cells) {
                ranges.add(CellArea.toA1(cell.getRow(), cell.getCol()));
            }
            plugin.getspreadContainer().getRangeStyles(ranges, "rangeStyle", "getRangeStyle");
        }
    }

    /** Sets the background color of the cells. */
    public void updateCellBkColor(List<ECell> cells, String color) {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null || cells == null || cells.isEmpty()) {
            return;
        }
        List<CellArea> range = new ArrayList<>();
        for (ECell cell : cells) {
            range.add(new CellArea(cell.getRow(), cell.getCol(), 1, 1));
        }
        CellStyleInfo style = new CellStyleInfo();
        style.setBkc(color);
        List<AreasStyle> styles = new ArrayList<>();
        styles.add(new AreasStyle(range, style));
        plugin.getspreadContainer().setCellStyle(styles);
    }

    /** The value cells of each members map (dimension to member), by its members key (the data set's dimensions from the second place on). */
    public Map<MembersKey, List<ECell>> getCellByMemberMap(List<Map<String, String>> memberMaps) {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null || memberMaps == null || memberMaps.isEmpty()) {
            return new LinkedHashMap<>();
        }
        Map<String, Integer> dimIndex = new LinkedHashMap<>();
        for (String dim : memberMaps.get(0).keySet()) {
            dimIndex.put(dim, dimIndex.size());
        }
        Set<MembersKey> keys = new LinkedHashSet<>();
        Map<MembersKey, MembersKey> keyOfCaller = new LinkedHashMap<>();
        ITemplateModel template = plugin.getTemplateModel();
        List<Dimension> dimensions = plugin.getModelCacheHelper().getDimensionList(
                template == null || template.getTemplateBaseInfo() == null ? null : template.getTemplateBaseInfo().getDatasetID());
        for (Map<String, String> m : memberMaps) {
            Object[] values = new Object[dimIndex.size()];
            dimIndex.forEach((dim, i) -> values[i] = m.get(dim));
            keys.add(new MembersKey(values));
            // as its callers key the cells: the data set's dimensions from the second place on, a dimension not given at its none member
            String[] callerValues = new String[dimensions.size() + 1];
            for (int i = 0; i < dimensions.size(); i++) {
                String member = m.get(dimensions.get(i).getNumber());
                callerValues[i + 1] = member != null ? member : dimensions.get(i).getNoneNumber();
            }
            keyOfCaller.put(new MembersKey(values), new MembersKey(callerValues));
        }
        Map<MembersKey, List<ECell>> result = new LinkedHashMap<>();
        plugin.getCellByMemberMap(dimIndex, keys).forEach((key, cells) -> result.put(keyOfCaller.get(key), cells));
        return result;
    }

    /** Writes values (by members key in the order of dimIndex) into the report's cells and sends them. */
    public void updateCellValue(Map<String, Integer> dimIndex, Map<MembersKey, Object> values) {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null || values == null || values.isEmpty()) {
            return;
        }
        List<ECell> cells = new ArrayList<>();
        for (Map.Entry<MembersKey, List<ECell>> e : plugin.getCellByMemberMap(dimIndex, values.keySet()).entrySet()) {
            for (ECell cell : e.getValue()) {
                cell.setValue(values.get(e.getKey()));
                cells.add(cell);
            }
        }
        plugin.getspreadContainer().updateCellValue2(cells);
        plugin.setModified(true);
    }

    /** The report's entity (current organization) member. */
    public Member getReportOrgMem() {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null || plugin.getCurrentEntityNumber() == null) {
            return null;
        }
        return plugin.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), getReportOrgViewId(), plugin.getCurrentEntityNumber());
    }
}
