package kd.epm.eb.spread.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class DefaultTemplateModel implements ITemplateModel {

    private IMultiAreaSetting areaRangeByArea;
    private IAreaRangeEntry areaRangeEntry;
    private List<IMultiAreaSetting> areaRanges;
    private Map<String,Long> dimemsionViews;
    private Map<String,Long> dimensionView;
    private List<String> filterDims;
    private Map<String,Map<String,String>> formulaMap;
    private List<String> hideDimStringList;
    private Object hidedimentry;
    private List<MetricCellStyleInfo> metricCellStyleInfo;
    private Long modelId;
    private Map<String,Map<String,String>> outAreaHyperLink;
    private List<IPageDimensionEntry> pagemembentry;
    private IPartitionSetting partitionSetting;
    private List<String> rowcolDims;
    private Object spreadSerial;
    private StyleInfo styleInfo;
    private List<String> sysCurVarDims;
    private BgTemplate templateBaseInfo;
    private Long templateIdLong;
    private List<IViewPointDimensionEntry> viewpointmembentry;
    private IHeaderAreaSetting headAreaSetting;
    private String spreadSerilal;

    public void addAreaRange(IMultiAreaSetting arg0) {
        throw new UnsupportedOperationException("addAreaRange");
    }

    public void addHidedimentry(IViewPointDimensionEntry arg0) {
        throw new UnsupportedOperationException("addHidedimentry");
    }

    public void addPagemembentry(IPageDimensionEntry arg0) {
        throw new UnsupportedOperationException("addPagemembentry");
    }

    public IMultiAreaSetting getAreaRangeByArea(String arg0) {
        throw new UnsupportedOperationException("getAreaRangeByArea");
    }

    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public Map<String,Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public Map<String,Long> getDimensionView() {
        return dimensionView;
    }

    public List<String> getFilterDims() {
        return filterDims;
    }

    public Map<String,Map<String,String>> getFormulaMap() {
        return formulaMap;
    }

    public List<String> getHideDimStringList() {
        return hideDimStringList;
    }

    public Object getHidedimentry() {
        return hidedimentry;
    }

    public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public Map<String,Map<String,String>> getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    public List<String> getRowcolDims() {
        return rowcolDims;
    }

    public Object getSpreadSerial() {
        return spreadSerial;
    }

    public StyleInfo getStyleInfo() {
        return styleInfo;
    }

    public List<String> getSysCurVarDims() {
        return sysCurVarDims;
    }

    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    public void initDimensionViewsFromDataSet() {
        throw new UnsupportedOperationException("initDimensionViewsFromDataSet");
    }

    public void retrieveQuoteMembers() {
        throw new UnsupportedOperationException("retrieveQuoteMembers");
    }

    public Map<String,Collection<String>> retrieveQuoteMembersWithChildren(Long arg0, Object arg1) {
        throw new UnsupportedOperationException("retrieveQuoteMembersWithChildren");
    }

    public void setDimemsionViews(Map<String,Long> arg0) {
        this.dimemsionViews = arg0;
    }

    public void setFilterDims(List<String> arg0) {
        this.filterDims = arg0;
    }

    public void setHeadAreaSetting(IHeaderAreaSetting arg0) {
        this.headAreaSetting = arg0;
    }

    public void setHideDimStringList(List arg0) {
        this.hideDimStringList = (List<String>) arg0;
    }

    public void setMetricCellStyleInfo(List arg0) {
        this.metricCellStyleInfo = (List<MetricCellStyleInfo>) arg0;
    }

    public void setModelId(long arg0) {
        this.modelId = (Long) (Object) arg0;
    }

    public void setPartitionSetting(IPartitionSetting arg0) {
        this.partitionSetting = arg0;
    }

    public void setRowcolDims(List<String> arg0) {
        this.rowcolDims = arg0;
    }

    public void setSpreadSerilal(String arg0) {
        this.spreadSerilal = arg0;
    }

    public void setStyleInfo(StyleInfo arg0) {
        this.styleInfo = arg0;
    }

    public void setSysCurVarDims(List arg0) {
        this.sysCurVarDims = (List<String>) arg0;
    }

    public void setTemplateBaseInfo(BgTemplate arg0) {
        this.templateBaseInfo = arg0;
    }
}
