package kd.epm.eb.business.examine;

public class ExamineServiceHelper {

    private static final ExamineServiceHelper INSTANCE = new ExamineServiceHelper();

    public static ExamineServiceHelper getInstance() {
        return INSTANCE;
    }
}
