package kd.epm.eb.spread.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class DefaultTemplateModel implements ITemplateModel {

    private Object areaRangeByArea;
    private Object areaRangeEntry;
    private Object areaRanges;
    private Object dimemsionViews;
    private Object dimensionView;
    private Object filterDims;
    private Object formulaMap;
    private Object hideDimStringList;
    private Object hidedimentry;
    private Object metricCellStyleInfo;
    private Long modelId;
    private Object outAreaHyperLink;
    private Object pagemembentry;
    private Object partitionSetting;
    private Object rowcolDims;
    private Object spreadSerial;
    private Object styleInfo;
    private Object sysCurVarDims;
    private Object templateBaseInfo;
    private Object templateIdLong;
    private Object viewpointmembentry;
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

    public Object getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public Object getAreaRanges() {
        return areaRanges;
    }

    public Object getDimemsionViews() {
        return dimemsionViews;
    }

    public Object getDimensionView() {
        return dimensionView;
    }

    public Object getFilterDims() {
        return filterDims;
    }

    public Object getFormulaMap() {
        return formulaMap;
    }

    public Object getHideDimStringList() {
        return hideDimStringList;
    }

    public Object getHidedimentry() {
        return hidedimentry;
    }

    public Object getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public Object getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    public Object getPagemembentry() {
        return pagemembentry;
    }

    public Object getPartitionSetting() {
        return partitionSetting;
    }

    public Object getRowcolDims() {
        return rowcolDims;
    }

    public Object getSpreadSerial() {
        return spreadSerial;
    }

    public Object getStyleInfo() {
        return styleInfo;
    }

    public Object getSysCurVarDims() {
        return sysCurVarDims;
    }

    public Object getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public Object getTemplateIdLong() {
        return templateIdLong;
    }

    public Object getViewpointmembentry() {
        return viewpointmembentry;
    }

    public Object initDimensionViewsFromDataSet() {
        throw new UnsupportedOperationException("initDimensionViewsFromDataSet");
    }

    public Object retrieveQuoteMembers() {
        throw new UnsupportedOperationException("retrieveQuoteMembers");
    }

    public Map<String,Collection<String>> retrieveQuoteMembersWithChildren(Long arg0, Object arg1) {
        throw new UnsupportedOperationException("retrieveQuoteMembersWithChildren");
    }

    public Map<String,Collection<Member>> retrieveQuoteMembersWithScope() {
        throw new UnsupportedOperationException("retrieveQuoteMembersWithScope");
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
        this.hideDimStringList = arg0;
    }

    public void setMetricCellStyleInfo(List arg0) {
        this.metricCellStyleInfo = arg0;
    }

    public void setModelId(long arg0) {
        this.modelId = arg0;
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
        this.sysCurVarDims = arg0;
    }

    public void setTemplateBaseInfo(BgTemplate arg0) {
        this.templateBaseInfo = arg0;
    }
}
