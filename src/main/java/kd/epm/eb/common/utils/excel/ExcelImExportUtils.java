package kd.epm.eb.common.utils.excel;

/** Writing and reading sheets of Excel files. */
public class ExcelImExportUtils {

    /** How a sheet is written: its index, header rows, start cell, column width, title and tip. */
    public static class Sheet {
        private final int sheetNo;
        private final int headLineNum;
        private final int startRow;
        private final int startColumn;
        private final short columnWidth;
        private String title;
        private String tip;
        private int[] titlePosition;
        private int[] tipPosition;

        public Sheet(int sheetNo, int headLineNum, int startRow, int startColumn, short columnWidth) {
            this.sheetNo = sheetNo;
            this.headLineNum = headLineNum;
            this.startRow = startRow;
            this.startColumn = startColumn;
            this.columnWidth = columnWidth;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        /** The cell (row, column) of the title. */
        public void setTitlePosition(int row, int column) {
            this.titlePosition = new int[]{row, column};
        }

        /** The cell (row, column) of the tip. */
        public void setTipPosition(int row, int column) {
            this.tipPosition = new int[]{row, column};
        }
    }
}
