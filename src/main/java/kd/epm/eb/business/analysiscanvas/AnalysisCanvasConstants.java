package kd.epm.eb.business.analysiscanvas;

/**
 * Entities and codes of the analysis canvas.
 */
public class AnalysisCanvasConstants {

    public static final String ENTITY_CANVAS = "eb_analysiscanvas";
    public static final String ENTITY_BOX = "eb_analysiscanvas_box";
    public static final String ENTITY_SHARE = "eb_analysiscanvas_share";

    /** How a canvas report reads its data: from the model's cube, or from the canvas's calculated cube. */
    public enum CalcType {
        QUERY, CALC_QUERY;

        /** The type of a name; QUERY for a blank or unknown name. */
        public static CalcType find(String name) {
            for (CalcType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return QUERY;
        }
    }

    /** Save status of a canvas. */
    public enum Status {
        NEW("0"), SAVE("1"), PUBLISH("2");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Status of a share record. */
    public enum ShareStatus {
        SHARING("0"), SUCCESS("1"), FAIL("2");

        private final String value;

        ShareStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
