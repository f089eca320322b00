package kd.epm.eb.business.forecast;

import kd.epm.eb.common.params.ParamQueryServiceHelper;

/** The intelligent prediction's settings of a model (the model parameter "predictdata"). */
public class PredictParamService {

    private static final PredictParamService INSTANCE = new PredictParamService();

    public static PredictParamService getInstance() {
        return INSTANCE;
    }

    /** Whether the model offers the intelligent prediction on its reports. */
    public boolean isShow(Long modelId) {
        String value = modelId == null ? null : ParamQueryServiceHelper.getRawValue(modelId, "predictdata");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
