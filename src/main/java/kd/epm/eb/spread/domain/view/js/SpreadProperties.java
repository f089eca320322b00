package kd.epm.eb.spread.domain.view.js;

/** The names of the properties that the spread control's methods take. */
public class SpreadProperties {

    /** The properties of a cell in the spread's update of values: row, column and value. */
    public enum UpdataValueMethod {
        R("r"), C("c"), V("v");

        private final String key;

        UpdataValueMethod(String key) {
            this.key = key;
        }

        /** The property's name. */
        public String k() {
            return key;
        }
    }
}
