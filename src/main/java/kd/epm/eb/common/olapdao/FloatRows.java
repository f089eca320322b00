package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The floating rows of one float range of a report area: the area's number, the range's index, its floating dimensions and rows. */
public class FloatRows implements Serializable {
    private List<FixReportTotalTitleFormatDto> formatDtos;

    private static final long serialVersionUID = 1L;

    private String number;
    private int seq;
    private List<String> floatDims;
    private int rangeType;
    private List<FloatRow> floatRows = new ArrayList<>();

    public FloatRows() {
    }

    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public String getNumber() {
        return number;
    }

    public int getSeq() {
        return seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public int getRangeType() {
        return rangeType;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    /** One floating row: its members of the floating dimensions, whether it is new, and the members it had before. */
    public static class FloatRow implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> colItems;
        private boolean add;
        private String hisColItemString;
        /** The row's place among the numbered rows of its area (its sequence number less one); null for none. */
        private Integer indexInArea;

        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
        }

        public Boolean getAdd() {
            return add;
        }

        public boolean isAdd() {
            return add;
        }

        public void setAdd(boolean add) {
            this.add = add;
        }

        public String getHisColItemString() {
            return hisColItemString;
        }

        public void setHisColItemString(String hisColItemString) {
            this.hisColItemString = hisColItemString;
        }

        public void setIndexInArea(Integer indexInArea) {
            this.indexInArea = indexInArea;
        }
    }

    public void setFormatDtos(List<FixReportTotalTitleFormatDto> formatDtos) {
        this.formatDtos = formatDtos;
    }
}
