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

    void setAreaRange(String arg0);

    void setCellHyperLinkMap(Map<String,Set<CellHyperLinkPOJO>> arg0);

    void setDimPropertys(Map<String,List<PropertyObj>> arg0);

    void setFloatInfos(List<FloatInfo> arg0);

    void setFloatOnWhere(int arg0);

    void setRowSeq(FixReportRowSeqDto arg0);

    void setUserStyle(boolean arg0);
}
