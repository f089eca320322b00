/*
 * Declares the template model's contents and accessors. TemplateFactory creates an empty model and
 * TemplateModelJSONUtil turns it into or out of JSON that records the class of each object.
 * TemplateModelHelper.getTemplateModel parses the record's "data" JSON, falls back to an empty
 * model when parsing yields nothing, sets the base information, and only then fills a missing
 * model id from it.
 */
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

    void addAreaRange(IMultiAreaSetting areaSetting);

    void addHidedimentry(IViewPointDimensionEntry entry);

    void addPagemembentry(IPageDimensionEntry entry);

    void addViewpointmembentry(IViewPointDimensionEntry entry);

    IMultiAreaSetting getAreaRangeByArea(String area);

    IAreaRangeEntry getAreaRangeEntry();

    /**
     * hasFloat iterates this list without a null check and returns true as soon as any area has
     * non-empty float infos.
     */
    List<IMultiAreaSetting> getAreaRanges();

    Map<String,Long> getDimemsionViews();

    Map<String,Long> getDimensionView();

    List<String> getFilterDims();

    Map<String,Map<String,String>> getFormulaMap();

    List<String> getHideDimStringList();

    List<IViewPointDimensionEntry> getHidedimentry();

    List<MetricCellStyleInfo> getMetricCellStyleInfo();

    /**
     * Null after parsing is allowed: getTemplateModel fills it from the base information's model
     * id, which is why the base information is set first.
     */
    Long getModelId();

    Map<String,Map<String,String>> getOutAreaHyperLink();

    /**
     * getPageMembersFromEBTemplate matches these entries by dimension number, skips entries
     * without a dimension, and swaps variable members for copies carrying the resolved number.
     */
    List<IPageDimensionEntry> getPagemembentry();

    /**
     * May be null; hasFloat then checks only the area ranges, otherwise also each row partition's
     * dimensions for a floating one.
     */
    IPartitionSetting getPartitionSetting();

    List<String> getRowcolDims();

    String getSpreadSerial();

    StyleInfo getStyleInfo();

    List<String> getSysCurVarDims();

    /**
     * Null when the JSON lacks it; getTemplateModel then rebuilds it from the record even when
     * withBaseInfo is false.
     */
    BgTemplate getTemplateBaseInfo();

    Long getTemplateIdLong();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    void initDimensionViewsFromDataSet();

    Map<String,Collection<String>> retrieveQuoteMembers();

    Map<String,Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, Object datasetId);

    void setDimemsionViews(Map<String,Long> dimemsionViews);

    void setFilterDims(List<String> filterDims);

    void setHeadAreaSetting(IHeaderAreaSetting headAreaSetting);

    void setHideDimStringList(List hideDimStringList);

    void setMetricCellStyleInfo(List metricCellStyleInfo);

    void setModelId(Long modelId);

    void setPartitionSetting(IPartitionSetting partitionSetting);

    void setRowcolDims(List<String> rowcolDims);

    void setSpreadSerilal(String spreadSerilal);

    void setStyleInfo(StyleInfo styleInfo);

    void setSysCurVarDims(List sysCurVarDims);

    void setTemplateBaseInfo(BgTemplate templateBaseInfo);

    /** The members the template names, with their ranges (scope) resolved through the model cache, per dimension. */
    Map<String, Collection<Member>> retrieveQuoteMembersWithScope();
}
