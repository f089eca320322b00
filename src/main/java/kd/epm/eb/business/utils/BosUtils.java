package kd.epm.eb.business.utils;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.list.ListUserConfig;

/**
 * Settings of the host's controls for the current user.
 */
public class BosUtils {

    /** Page size used when the user has stored none. */
    private static final int DEFAULT_PAGE_ROWS = 20;

    private BosUtils() {
    }

    /**
     * The page size the user chose for the grid (stored under the form id and entry key), the
     * grid's own page size, or the default.
     */
    public static int getUserConfigPageRowsInt(EntryGrid grid) {
        String formId = grid.getView() == null ? "" : grid.getView().getEntityId();
        int rows = ListUserConfig.retrieve(formId + "_" + grid.getEntryKey()).getPageRows();
        if (rows <= 0) {
            rows = grid.getPageRow();
        }
        return rows > 0 ? rows : DEFAULT_PAGE_ROWS;
    }
}
