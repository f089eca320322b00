package kd.epm.eb.business.decompose.service;

public class DataDecomposeService {

    private static final DataDecomposeService INSTANCE = new DataDecomposeService();

    public static DataDecomposeService getInstance() {
        return INSTANCE;
    }
}
