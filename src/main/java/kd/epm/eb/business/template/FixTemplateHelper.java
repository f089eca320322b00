package kd.epm.eb.business.template;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * The geometry of a fixed template's areas. An area's range is "A1:D10" (absolute cells, x the
 * column and y the row, both from 0); its start position "x:y" is where its data starts, relative
 * to the range's top-left cell. Row dimensions take columns and column dimensions take rows, each
 * dimension one, and one more for each property of it the area shows.
 */
public class FixTemplateHelper {

    public static final String ROW = "row";
    public static final String COL = "col";
    public static final String ROWCOL = "rowcol";

    /** The area whose range holds the cell (row, col), or null. */
    public static IMultiAreaSetting getAreaSettingOnRowCol(int row, int col, List<IMultiAreaSetting> areaSettings) {
        if (areaSettings == null) {
            return null;
        }
        for (IMultiAreaSetting area : areaSettings) {
            Point[] corners = corners(area.getAreaRange());
            if (corners != null && row >= corners[0].y && row <= corners[1].y && col >= corners[0].x && col <= corners[1].x) {
                return area;
            }
        }
        return null;
    }

    /** The absolute cell of a position "x:y" relative to the range's top-left cell; null when either is not valid. */
    public static Point getAbsolutePosPoint(String areaRange, String relatedPosition) {
        Point[] corners = corners(areaRange);
        if (corners == null || relatedPosition == null) {
            return null;
        }
        String[] xy = relatedPosition.split(":");
        if (xy.length != 2) {
            return null;
        }
        try {
            return new Point(corners[0].x + Integer.parseInt(xy[0].trim()), corners[0].y + Integer.parseInt(xy[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * How the areas lie against each other: "row" when two of them share rows, "col" when two
     * share columns, "rowcol" when both happen, null when no two share any.
     */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areaSettings) {
        boolean rowOverlap = false;
        boolean colOverlap = false;
        for (int i = 0; areaSettings != null && i < areaSettings.size(); i++) {
            Point[] a = corners(areaSettings.get(i).getAreaRange());
            for (int j = i + 1; a != null && j < areaSettings.size(); j++) {
                Point[] b = corners(areaSettings.get(j).getAreaRange());
                if (b == null) {
                    continue;
                }
                rowOverlap |= a[0].y <= b[1].y && a[1].y >= b[0].y;
                colOverlap |= a[0].x <= b[1].x && a[1].x >= b[0].x;
            }
        }
        return rowOverlap && colOverlap ? ROWCOL : rowOverlap ? ROW : colOverlap ? COL : null;
    }

    /** Sorts the areas by their top-left cell: by row, then by column. */
    public static void sortAreas(List<IMultiAreaSetting> areaSettings) {
        if (areaSettings == null) {
            return;
        }
        areaSettings.sort(Comparator.comparingInt((IMultiAreaSetting area) -> topLeft(area).y)
                .thenComparingInt(area -> topLeft(area).x));
    }

    /** The rows (or columns) the properties of the dimensions take: one for each property of each. */
    public static int getPropertyCount(Map<String, List<PropertyObj>> propertyMap, List<String> dims) {
        int count = 0;
        if (propertyMap == null || dims == null) {
            return count;
        }
        for (String dim : dims) {
            List<PropertyObj> properties = propertyMap.get(dim);
            if (properties != null) {
                count += properties.size();
            }
        }
        return count;
    }

    /**
     * Whether the cell (row, col) is a data cell of one of the template's areas: within its range,
     * below its column dimensions and right of its row dimensions.
     */
    public static boolean isInDataRange(int row, int col, ITemplateModel templateModel) {
        IMultiAreaSetting area = templateModel == null ? null : getAreaSettingOnRowCol(row, col, templateModel.getAreaRanges());
        if (area == null) {
            return false;
        }
        Point start = getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        if (start == null) {
            return false;
        }
        int headerRows = area.getColdims().size() + getPropertyCount(area.getDimPropertys(), area.getColdims());
        int headerCols = area.getRowdims().size() + getPropertyCount(area.getDimPropertys(), area.getRowdims());
        return row >= start.y + headerRows && col >= start.x + headerCols;
    }

    /**
     * Whether rows (left) and columns (right) may be taken out of the areas as their members
     * change: only when the areas lie side by side on the same rows (for rows) or one above the
     * other on the same columns (for columns); a single area gives (false, false), left to its caller.
     */
    public static Pair<Boolean, Boolean> canDeleteRowCol(List<IMultiAreaSetting> areaSettings, ITemplateModel templateModel) {
        boolean deleteRow = false;
        boolean deleteCol = false;
        if (areaSettings != null && areaSettings.size() > 1) {
            sortAreas(areaSettings);
            String overlap = checkRowColOverlapOnAreas(areaSettings);
            deleteCol = COL.equals(overlap);
            deleteRow = ROW.equals(overlap);
            for (int i = 0; i < areaSettings.size() - 1 && (deleteRow || deleteCol); i++) {
                deleteRow = deleteRow && isOnSameLine(areaSettings.get(i), areaSettings.get(i + 1), true);
                deleteCol = deleteCol && isOnSameLine(areaSettings.get(i), areaSettings.get(i + 1), false);
            }
        }
        return Pair.of(deleteRow, deleteCol);
    }

    /** Whether the two areas take the same rows (isRow) or the same columns. */
    public static boolean isOnSameLine(IMultiAreaSetting area1, IMultiAreaSetting area2, boolean isRow) {
        Point[] a = corners(area1.getAreaRange());
        Point[] b = corners(area2.getAreaRange());
        if (a == null || b == null) {
            return false;
        }
        return isRow ? a[0].y == b[0].y && a[1].y == b[1].y : a[0].x == b[0].x && a[1].x == b[1].x;
    }

    private static Point topLeft(IMultiAreaSetting area) {
        Point[] corners = corners(area.getAreaRange());
        return corners == null ? new Point(Integer.MAX_VALUE, Integer.MAX_VALUE) : corners[0];
    }

    /** The top-left and bottom-right cells of a range "A1:D10"; null when it is not one. */
    private static Point[] corners(String range) {
        if (range == null || range.indexOf(':') < 0) {
            return null;
        }
        String[] ends = range.split(":");
        try {
            return new Point[]{ExcelUtils.pos2Point(ends[0]), ExcelUtils.pos2Point(ends[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
