package kd.epm.eb.common.utils.adjustdecompose;

import kd.epm.eb.common.utils.ExcelUtils;

/** Positions of the cells of a sheet. */
public class BasedataUtil {

    /** The A1 position of the column and row (both from 0), e.g. (1, 2) is "B3". */
    public static String loadIndexName(int col, int row) {
        return ExcelUtils.xy2Pos(col, row);
    }
}
