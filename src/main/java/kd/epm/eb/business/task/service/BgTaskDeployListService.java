package kd.epm.eb.business.task.service;

public class BgTaskDeployListService {

    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }
}
