/*
 * doService compares each incoming cell with the value stored for its members, collects the
 * changed ones, and saves every valid cell in one OlapFactTable.save call. sameValue is shared
 * with CalcBizTemplate to find changed cells of a calculation.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.impl.store.OlapFactTable;
import kd.epm.eb.olap.service.request.SaveRequest;

/** Writes cells into the cube's facts (OlapFactTable, in the H2 database); returns the cells whose value changed. */
public class SaveBizTemplate {

    private OlapWriteOption olapWriteOption;

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    public void setOlapWriteOption(OlapWriteOption olapWriteOption) {
        this.olapWriteOption = olapWriteOption;
    }

    public OlapWriteOption getOlapWriteOption() {
        return olapWriteOption;
    }

    public List<BGCell> doService(SaveRequest request) {
        List<BGCell> changed = new ArrayList<>();
        Map<Map<String, String>, Object> cells = new LinkedHashMap<>();
        for (BGCell cell : request.getDatas()) {
            // Null cells and cells without members are neither compared nor saved.
            if (cell == null || cell.getMemberMap() == null) {
                continue;
            }
            Object old = OlapFactTable.get(request.getModelId(), request.getDatasetId(), cell.getMemberMap());
            // Compared with the stored value, not an earlier cell of this request: two cells with
            // equal members may both be reported, and the later value is saved.
            if (!sameValue(old, cell.getValue())) {
                changed.add(cell);
            }
            cells.put(cell.getMemberMap(), cell.getValue());
        }
        // An empty batch saves nothing.
        if (!cells.isEmpty()) {
            OlapFactTable.save(request.getModelId(), request.getDatasetId(), cells);
        }
        return changed;
    }

    /**
     * Values that toNumber converts compare numerically, so 1.0 equals 1.00; otherwise by their
     * text, with null matching only null.
     */
    static boolean sameValue(Object a, Object b) {
        BigDecimal x = OlapFactTable.toNumber(a);
        BigDecimal y = OlapFactTable.toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }
}
