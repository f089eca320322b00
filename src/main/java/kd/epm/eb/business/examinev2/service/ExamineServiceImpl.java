package kd.epm.eb.business.examinev2.service;

public class ExamineServiceImpl {

    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }
}
