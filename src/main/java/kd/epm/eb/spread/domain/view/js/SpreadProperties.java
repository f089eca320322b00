package kd.epm.eb.spread.domain.view.js;

/** The names of the properties the spread control's client methods take. */
public class SpreadProperties {

    /** The keys of a cell of updateCellValue: its row, column and value. */
    public enum UpdataValueMethod {
        R("r"), C("c"), V("v");

        private final String key;

        UpdataValueMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }
}
