/*
 * Builds the base layout, then records whether the column partitions pass the dynamic column limit
 * and whether the cell count passes the template cell limit. Only buildReportManager refreshes the
 * two flags.
 */
package kd.epm.eb.spread.template.spreadmanager.dynamic;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

/** The spread manager of dynamic reports that also tells when the layout is larger than the limits allow. */
public class EbSpreadManagerV2 extends EbSpreadManager {

    private boolean overColLimit;
    private boolean overRowLimit;

    @Override
    public void buildReportManager(ITemplateModel model) {
        super.buildReportManager(model);
        long rows = getRowpartitionDimMems().size();
        long cols = getColpartitionDimMems().size();
        overColLimit = cols > SpreadConfigUtils.getMaxDynamicColSize();
        // The product is taken in long so a large layout cannot overflow. With no column
        // partitions the row count is compared alone: 500 rows and 0 columns count as 500 cells,
        // and 500 rows with 40 columns count as 20000.
        overRowLimit = rows * Math.max(1, cols) > SpreadConfigUtils.getReportTemplateCellSize();
    }

    public boolean isOverColLimit() {
        return overColLimit;
    }

    public boolean isOverRowLimit() {
        return overRowLimit;
    }
}
