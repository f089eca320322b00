package kd.epm.eb.business.examinev2.service;

public class ExamineCheckDataServiceImpl {

    private static final ExamineCheckDataServiceImpl INSTANCE = new ExamineCheckDataServiceImpl();

    public static ExamineCheckDataServiceImpl getInstance() {
        return INSTANCE;
    }
}
