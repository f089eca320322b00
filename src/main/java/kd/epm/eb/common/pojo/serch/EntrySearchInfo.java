/*
 * Keeps an entry search's matching row numbers and a cursor into them. setRowsIndex replaces the
 * list without resetting the cursor, so callers set the index themselves. getCurrentRow and
 * upCurrentRowIndex read or move the cursor only within the list's bounds.
 */
package kd.epm.eb.common.pojo.serch;

import java.util.ArrayList;
import java.util.List;

/**
 * 分录搜索的结果（匹配的行号）与当前所在位置；存于页面缓存，上一条/下一条在其中移动
 */
public class EntrySearchInfo {
    private List<Integer> rowsIndex = new ArrayList<>();
    private int index;

    public List<Integer> getRowsIndex() {
        return rowsIndex;
    }

    public void setRowsIndex(List<Integer> rowsIndex) {
        // A null list becomes an empty one, so the size checks below never meet null.
        this.rowsIndex = rowsIndex == null ? new ArrayList<>() : rowsIndex;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** 当前行；没有结果时为 null */
    public Integer getCurrentRow() {
        return index >= 0 && index < rowsIndex.size() ? rowsIndex.get(index) : null;
    }

    /** 移到上一条（up）或下一条并返回其行号；已到头时不动，返回 null */
    public Integer upCurrentRowIndex(boolean up) {
        int next = up ? index - 1 : index + 1;
        if (next < 0 || next >= rowsIndex.size()) {
            return null;
        }
        index = next;
        return rowsIndex.get(index);
    }
}
