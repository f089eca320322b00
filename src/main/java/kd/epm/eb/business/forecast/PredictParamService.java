package kd.epm.eb.business.forecast;

public class PredictParamService {

    private static final PredictParamService INSTANCE = new PredictParamService();

    public static PredictParamService getInstance() {
        return INSTANCE;
    }
}
