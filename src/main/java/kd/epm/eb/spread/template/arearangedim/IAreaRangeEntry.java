package kd.epm.eb.spread.template.arearangedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

public interface IAreaRangeEntry {

    void addColdimension(DefaultDimension arg0);

    void addRowdimension(DefaultDimension arg0);

    List<IHeaderInfo> getColHeaders();

    List<IDimension> getColdimensions();

    List<IHeaderInfo> getRowHeaders();

    List<IDimension> getRowdimensions();

    Boolean isMetricInRow();

    void setMetricInRow(Boolean arg0);
}
