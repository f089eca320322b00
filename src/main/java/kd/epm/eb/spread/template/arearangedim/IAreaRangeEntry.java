/*
 * Contract for an area range's layout: the dimensions on its rows and on its columns, the header
 * list for each side, and whether the metric sits on the rows. The add methods take a
 * DefaultDimension, while the getters return IDimension lists.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

public interface IAreaRangeEntry {

    void addColdimension(DefaultDimension dimension);

    void addRowdimension(DefaultDimension dimension);

    List<IHeaderInfo> getColHeaders();

    List<IDimension> getColdimensions();

    List<IHeaderInfo> getRowHeaders();

    List<IDimension> getRowdimensions();

    Boolean isMetricInRow();

    void setMetricInRow(Boolean metricInRow);

    void setRowdimensions(List<IDimension> rowdimensions);

    void setColdimensions(List<IDimension> coldimensions);

    void setRowHeaders(List<IHeaderInfo> rowHeaders);

    void setColHeaders(List<IHeaderInfo> colHeaders);
}
