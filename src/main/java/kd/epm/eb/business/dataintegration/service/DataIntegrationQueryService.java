package kd.epm.eb.business.dataintegration.service;

public class DataIntegrationQueryService {

    private static final DataIntegrationQueryService INSTANCE = new DataIntegrationQueryService();

    public static DataIntegrationQueryService getInstance() {
        return INSTANCE;
    }
}
