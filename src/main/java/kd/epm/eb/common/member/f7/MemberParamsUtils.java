package kd.epm.eb.common.member.f7;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.params.ParamQueryServiceHelper;

/** Parameters of a model (eb_param, read through ParamQueryServiceHelper) that the member pages read. */
public final class MemberParamsUtils {

    /** Whether budget periods follow a user-defined (non-standard) fiscal year. */
    private static final String PERIOD_USER_DEFINE = "periodUserDefine";
    /** The dimensions whose members show long name and number, separated by commas. */
    private static final String LONG_NAME_NUM_DISPLAY = "longNameNumDisplay";

    private MemberParamsUtils() {
    }

    public static boolean isPeriodUserDefine(Long modelId) {
        String value = param(modelId, PERIOD_USER_DEFINE);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The model's dimensions that show long names with numbers; empty when none. */
    public static List<String> getLongNameNumDisplayParamsByCache(Long modelId) {
        List<String> list = new ArrayList<>();
        String value = param(modelId, LONG_NAME_NUM_DISPLAY);
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    private static String param(Long modelId, String number) {
        return modelId == null ? null : ParamQueryServiceHelper.getRawValue(modelId, number);
    }
}
