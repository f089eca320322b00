/*
 * The view is fixed to 0, so the members are read from the account entity itself, and the sheet
 * and file are named Account.
 */
package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Exports the accounts of one data set (with the root account).
 */
public class AccountMemberExport extends DimMemberExportBasePlugin {
    public AccountMemberExport(String memberEntity, Long modelId, Long dimensionId, Long datasetId) {
        super(memberEntity, modelId, dimensionId, 0L, "Account", datasetId);
    }

    @Override
    protected List<QFilter> filters() {
        List<QFilter> filters = super.filters();
        // With no data set (null or 0), only the model and dimension filters apply; otherwise the
        // members of that data set are exported, plus the member numbered Account whatever its
        // data set.
        if (datasetId != null && datasetId != 0L) {
            filters.add(new QFilter("dataset", "=", datasetId).or(new QFilter("number", "=", "Account")));
        }
        return filters;
    }
}
