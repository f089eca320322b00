/*
 * Contract for the settings of one area of a fixed template: its cell range and start cell, sheet,
 * viewpoint entries, row and column headers and dimensions, dimension properties, dynamic titles,
 * floating parts and their direction, row sequence, and hyperlinks grouped by a string key.
 * MultiAreaSetting is the implementation shown. Several values, such as the sheet, the headers and
 * the start position, have getters but no setters in this contract.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public interface IMultiAreaSetting {

    String getAreaRange();

    /**
     * Expected to be the first cell of getAreaRange(); MultiAreaSetting derives it from the range
     * when no start is stored.
     */
    String getAreaRangeStart();

    ISheet getAreaSheet();

    List<IViewPointDimensionEntry> getAreaViewpointmembentry();

    Map<String,Set<CellHyperLinkPOJO>> getCellHyperLinkMap();

    List<IHeaderInfo> getColHeaders();

    List<String> getColdims();

    Map<String,List<PropertyObj>> getDimPropertys();

    List<FixTemplateDynTitle> getFixTemplateDynTitle();

    List<MultiAreaSetting.FloatInfo> getFloatInfos();

    int getFloatOnWhere();

    List<IHeaderInfo> getRowHeaders();

    FixReportRowSeqDto getRowSeq();

    List<String> getRowdims();

    String getStartPosition();

    void setAreaRange(String areaRange);

    void setCellHyperLinkMap(Map<String,Set<CellHyperLinkPOJO>> cellHyperLinkMap);

    void setDimPropertys(Map<String,List<PropertyObj>> dimPropertys);

    void setFloatInfos(List<FloatInfo> floatInfos);

    void setFloatOnWhere(int floatOnWhere);

    void setRowSeq(FixReportRowSeqDto rowSeq);

    void setUserStyle(boolean userStyle);
}
