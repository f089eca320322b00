package kd.epm.eb.cube.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.AccountMemberExport;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.DimMemberExportBasePlugin;

/**
 * Makes the exporter of a dimension's members.
 */
public class DimensionFactory {
    /** Key of the export of a metric's enumeration values. */
    static final String METRIC_ENUM = "metric_enum";

    private DimensionFactory() {
    }

    /**
     * The exporter of the member entity's members (accounts of the data set; the values of the
     * enumeration ownerId for metric_enum).
     */
    public static DimMemberExportBasePlugin getDimMemExportPlugin(String memberEntity, long modelId, long dimensionId, Long viewId,
            String dimensionNumber, Long datasetId, long ownerId) {
        if ("epm_accountmembertree".equals(memberEntity)) {
            return new AccountMemberExport(memberEntity, modelId, dimensionId, datasetId);
        }
        if (METRIC_ENUM.equals(memberEntity)) {
            return new DimMemberExportBasePlugin("eb_enumvalue", modelId, dimensionId, 0L, dimensionNumber, 0L) {
                @Override
                protected List<QFilter> filters() {
                    List<QFilter> filters = new ArrayList<>(2);
                    filters.add(new QFilter("enumitem", "=", ownerId));
                    return filters;
                }
            };
        }
        return new DimMemberExportBasePlugin(memberEntity, modelId, dimensionId, viewId, dimensionNumber, datasetId);
    }
}
