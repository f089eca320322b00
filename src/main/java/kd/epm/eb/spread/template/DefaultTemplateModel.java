/*
 * Holds a template's parsed settings and answers which dimension members it refers to. Page,
 * viewpoint, hidden and area viewpoint entries plus the row and column partitions feed
 * quoteMembers, which gathers member numbers per dimension number in first-seen order. Given the
 * model cache from ModelCacheContext, it also adds each member's range, looked up in the view that
 * dimemsionViews keeps for that dimension. retrieveQuoteMembersWithScope walks a narrower set of
 * entries but returns member objects from the cache. Unless setModelId gave a model id, the cache
 * is that of the base information's model. The outer class's list and map setters swap null for an
 * empty collection, so the add methods and loops always find one.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The model of a (dynamic) template: its base information, page, viewpoint and hidden dimensions,
 * the row/column partitions, the areas of a fixed template, the dimension views and styles.
 */
public class DefaultTemplateModel implements ITemplateModel, Serializable {

    /**
     * Source of the template id and, while modelId is null, of the model id. Until
     * setTemplateBaseInfo is called, both getters return null.
     */
    private BgTemplate templateBaseInfo;
    private Long modelId;
    private List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    private List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    private List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
    /**
     * Starts as an empty AreaRangeEntry. setAreaRangeEntry stores whatever it gets, null included,
     * unlike the list setters.
     */
    private IAreaRangeEntry areaRangeEntry = new AreaRangeEntry();
    private List<IMultiAreaSetting> areaRanges = new ArrayList<>();
    /**
     * May stay null; both quote methods then skip the row and column partitions.
     */
    private IPartitionSetting partitionSetting;
    private IHeaderAreaSetting headAreaSetting;
    /**
     * Keyed by dimension number, with a view id as the value. The value may be null, and the cache
     * lookups then pass null as the view.
     */
    private Map<String, Long> dimemsionViews = new LinkedHashMap<>();
    private List<String> filterDims = new ArrayList<>();
    private List<String> rowcolDims = new ArrayList<>();
    private List<String> hideDimStringList = new ArrayList<>();
    private List<String> sysCurVarDims = new ArrayList<>();
    private Map<String, Map<String, String>> formulaMap = new LinkedHashMap<>();
    private Map<String, Map<String, String>> outAreaHyperLink = new LinkedHashMap<>();
    private List<MetricCellStyleInfo> metricCellStyleInfo = new ArrayList<>();
    private StyleInfo styleInfo;
    private String spreadSerial;

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    /** The id of the template (from its base information). */
    @Override
    public Long getTemplateIdLong() {
        return templateBaseInfo == null ? null : templateBaseInfo.getId();
    }

    @Override
    public Long getModelId() {
        // The own id wins. For example, with modelId null and a base model of 7 the result is 7,
        // while after setModelId(9) it is 9 whatever the base information says.
        if (modelId == null && templateBaseInfo != null) {
            return templateBaseInfo.getModelID();
        }
        return modelId;
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    public void setPagemembentry(List<IPageDimensionEntry> pagemembentry) {
        // Null becomes a new empty list, so addPagemembentry and the quote loops never meet null.
        // A non-null list is kept as passed, so the caller's later changes to it show here.
        this.pagemembentry = pagemembentry == null ? new ArrayList<>() : pagemembentry;
    }

    @Override
    public void addPagemembentry(IPageDimensionEntry entry) {
        pagemembentry.add(entry);
    }

    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    public void setViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentry) {
        this.viewpointmembentry = viewpointmembentry == null ? new ArrayList<>() : viewpointmembentry;
    }

    @Override
    public void addViewpointmembentry(IViewPointDimensionEntry entry) {
        viewpointmembentry.add(entry);
    }

    @Override
    public List<IViewPointDimensionEntry> getHidedimentry() {
        return hidedimentry;
    }

    public void setHidedimentry(List<IViewPointDimensionEntry> hidedimentry) {
        this.hidedimentry = hidedimentry == null ? new ArrayList<>() : hidedimentry;
    }

    @Override
    public void addHidedimentry(IViewPointDimensionEntry entry) {
        hidedimentry.add(entry);
    }

    @Override
    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
        // Stored as passed, null included; no default replaces a null here.
        this.areaRangeEntry = areaRangeEntry;
    }

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges == null ? new ArrayList<>() : areaRanges;
    }

    @Override
    public void addAreaRange(IMultiAreaSetting area) {
        areaRanges.add(area);
    }

    /** The area whose range is the given range, or else the first area that contains its top-left cell. */
    @Override
    public IMultiAreaSetting getAreaRangeByArea(String area) {
        if (area == null) {
            return null;
        }
        // First pass: an exact match on the range text with case ignored, so two spellings that
        // differ only in case match.
        for (IMultiAreaSetting setting : areaRanges) {
            if (area.equalsIgnoreCase(setting.getAreaRange())) {
                return setting;
            }
        }
        // Second pass: the first two parsed values form a position, and each area's parsed range
        // gives inclusive bounds [0]..[2] on the first axis and [1]..[3] on the second. For
        // example, position {4, 2} lies inside bounds {0, 0, 9, 5}. Areas are tried in list order,
        // so when they overlap the first one wins.
        int[] cell = CellArea.parse(area);
        if (cell == null) {
            return null;
        }
        for (IMultiAreaSetting setting : areaRanges) {
            // An area whose range text fails to parse is skipped rather than ending the search.
            int[] range = CellArea.parse(setting.getAreaRange());
            if (range != null && cell[0] >= range[0] && cell[0] <= range[2] && cell[1] >= range[1] && cell[1] <= range[3]) {
                return setting;
            }
        }
        return null;
    }

    @Override
    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    @Override
    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    public IHeaderAreaSetting getHeadAreaSetting() {
        return headAreaSetting;
    }

    @Override
    public void setHeadAreaSetting(IHeaderAreaSetting headAreaSetting) {
        this.headAreaSetting = headAreaSetting;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews == null ? new LinkedHashMap<>() : dimemsionViews;
    }

    /** The view of each dimension (the same map as getDimemsionViews). */
    @Override
    public Map<String, Long> getDimensionView() {
        // Returns the very same map object, so a change made through either getter is seen by
        // both.
        return dimemsionViews;
    }

    /** Gives every dimension the template names an entry in the dimension views (views already set stay). */
    @Override
    public void initDimensionViewsFromDataSet() {
        // retrieveQuoteMembers reads no cache, so only dimensions named in entries get keys.
        // putIfAbsent leaves an existing view id alone, and a new key gets null, so later lookups
        // for it pass null as the view.
        for (String dim : retrieveQuoteMembers().keySet()) {
            dimemsionViews.putIfAbsent(dim, null);
        }
    }

    @Override
    public List<String> getFilterDims() {
        return filterDims;
    }

    @Override
    public void setFilterDims(List<String> filterDims) {
        this.filterDims = filterDims == null ? new ArrayList<>() : filterDims;
    }

    @Override
    public List<String> getRowcolDims() {
        return rowcolDims;
    }

    @Override
    public void setRowcolDims(List<String> rowcolDims) {
        this.rowcolDims = rowcolDims == null ? new ArrayList<>() : rowcolDims;
    }

    @Override
    public List<String> getHideDimStringList() {
        return hideDimStringList;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void setHideDimStringList(List hideDimStringList) {
        // The raw list is stored unchecked, so its element types are not verified here;
        // setSysCurVarDims and setMetricCellStyleInfo work the same way.
        this.hideDimStringList = hideDimStringList == null ? new ArrayList<>() : hideDimStringList;
    }

    @Override
    public List<String> getSysCurVarDims() {
        return sysCurVarDims;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void setSysCurVarDims(List sysCurVarDims) {
        this.sysCurVarDims = sysCurVarDims == null ? new ArrayList<>() : sysCurVarDims;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap == null ? new LinkedHashMap<>() : formulaMap;
    }

    @Override
    public Map<String, Map<String, String>> getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    public void setOutAreaHyperLink(Map<String, Map<String, String>> outAreaHyperLink) {
        this.outAreaHyperLink = outAreaHyperLink == null ? new LinkedHashMap<>() : outAreaHyperLink;
    }

    @Override
    public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void setMetricCellStyleInfo(List metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo == null ? new ArrayList<>() : metricCellStyleInfo;
    }

    @Override
    public StyleInfo getStyleInfo() {
        return styleInfo;
    }

    @Override
    public void setStyleInfo(StyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    @Override
    public String getSpreadSerial() {
        return spreadSerial;
    }

    public void setSpreadSerial(String spreadSerial) {
        this.spreadSerial = spreadSerial;
    }

    /**
     * Sets the same field as setSpreadSerial, so getSpreadSerial returns whichever value was
     * written last.
     */
    @Override
    public void setSpreadSerilal(String spreadSerial) {
        this.spreadSerial = spreadSerial;
    }

    /** The members the template names, per dimension number: page, viewpoint, hidden and row/column members. */
    @Override
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        // Passing no cache makes quoteMembers add only the numbers written in the entries, without
        // their ranges.
        return quoteMembers(null);
    }

    /**
     * The members the template names, each with the members of its range (its children, its
     * descendants, ...) in the model, in the view of its dimension that the template uses.
     */
    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, Object datasetId) {
        // A null modelId falls back to getModelId(), which may in turn fall back to the base
        // information.
        return quoteMembers(ModelCacheContext.getOrCreate(modelId == null ? getModelId() : modelId));
    }

    private Map<String, Collection<String>> quoteMembers(IModelCacheHelper cache) {
        // The LinkedHashMap and the LinkedHashSet kept per dimension hold first-seen order and
        // drop repeated numbers. A dimension found in both page and partition entries therefore
        // gets one merged set.
        Map<String, Collection<String>> result = new LinkedHashMap<>();
        // Sources are read in a fixed order (page, viewpoint, hidden, each area's viewpoints, then
        // row and column partitions), and that order sets the order of keys and numbers in the
        // result.
        for (IPageDimensionEntry e : pagemembentry) {
            addMembers(result, e.getDimension(), e.getMembers(), cache);
        }
        for (IViewPointDimensionEntry e : viewpointmembentry) {
            addMember(result, e.getDimension(), e.getMember(), cache);
        }
        for (IViewPointDimensionEntry e : hidedimentry) {
            addMember(result, e.getDimension(), e.getMember(), cache);
        }
        for (IMultiAreaSetting area : areaRanges) {
            for (IViewPointDimensionEntry e : area.getAreaViewpointmembentry()) {
                addMember(result, e.getDimension(), e.getMember(), cache);
            }
        }
        // Row partitions are read before column partitions.
        if (partitionSetting != null) {
            List<RowColPartition> partitions = new ArrayList<>();
            partitions.addAll(partitionSetting.getRowPartition());
            partitions.addAll(partitionSetting.getColPartition());
            for (RowColPartition p : partitions) {
                for (IRowColDimensionEntry e : p.getRowColDimensionEntries()) {
                    addMembers(result, e.getDimension(), e.getMembers(), cache);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Collection<kd.epm.eb.common.model.Member>> retrieveQuoteMembersWithScope() {
        Map<String, Collection<kd.epm.eb.common.model.Member>> result = new LinkedHashMap<>();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(getModelId());
        // Parallel lists: dims.get(i) is the dimension of members.get(i), so entries must always
        // be added to both in pairs.
        List<IDimensionMember> members = new ArrayList<>();
        List<String> dims = new ArrayList<>();
        for (IPageDimensionEntry e : pagemembentry) {
            for (IDimensionMember m : e.getMembers()) {
                dims.add(e.getDimension().getNumber());
                members.add(m);
            }
        }
        // Viewpoint entries without a dimension or member are skipped. Hidden and area viewpoint
        // entries are not read here, unlike in quoteMembers.
        for (IViewPointDimensionEntry e : viewpointmembentry) {
            if (e.getDimension() != null && e.getMember() != null) {
                dims.add(e.getDimension().getNumber());
                members.add(e.getMember());
            }
        }
        if (partitionSetting != null) {
            List<RowColPartition> partitions = new ArrayList<>(partitionSetting.getRowPartition());
            partitions.addAll(partitionSetting.getColPartition());
            for (RowColPartition p : partitions) {
                for (IRowColDimensionEntry e : p.getRowColDimensionEntries()) {
                    for (IDimensionMember m : e.getMembers()) {
                        dims.add(e.getDimension().getNumber());
                        members.add(m);
                    }
                }
            }
        }
        // Each member is looked up with its own scope, ONLY included, unlike addMember. The
        // dimension's collection is created before the lookup, so a dimension whose lookups all
        // return null still maps to an empty set.
        for (int i = 0; i < members.size(); i++) {
            String dim = dims.get(i);
            Collection<kd.epm.eb.common.model.Member> found = result.computeIfAbsent(dim, k -> new LinkedHashSet<>());
            List<Member> list = cache.getMember(dim, dimemsionViews.get(dim), members.get(i).getNumber(), members.get(i).getScope());
            if (list != null) {
                for (Member member : list) {
                    // Copies id, name, number and long number from the cache member into the
                    // returned member type.
                    kd.epm.eb.common.model.Member quoted = new kd.epm.eb.common.model.Member(member.getId(), member.getName(), member.getNumber());
                    quoted.setLongNumber(member.getLongNumber());
                    found.add(quoted);
                }
            }
        }
        return result;
    }

    private void addMembers(Map<String, Collection<String>> result, IDimension dim, List<IDimensionMember> members, IModelCacheHelper cache) {
        // A missing dimension or member list adds nothing, not even an empty key.
        if (dim == null || members == null) {
            return;
        }
        for (IDimensionMember m : members) {
            addMember(result, dim, m, cache);
        }
    }

    /** Adds the member's number; with the model's cache, also those of the members of its range. */
    private void addMember(Map<String, Collection<String>> result, IDimension dim, IDimensionMember member, IModelCacheHelper cache) {
        // A dimension without a number is ignored entirely. With a number but a null member, the
        // key is still created with an empty set.
        if (dim == null || dim.getNumber() == null) {
            return;
        }
        Collection<String> numbers = result.computeIfAbsent(dim.getNumber(), k -> new LinkedHashSet<>());
        if (member != null && member.getNumber() != null) {
            numbers.add(member.getNumber());
            // With no cache, or with scope ONLY, just the number itself is added. For example,
            // member X with another scope adds X first and then the number of each member the
            // cache returns, and the set drops a repeated X.
            if (cache != null && member.getScope() != RangeEnum.ONLY.getIndex()) {
                for (Member inRange : cache.getMember(dim.getNumber(), dimemsionViews.get(dim.getNumber()), member.getNumber(), member.getScope())) {
                    numbers.add(inRange.getNumber());
                }
            }
        }
    }

    /** The dimensions laid out on the rows and the columns of a dynamic template, and their headers. */
    public static class AreaRangeEntry implements IAreaRangeEntry, Serializable {

        /**
         * The lists start empty and are mutable through the getters and add methods. The setters
         * store lists as passed, null included.
         */
        private List<IDimension> rowdimensions = new ArrayList<>();
        private List<IDimension> coldimensions = new ArrayList<>();
        private List<IHeaderInfo> rowHeaders = new ArrayList<>();
        private List<IHeaderInfo> colHeaders = new ArrayList<>();
        /**
         * Null while unset, and both getters return it as is; unboxing that null into a boolean
         * throws NullPointerException.
         */
        private Boolean metricInRow;

        @Override
        public void addRowdimension(DefaultDimension dimension) {
            rowdimensions.add(dimension);
        }

        @Override
        public void addColdimension(DefaultDimension dimension) {
            coldimensions.add(dimension);
        }

        @Override
        public List<IDimension> getRowdimensions() {
            return rowdimensions;
        }

        @Override
        public void setRowdimensions(List<IDimension> rowdimensions) {
            this.rowdimensions = rowdimensions;
        }

        @Override
        public List<IDimension> getColdimensions() {
            return coldimensions;
        }

        @Override
        public void setColdimensions(List<IDimension> coldimensions) {
            this.coldimensions = coldimensions;
        }

        @Override
        public List<IHeaderInfo> getRowHeaders() {
            return rowHeaders;
        }

        @Override
        public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
            this.rowHeaders = rowHeaders;
        }

        @Override
        public List<IHeaderInfo> getColHeaders() {
            return colHeaders;
        }

        @Override
        public void setColHeaders(List<IHeaderInfo> colHeaders) {
            this.colHeaders = colHeaders;
        }

        /**
         * Returns the same field as getMetricInRow.
         */
        @Override
        public Boolean isMetricInRow() {
            return metricInRow;
        }

        public Boolean getMetricInRow() {
            return metricInRow;
        }

        @Override
        public void setMetricInRow(Boolean metricInRow) {
            this.metricInRow = metricInRow;
        }
    }
}
