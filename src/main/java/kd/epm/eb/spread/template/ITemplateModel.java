package kd.epm.eb.spread.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/** The model of a budget template: dimensions on page, viewpoint, rows/columns and areas, views and styles. */
public interface ITemplateModel {

    void addAreaRange(IMultiAreaSetting arg0);

    void addHidedimentry(IViewPointDimensionEntry arg0);

    void addPagemembentry(IPageDimensionEntry arg0);

    IMultiAreaSetting getAreaRangeByArea(String arg0);

    IAreaRangeEntry getAreaRangeEntry();

    List<IMultiAreaSetting> getAreaRanges();

    Map<String,Long> getDimemsionViews();

    Map<String,Long> getDimensionView();

    List<String> getFilterDims();

    Map<String,Map<String,String>> getFormulaMap();

    List<String> getHideDimStringList();

    List<IViewPointDimensionEntry> getHidedimentry();

    List<MetricCellStyleInfo> getMetricCellStyleInfo();

    Long getModelId();

    Map<String,Map<String,String>> getOutAreaHyperLink();

    List<IPageDimensionEntry> getPagemembentry();

    IPartitionSetting getPartitionSetting();

    List<String> getRowcolDims();

    String getSpreadSerial();

    StyleInfo getStyleInfo();

    List<String> getSysCurVarDims();

    BgTemplate getTemplateBaseInfo();

    Long getTemplateIdLong();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    void initDimensionViewsFromDataSet();

    Map<String,Collection<String>> retrieveQuoteMembers();

    Map<String,Collection<String>> retrieveQuoteMembersWithChildren(Long arg0, Object arg1);

    void setDimemsionViews(Map<String,Long> arg0);

    void setFilterDims(List<String> arg0);

    void setHeadAreaSetting(IHeaderAreaSetting arg0);

    void setHideDimStringList(List arg0);

    void setMetricCellStyleInfo(List arg0);

    void setModelId(Long modelId);

    void setPartitionSetting(IPartitionSetting arg0);

    void setRowcolDims(List<String> arg0);

    void setSpreadSerilal(String arg0);

    void setStyleInfo(StyleInfo arg0);

    void setSysCurVarDims(List arg0);

    void setTemplateBaseInfo(BgTemplate arg0);

    /** The members the template names, with their ranges (scope) resolved through the model cache, per dimension. */
    Map<String, Collection<Member>> retrieveQuoteMembersWithScope();
}
