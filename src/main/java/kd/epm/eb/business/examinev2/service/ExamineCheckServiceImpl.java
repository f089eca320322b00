package kd.epm.eb.business.examinev2.service;

public class ExamineCheckServiceImpl {

    private static final ExamineCheckServiceImpl INSTANCE = new ExamineCheckServiceImpl();

    public static ExamineCheckServiceImpl getInstance() {
        return INSTANCE;
    }
}
