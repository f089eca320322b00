package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Collection;
import java.util.function.Supplier;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/** The spread manager of fixed reports: its areas (MultiAreaManager) and their floating rows. */
public class FixSpreadManager extends EbSpreadManager {

    private Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>> areaFloatDimEntryMap = new LinkedHashMap<>();
    private Supplier<Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>>> areaFloatDimEntrySupplier;

    /**
     * The floating dimension entries of each area (area, then dimension, then float index); read
     * through the supplier on first use, or when reload is asked.
     */
    public Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>> getAreaFloatDimEntryMap(boolean reload) {
        if ((reload || areaFloatDimEntryMap.isEmpty()) && areaFloatDimEntrySupplier != null) {
            Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>> loaded = areaFloatDimEntrySupplier.get();
            if (loaded != null) {
                areaFloatDimEntryMap = loaded;
            }
        }
        return areaFloatDimEntryMap;
    }

    /** The members of the template with the floating entries of each area collected by area and dimension. */
    public Map<String, Collection<String>> getMembersWithFloat(ITemplateModel model) {
        areaFloatDimEntryMap.clear();
        if (model == null) {
            return new LinkedHashMap<>();
        }
        for (IMultiAreaSetting area : model.getAreaRanges()) {
            int index = 0;
            for (FloatInfo floatInfo : area.getFloatInfos()) {
                if (floatInfo.getPartition() == null) {
                    index++;
                    continue;
                }
                for (IRowColDimensionEntry e : floatInfo.getPartition().getRowColDimensionEntries()) {
                    if (e.getDimension() != null) {
                        areaFloatDimEntryMap.computeIfAbsent(area.getAreaRange(), k -> new LinkedHashMap<>())
                            .computeIfAbsent(e.getDimension().getNumber(), k -> new LinkedHashMap<>())
                            .computeIfAbsent(index, k -> new ArrayList<>()).add(e);
                    }
                }
                index++;
            }
        }
        return model.retrieveQuoteMembers();
    }

    /**
     * Puts the numbers of the members of a floating entry's ranges (of the float range floatSeq of
     * the area; a variable's from its value in varValues) under its dimension in floatDimMembers, and gives them.
     */
    public Object parseFloatMember(Long datasetId, Map<String,Map<String,String>> varValues, IMultiAreaSetting areaSetting, FloatInfo floatInfo, IRowColDimensionEntry dimensionEntry, MemberPropCache memberPropCache, Map<String,Set<String>> floatDimMembers, int floatSeq) {
        Set<String> numbers = new LinkedHashSet<>();
        if (dimensionEntry == null || dimensionEntry.getDimension() == null) {
            return numbers;
        }
        for (Member member : resolveScopeByDimensionEntry(dimensionEntry, areaSetting.getAreaRangeStart(), floatSeq, varValues)) {
            numbers.add(member.getNumber());
        }
        floatDimMembers.computeIfAbsent(dimensionEntry.getDimension().getNumber(), k -> new LinkedHashSet<>()).addAll(numbers);
        return numbers;
    }

    /** Lays the template out: its page members, then each of its areas (a MultiAreaManager) with the members its cells name. */
    @Override
    public void buildReportManager(ITemplateModel model) {
        super.buildReportManager(model);
        getMultiAreaManager().clear();
        if (model == null) {
            return;
        }
        for (IMultiAreaSetting setting : model.getAreaRanges()) {
            MultiAreaManager area = new MultiAreaManager(this, setting);
            getMultiAreaManager().add(area);
            area.getAreaPageViewDims().forEach((dim, member) -> used(dim, member.getNumber()));
            for (List<List<CellDimMember>> lines : Arrays.asList(area.getRowpartitionDimMems(), area.getColpartitionDimMems())) {
                for (List<CellDimMember> line : lines) {
                    if (line != null) {
                        line.stream().filter(Objects::nonNull).forEach(m -> used(m.getDimNumber(), m.getDimMemberNumber()));
                    }
                }
            }
        }
    }

    private void used(String dim, String member) {
        if (dim != null && member != null) {
            getAlldimensionWithMembers().computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member);
        }
    }

    /** The area whose range holds the cell, with the cell's place on the area's sheet; null outside every area. */
    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        for (MultiAreaManager area : getMultiAreaManager()) {
            RangeModel range = area.getAreaRange();
            if (range != null && row >= range.getY_start() && row <= range.getY_end() && col >= range.getX_start() && col <= range.getX_end()) {
                int rowStart = area.getValueAreaStart().getRow_start();
                int colStart = area.getValueAreaStart().getCol_start();
                return new AreaInfo(area, rowStart, colStart, row - rowStart, col - colStart);
            }
        }
        return null;
    }

    /** Whether an area of the template floats. */
    @Override
    public boolean isHasFloat() {
        return super.isHasFloat() || getMultiAreaManager().stream().anyMatch(area -> area.getFloatonWhere() != -1);
    }

    /** Where the floating dimension entries are read from (the page cache, for example). */
    public void setAreaFloatDimEntryMap(Supplier<Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>>> supplier) {
        this.areaFloatDimEntrySupplier = supplier;
    }
}
